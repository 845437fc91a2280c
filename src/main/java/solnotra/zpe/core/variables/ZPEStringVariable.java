package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEStringVariable is a specialisation of the ZPEVariable that is meant to store a String.
 *
 */
public class ZPEStringVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * Holds the ZPEString passed in as is. It stays null if the constructor receives null.
   */
  private solnotra.zpe.core.types.ZPEString strvalue = null;

  /**
   * To create a ZPEStringVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The String value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEStringVariable(String identifier, solnotra.zpe.core.types.ZPEString t,
      ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    strvalue = t;
  }

  /**
   * To create a ZPEStringVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The String value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEStringVariable(String identifier, solnotra.zpe.core.types.ZPEString t,
      int scopeIn, ZPEPropertyWrapper pw, byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    strvalue = t;
  }


  @Override
  public ZPEType getValue() {
    return strvalue;
  }

  /**
   * The parent stores v first. A value that is not a ZPEString then throws ClassCastException,
   * while null passes the cast and is stored.
   */
  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    this.strvalue = (solnotra.zpe.core.types.ZPEString) v;
  }

  /**
   * Type code 119 identifies string variables. It is the lowest of the codes 119 to 125 used by
   * the variable classes.
   */
  @Override
  public byte getAssignedType() {
    return STRING_TYPE;
  }
}
