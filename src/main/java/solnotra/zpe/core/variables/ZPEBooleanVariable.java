package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEBoolean variable is a specialisation of the ZPEVariable that is meant to store a
 * ZPEBoolean.
 *
 */
public class ZPEBooleanVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * Field initialisers run only after super(...) returns, so each constructor overwrites this
   * default with t. A null t is stored as null.
   */
  private ZPEBoolean boolValue = new ZPEBoolean(false);

  /**
   * To create a ZPEBooleanVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEBoolean value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEBooleanVariable(String identifier, ZPEBoolean t, ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    boolValue = t;
  }

  /**
   * To create a ZPEBooleanVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEBoolean value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEBooleanVariable(String identifier, ZPEBoolean t, int scopeIn, ZPEPropertyWrapper pw,
      byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    boolValue = t;
  }

  /**
   * Get the ZPEBoolean.
   *
   * @return The ZPEBoolean.
   */
  @Override
  public ZPEBoolean getValue() {
    return boolValue;
  }

  /**
   * Set the value. Note: unchecked object cast performed.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    // The parent stores v before the cast runs. A value that is not a ZPEBoolean therefore reaches
    // the parent and then throws ClassCastException, while null passes the cast.
    super.setValue(v);
    this.boolValue = (solnotra.zpe.core.types.ZPEBoolean) v;
  }

  /**
   * Type code 121 marks boolean variables. The sibling classes use codes 119 to 125, and each code
   * must stay distinct.
   */
  @Override
  public byte getAssignedType() {
    return BOOLEAN_TYPE;
  }
}
