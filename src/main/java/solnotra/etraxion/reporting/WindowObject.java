package solnotra.etraxion.reporting;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * Script-facing "window" object that links macros to the Report Builder window.
 */
public class WindowObject extends ZPEStructure {

  ReportBuilderMain window;

  protected WindowObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, ReportBuilderMain window) {
    // Name and id are both "window", matching the script-facing name.
    super(z, parent, "window");
    this.window = window;
    setId("window");
  }
}
