package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPENumberVariable is a specialisation of the ZPEVariable that is meant to store a ZPENumber.
 *
 */
public class ZPENumberVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  private ZPENumber value;

  /**
   * To create a ZPENumberVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPENumber value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPENumberVariable(String identifier, ZPENumber t, ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    // Calls setValue so the constructor also stores a fresh ZPENumber rather than t itself.
    this.setValue(t);
  }

  /**
   * To create a ZPENumberVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPENumber value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPENumberVariable(String identifier, ZPENumber t, int scopeIn, ZPEPropertyWrapper pw,
      byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    this.setValue(t);
  }

  /**
   * Get the ZPENumber.
   *
   * @return The ZPENumber.
   */
  @Override
  public ZPEType getValue() {
    // Fails with a RuntimeException instead of handing callers a null number.
    if(value == null){
      throw new RuntimeException("ZPENumber is null");
    }
    return value;
  }

  /**
   * Set the value. Note: unchecked object cast performed.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    // Both branches build a new ZPENumber, so this variable never holds the caller's instance.
    // Later changes to that instance do not reach it.
    if (v instanceof ZPENumber) {
      value = new ZPENumber(((ZPENumber)v).currentValue());
    } else {
      value = new ZPENumber((Number) v);
    }
  }

  /**
   * Type code 120 identifies number variables. Each sibling class has its own code between 119 and
   * 125.
   */
  @Override
  public byte getAssignedType() {
    return NUMBER_TYPE;
  }
}
