/*
 * Declares the name and version text every plugin must report.
 */
package solnotra.zpe.core.interfaces;

public interface ZPEPluginSuperClass {
    public String getName();
    public String getVersionInfo();
}
