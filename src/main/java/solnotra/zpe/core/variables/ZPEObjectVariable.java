package solnotra.zpe.core.variables;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZPEObjectVariable is a specialisation of the ZPEVariable that is meant to store a ZPEObject.
 *
 */
public class ZPEObjectVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * Null only when a constructor is given a null t, because setValue never assigns null here.
   */
  private ZPEObject objectValue = null;

  /**
   * To create a ZPEObjectVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEObject value to assign in the variable.
   * @param pw A pointer to the encapsulating class.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEObjectVariable(String identifier, ZPEObject t, ZPEPropertyWrapper pw) throws ZPERuntimeException {
    super(identifier, t, pw);
    objectValue = t;
  }

  /**
   * To create a ZPEObjectVariable.
   *
   * @param identifier The identifier key for the variable.
   * @param t The ZPEObject value to assign in the variable.
   * @param scopeIn The scope of the variable.
   * @param pw A pointer to the encapsulating class.
   * @param isLocal Whether the variable is local or global.
   * @throws ZPERuntimeException When the variable could not be created.
   */
  public ZPEObjectVariable(String identifier, ZPEObject t, int scopeIn, ZPEPropertyWrapper pw, byte isLocal) throws ZPERuntimeException {
    super(identifier, t, scopeIn, pw, isLocal);
    objectValue = t;
  }

  /**
   * Get the ZPEObject.
   *
   * @return The ZPEObject.
   */
  @Override
  public ZPEType getValue() {
    return objectValue;
  }

  /**
   * Set the value. Throws a ClassCastException if the value is not a ZPEObject.
   *
   * @param v The value to be assigned.
   */
  @Override
  public void setValue(ZPEType v) {
    // The type is checked before the parent is updated. A rejected value leaves both the parent
    // and objectValue unchanged, and that includes null, which fails instanceof.
    if (v instanceof ZPEObject) {
      super.setValue(v);
      this.objectValue = ((ZPEObject) v);
    } else {
      throw new ClassCastException("Cannot convert to ZPEObject.");
    }
  }

  /**
   * Type code 125 identifies object variables. Each sibling class has its own code between 119 and
   * 125.
   */
  @Override
  public byte getAssignedType() {
    return OBJECT_TYPE;
  }
}
