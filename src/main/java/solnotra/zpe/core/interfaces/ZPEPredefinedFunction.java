package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;

/**
 * <p>This is the interface that ZPE requires to be able to run a predefined method. Essentially,
 * core ZPE functions are standard Java methods.</p>
 */
public interface ZPEPredefinedFunction {

    String manualHeader();

    String manualEntry();

    /**
     * May end the run by throwing ExitHalt or BreakPointHalt instead of returning a value.
     */
    ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment runtime) throws ExitHalt, BreakPointHalt;

    int permissionLevel();

    /**
     * A single type code, unlike the array in ZPECustomFunction.
     */
    byte returnType();

    int minimumParameters();

    int mode();

    String category();
    
    String version();

}
