package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEMapVariable is a specialisation of the ZPEVariable that is meant to store a key-value pair
 * (simple-dictionary).
 *
 */
public class ZPEMapVariable extends ZPEVariable {

  private static final long serialVersionUID = 5255880642710501246L;
  /**
   * Holds the ZPEMap reference given to the constructor or setValue as is. A null argument leaves
   * it null.
   */
  private ZPEMap assocValue;

  /**
   * To create a ZPEMapVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEMap value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEMapVariable(String identifier, ZPEMap t, ZPEPropertyWrapper pw)
      throws ZPERuntimeException {
    super(identifier, t, pw);
    assocValue = t;
  }

  /**
   * To create a ZPEMapVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEMap value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEMapVariable(String identifier, ZPEMap t, int scopeIn, ZPEPropertyWrapper pw,
      byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    assocValue = t;
  }

  /**
   * The ZPEMap value.
   *
   * @return the ZPEMap value.
   */
  @Override
  public ZPEType getValue() {
    return assocValue;
  }

  /**
   * Set the value. Note: unchecked object cast performed.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    // The cast comes after the parent stores v. A value that is not a ZPEMap has already been
    // passed up when ClassCastException is thrown.
    super.setValue(v);
    assocValue = (solnotra.zpe.core.types.ZPEMap) v;
  }

  /**
   * Type code 123 identifies map variables. Each sibling class has its own code between 119 and
   * 125.
   */
  @Override
  public byte getAssignedType() {
    return MAP_TYPE;
  }
}
