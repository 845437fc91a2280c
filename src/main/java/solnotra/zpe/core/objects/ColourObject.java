package solnotra.zpe.core.objects;

import solnotra.ColourUtils;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Color;
import java.io.Serial;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The colour object is an implementation of a colour structure, represented by a
 * text string, which is converted into a colour.
 */
public class ColourObject extends ZPEStructure {

  /**
   * Both fields are null until _construct receives colourString.
   */
  @Serial private static final long serialVersionUID = -2752529375666084798L;
  /**
   * Parsed form of cString.
   */
  Color c;
  String cString;

  /**
   * Constructs the object
   *
   * @param z The ZPE runtime instance.
   * @throws solnotra.zpe.core.exceptions.ZPERuntimeException If there was a runtime error.
   */
  public ColourObject(
      ZPERuntimeEnvironment z,
      ZPEPropertyWrapper parent
      ) throws ZPERuntimeException
  {
    super(z, parent, "Colour");
    addNativeMethod("_construct", new _construct_Command());
  }

  /**
   * Gets the colour that the object represents.
   *
   * @return A Java Colour
   */
  public Color getColour() {
    return c;
  }

  /**
   * Returns the original text rather than the parsed colour, and is null before construction.
   */
  public String toString() {
    return this.cString;
  }

  class _construct_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[] {"colourString"};
    }

    public String[] getParameterTypes() {
      return new String[] {"string"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      // If colourString is absent, both fields stay unchanged and the object is still returned.
      if (parameters.containsKey("colourString")) {
        cString = parameters.get("colourString").toString();
        c = ColourUtils.parseColor(parameters.get("colourString").toString());
      }

      // Returns the parent object passed in rather than a status value.
      return parent;
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "_construct";
    }

    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }
}
