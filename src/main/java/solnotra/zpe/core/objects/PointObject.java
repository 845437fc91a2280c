package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Point;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The Point object, holds an x and y coordinate
 */
public class PointObject extends ZPEStructure {

    private static final long serialVersionUID = -2752529375666084798L;

    /**
     * The point object
     */
    Point point = new Point();

    /**
     * Creates an instance of PointObject
     *
     * @param rt     The runtime environment
     * @param parent The parent object
     * @throws solnotra.zpe.core.exceptions.ZPERuntimeException if there is a fatal error
     */
    public PointObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(rt, parent, "Point");

        // Only _construct is registered; the coordinates are set through it.
        addNativeMethod("_construct", new _construct_Command());
    }

    /**
     * Gets the point object
     * @return The point
     */
    public Point getPoint() {
        // Returns the live Point, so changes made through it show in this object.
        return point;
    }

    @Override
    public String toString() {
        return point.toString();
    }

    /**
     * Sets the x and y coordinates of the point
     */
    class _construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"x", "y"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            int x = 0, y = 0;
            // A missing argument leaves that coordinate at 0. For example, only x = "3" gives (3,
            // 0).
            if (parameters.containsKey("x")) {
                // The argument is parsed from its string form, so a number or a numeric string
                // both work.
                x = HelperFunctions.stringToInteger(parameters.get("x").toString());
            }
            if (parameters.containsKey("y")) {
                y = HelperFunctions.stringToInteger(parameters.get("y").toString());
            }
            point.x = x;
            point.y = y;

            // Returns the object the command was called on.
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{OBJECT_TYPE};
        }
    }

}
