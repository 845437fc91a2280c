/*
 * Declares a getter and setter for an attached runtime environment.
 */
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;

public interface ZPEParent {
    ZPERuntimeEnvironment getRuntime();
    void setRuntime(ZPERuntimeEnvironment runTimeEnvironment);
}
