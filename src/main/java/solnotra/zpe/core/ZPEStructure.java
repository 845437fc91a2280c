package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * An instance of a structure: one made from a YASS structure definition, or one of the built-in
 * and plugin objects, which add their native methods in their constructors. Built-in objects are
 * made by reflection through their (ZPERuntimeEnvironment, ZPEPropertyWrapper) constructor.
 */
public class ZPEStructure extends ZPEObject {

  public ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
    // All state and behaviour come from ZPEObject; this class adds no fields.
    super(runtime, parent, name);
  }
}
