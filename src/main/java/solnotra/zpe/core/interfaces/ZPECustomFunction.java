package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.HashMap;

/**
 * Interface for allowing user created Java classes to be used as a predefined function.
 */
public interface ZPECustomFunction {
    /**
     * Gets the permission level required to run this method. <br>
     *  0 = no permission. <br>
     *  1 = permission to run such things as sound. <br>
     *  2 = permission to run things like files and directories. <br>
     *  3 = permission to run system. <br>
     *  4 = permission to run security. <br>
     *  5 = permission to run ZPE:ES. <br>
     */
    int getRequiredPermissionLevel();

    /**
     * A simple syntax summary for the function. Example:
     * <code>string
     * High_Five (string Hello, exciting)
     * </code>
     */
    String getManualHeader();

    /**
     * A simple manual entry for the function.
     */
    String getManualEntry();

    /**
     * An array of parameter names for this function in the order that they will need to be passed.
     */
    String[] getParameterNames();

    /**
     * The main execution method is similar to how a predefined function is registered.
     * 
     * @link ZPEFunction {@link solnotra.zpe.core.ZPEFunction}
     * @param variables
     * @param runtime
     * @param function
     */
    ZPEType MainMethod(HashMap<String, Object> variables, ZPERuntimeEnvironment runtime, ZPEFunction function);
    
    /**
     * An array, so one function can declare more than one possible return type, using byte type
     * codes such as those in YASSByteCodes.
     */
    byte[] getReturnTypes();
    
    /**
     * Lowest argument count a call must supply; this can be smaller than the length of
     * getParameterNames.
     */
    int getMinimumParameters();        
}
