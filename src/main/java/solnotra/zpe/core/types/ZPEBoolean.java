package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A mutable boolean value. TRUE() and FALSE() give new instances, since invert changes the value
 * in place.
 */
public class ZPEBoolean implements ZPECoreType, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Mutable because invert changes it in place.
   */
  private boolean value;

  public ZPEBoolean(boolean value) {
    this.value = value;
  }

  public static ZPEBoolean TRUE() {
    return new ZPEBoolean(true);
  }

  public static ZPEBoolean FALSE() {
    return new ZPEBoolean(false);
  }

  public boolean getValue() {
    return value;
  }

  /**
   * Flips the value of this boolean.
   *
   * @return this boolean
   */
  public ZPEBoolean invert() {
    // Every holder of this instance sees the change, which is why TRUE() and FALSE() never return
    // shared objects.
    value = !value;
    return this;
  }

  @Override
  public ZPEType copyOfMe() {
    return new ZPEBoolean(value);
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by value and hashCode agrees with it. Inverting a boolean used as a map key
    // changes its hash.
    return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
  }

  @Override
  public int hashCode() {
    return Boolean.hashCode(value);
  }

  @Override
  public String toString() {
    return value ? "true" : "false";
  }
}
