package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEListVariable is a specialisation of the ZPEVariable that is meant to emulate a list.
 *
 */
public class ZPEListVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * Holds the same ZPEList reference that was passed in, so changes made to that list are seen
   * through this variable.
   */
  private ZPEList listValue;

  /**
   * To create a ZPEListVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEList value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEListVariable(String identifier, ZPEList t, ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    this.listValue = t;
  }

  /**
   * To create a ZPEListVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEList value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEListVariable(String identifier, ZPEList t, int scopeIn, ZPEPropertyWrapper pw,
      byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    listValue = t;
  }

  /**
   * Get the ZPEList.
   *
   * @return The ZPEList.
   */
  @Override
  public ZPEType getValue() {
    return listValue;
  }

  /**
   * Set the value. Note: unchecked object cast performed.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    // The parent stores v before the cast. A value that is not a list reaches it and then throws
    // ClassCastException, while null is accepted.
    super.setValue(v);
    this.listValue = (solnotra.zpe.core.types.ZPEList) v;
  }

  /**
   * Type code 122 identifies list variables. Each sibling class takes its own code from 119 to
   * 125.
   */
  @Override
  public byte getAssignedType() {
    return LIST_TYPE;
  }
}
