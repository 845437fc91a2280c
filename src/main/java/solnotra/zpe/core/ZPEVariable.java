package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A named holder for a value in a function, object or record. The subclasses in
 * solnotra.zpe.core.variables hold one type each; this class holds any value (type 118, mixed).
 */
public class ZPEVariable implements Serializable {

  private static final long serialVersionUID = 1L;

  ZPEType value;
  /**
   * The visibility of the variable: 2 public, 1 private, 0 protected, -1 for program globals.
   */
  int scope;
  /**
   * The declared type code (118 mixed, 119 to 125 for the typed variables).
   */
  byte type;

  /**
   * The short form makes a public variable of the mixed type, so it accepts a value of any type.
   */
  public ZPEVariable(String id, ZPEType value, ZPEPropertyWrapper owner) throws ZPERuntimeException {
    this(id, value, PUBLIC, owner, MIXED_TYPE);
  }

  public ZPEVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper owner, byte type) throws ZPERuntimeException {
    this.value = value;
    this.scope = scope;
    this.type = type;
  }

  public ZPEType getValue() {
    return value;
  }

  public void setValue(ZPEType value) {
    this.value = value;
  }

  public byte getAssignedType() {
    return type;
  }

  @Override
  public String toString() {
    // String.valueOf turns a variable with no value into the text "null" rather than throwing.
    return String.valueOf(getValue());
  }
}
