package solnotra.zpe.core.objects;

import solnotra.zpe.core.CronJob;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This is the object supplied to the user for a scheduled command
 */
public class ScheduledCommandObject extends ZPEStructure {


    private static final long serialVersionUID = -9018875900253391603L;
    /**
     * The cron job
     */
    CronJob job;

    /**
     * Creates an instance of ScheduledCommandObject
     * @param rt The runtime environment
     * @param p The parent object
     * @param j The cron job
     * @throws ZPERuntimeException if an error occurs
     */
    public ScheduledCommandObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper p, CronJob j) throws ZPERuntimeException {
        super(rt, p, "ScheduledCommand");

        // Scripts must call it by this exact name.
        addNativeMethod("interupt", new interupt_Command());
        // job is stored only after registration, and interupt needs it non-null.
        job = j;
    }




    /**
     * This command cancels the scheduled job
     */
    class interupt_Command implements ZPEObjectNativeMethod{


        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

             // Only this CronJob's cancel is called, and the object stays usable afterwards.
             job.cancel();

            // Returns true whatever cancel did.
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "interupt";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }
}
