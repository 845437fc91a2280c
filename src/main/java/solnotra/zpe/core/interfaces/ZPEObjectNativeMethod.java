package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.HashMap;

/**
 * An interface for methods that are registered against an object's native methods.
 */
public interface ZPEObjectNativeMethod extends ZPEType {
    String[] getParameterNames();
    String[] getParameterTypes();

    /**
     * Receives arguments keyed by parameter name, plus the object the method was called on; may
     * fail with ZPERuntimeException or stop the run with ExitHalt.
     */
    ZPEType run(HashMap<String, ZPEType> methodVariables, ZPEObject object) throws ZPERuntimeException, ExitHalt;
    
    int getRequiredPermissionLevel();
    
    String getName();

    byte[] returnTypes();

}
