/*
 * Registers an empty module named "Utilities" with no methods or constants.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

public class UtilitiesModule extends ZPEModule {

  public UtilitiesModule() {
    super("Utilities");
  }

}
