/*
 * Declares what a plugin library contributes: named functions, structure classes and modules, plus
 * per-platform support flags, with name and version from the superinterface.
 */
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPEStructure;

import java.util.Map;

/**
 * Interface for adding libraries to ZPE.
 */
public interface ZPELibrary extends ZPEPluginSuperClass {
    Map<String, ZPECustomFunction> getFunctions();
    Map<String, Class<? extends ZPEStructure>> getObjects();
    Map<String, ZPEModule> getModules();
    
    boolean supportsWindows();
    boolean supportsMacOs();
    boolean supportsLinux();
}
