package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A list made from a list literal with a repeat count: the base value repeated the given number
 * of times. Each element is its own copy of the base.
 */
public class ZPEArray extends ZPEList {

  private static final long serialVersionUID = 1L;

  public ZPEArray(ZPEType base, long times) {
    super();
    // A times of zero or less gives an empty list.
    for (long i = 0; i < times; i++) {
      // Copying keeps elements independent. Values that are not ZPECoreType are added as the same
      // object each time.
      add(base instanceof ZPECoreType ? ((ZPECoreType) base).copyOfMe() : base);
    }
  }
}
