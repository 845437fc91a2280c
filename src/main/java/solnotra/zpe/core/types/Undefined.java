package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * The value of something that has not been defined, such as a missing variable. There is only one
 * instance, ZPECore.UNDEFINED.
 */
public final class Undefined implements ZPEType, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Created eagerly as the only instance. readResolve returns this same object so comparisons by
   * identity keep working.
   */
  private static final Undefined INSTANCE = new Undefined();

  /**
   * Private so no second instance can be made with new.
   */
  private Undefined() {
  }

  public static Undefined getInstance() {
    return INSTANCE;
  }

  // keeps the single instance when read back from a serialised program
  private Object readResolve() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return "undefined";
  }
}
