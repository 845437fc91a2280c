package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEFunctionInterface;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPERecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The base level of an entity.
 */
abstract class ZPEEntity implements ZPEPropertyWrapper, ZPEType {

  /**
   * This list is static and shared by every entity and every runtime.
   */
  static final ArrayList<HashMap<String, ZPEFunctionInterface>> methods = new ArrayList<>();

  /**
   * The runtime that created the entity.
   */
  protected ZPERuntimeEnvironment ownerRuntime;

  Map<String, ZPEStructure> structureMap;

  Map<String, ZPERecord> recordMap;

  /**
   * All structures registered with this entity.
   */
  Map<String, AbstractStructure> abstractStructureMap;

  /**
   * All records registered with this entity.
   */
  Map<String, AbstractRecord> abstractRecordMap;

  {
    structureMap = new HashMap<>();
    recordMap = new HashMap<>();
    abstractStructureMap = new HashMap<>();
    abstractRecordMap = new HashMap<>();
  }



  /**
   * Gets the abstract structure with the given ID, searching up through the parents.
   *
   * @param id the ID of the structure to get
   *
   * @return the abstract structure, null if not found
   */
  public AbstractStructure getAbstractStructure(String id) {
    ZPEEntity current = this;
    // The search walks up the parent chain and stops at the first entity that defines the id, so a
    // nearer definition hides any outer one.
    while (!current.hasStructure(id)) {
      if (current.getParent() != null) {
        current = (ZPEEntity) current.getParent();
      } else {
        break;
      }
    }
    if (current.hasStructure(id)) {
      return current.abstractStructureMap.get(id);
    } else {
      return null;
    }
  }

  /**
   * @return the runtime belonging to the variable.
   */
  protected ZPERuntimeEnvironment getRuntime() {
    return ownerRuntime;
  }

  /**
   * Gets the record with the description given as the ID.
   *
   * @param id the ID of the record to get
   *
   * @return the abstract record, null if not found
   */
  public AbstractRecord getAbstractRecord(String id) {
    ZPEEntity current = this;
    while (!current.hasRecord(id)) {
      if (current.getParent() != null) {
        current = (ZPEEntity) current.getParent();
      } else {
        break;
      }
    }
    if (current.hasRecord(id)) {
      return current.abstractRecordMap.get(id);
    } else {
      return null;
    }
  }

  /**
   * Converts an abstract structure into an object so that it can be used.
   *
   * @param id     the ID of the structure
   * @param caller the entity requesting the structure
   * @param owner  the entity the structure is registered with
   *
   * @return the structure object, null if it cannot be accessed
   *
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */
  static ZPEObject abstractModelToObject(String id, ZPEEntity caller, ZPEEntity owner) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEStructure newStructure = new ZPEStructure(owner.ownerRuntime, owner, id);
    ZPERuntimeEnvironment temp = new ZPERuntimeEnvironment();
    AbstractStructure struct = owner.abstractStructureMap.get(id);

    // Scope values: PUBLIC means open to everyone, PRIVATE means only descendants of the owner, and
    // PROTECTED means descendants of the owner or of the owner's global function.
    newStructure.scope = (byte) struct.access;

    if (newStructure.scope != PUBLIC) {
      if (newStructure.scope == PRIVATE) {
        //It is private. Must be a children of owner
        if (!caller.isDescendantOf(owner)) {
          // When errors are suppressed, printError returns normally, so null is returned to the
          // caller here.
          ZPECore.printError("The structure " + id + " is private and cannot be accessed.");
          return null;
        }
      } else if (newStructure.scope == PROTECTED) {
        //Is not a descendant of owner or global function
        if (!caller.isDescendantOf(owner) && !caller.isDescendantOf(owner.ownerRuntime.globalFunction)) {
          ZPECore.printError("The structure " + id + " is private and cannot be accessed.");
          return null;
        }
      }
    }
    if (struct.code != null) {
      // The body is run in a throwaway runtime on a copy of the tree. Its functions and variables
      // then become properties of the new structure, with the functions moved under it.
      temp.globalTraverse(IAST.copy(struct.code));

      for (String name : temp.globalFunction.functionMap.keySet()) {
        ZPEFunction func = temp.globalFunction.functionMap.get(name);
        func.parent = newStructure;
        func.ownerRuntime = newStructure.getRuntime();
        newStructure.properties.put(name, new ZPEVariable(name, func, func.scope, newStructure, FUNCTION_TYPE));
      }
      for (String name : temp.getGlobalVariableKeyset()) {
        ZPEVariable variable = temp.globalFunction.variableMap.get(name);
        newStructure.properties.put(name, owner.createGeneralVariable(name, variable.getValue(), variable.scope, newStructure, variable.type));
      }

      for (String name : temp.globalFunction.abstractStructureMap.keySet()) {
        AbstractStructure abstractStructure = temp.globalFunction.abstractStructureMap.get(name);
        newStructure.abstractStructureMap.put(name, abstractStructure);
      }

      // Inherited properties are only added where the structure has not already defined the same
      // name, so its own members override the parent's.
      if (!struct.inherits.isEmpty()) {
        ZPEObject inherit = owner.getStructure(struct.inherits, caller);
        if (inherit == null) {
          throw new ZPERuntimeException("Structure '" + struct.inherits + "' not found.");
        }
        for (String propertyName : inherit.properties.keySet()) {
          if (!newStructure.properties.containsKey(propertyName)) {
            newStructure.properties.put(propertyName, inherit.properties.get(propertyName));
          }
        }
      }
    } else {
      throw new ZPERuntimeException("Empty structure was created.");
    }
    // The parent is set to the caller only after access checks and inheritance are done. Until
    // then the owner is the parent given to the constructor.
    newStructure.parent = caller;

    return newStructure;
  }

  /**
   * Generates a record for the description given as the ID.
   *
   * @param id the ID of the record to get
   *
   * @return the record object, null if no description is found
   */
  public ZPERecord getZPERecord(String id) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    AbstractRecord prototype = getAbstractRecord(id);
    if (prototype == null) {
      return null;
    }
    IAST current = prototype.code;
    ZPERecord newRecord = new ZPERecord(this, id);
    // Each node in the chain is one field. A field with no default expression is created with a
    // null value, and the record is locked once all fields are added.
    for (; current != null; current = current.next) {
      String identifier = current.id;
      byte type = current.type;
      ZPEType value = null;
      if (current.value != null) {
        value = ownerRuntime.evaluateExpression((IAST) current.value, this);
      }
      newRecord.addField(identifier, createGeneralVariable(identifier, value, type));
    }
    newRecord.lock();
    return newRecord;
  }

  /**
   * Gets a ZPEStructure object given the ID including packages.
   *
   * @param id     the ID of the structure to get
   * @param caller the object that is running
   *
   * @return the structure object
   */
  public ZPEObject getStructure(String id, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEEntity current = this;
    if (!hasStructure(id)) {
      boolean found = false;
      while (current != null && !found) {
        current = (ZPEEntity) current.getParent();
        if (current != null && current.hasStructure(id)) {
          found = true;
          continue;
        }
      }
    }

    // The name "object" can never be turned into a structure, even if one is registered under it.
    if (!id.equals("object") && current != null && current.hasStructure(id)) {
      return abstractModelToObject(id, caller, current);
    } else {
      return null;
    }
  }

  /**
   * Does the variable contain a description for a record.
   *
   * @param key the key to check for
   *
   * @return yes or no
   */
  public boolean hasRecord(String key) {
    return abstractRecordMap.containsKey(key);
  }

  /**
   * Does the variable contain a description for a structure.
   *
   * @param key the key to check for
   *
   * @return yes or no
   */
  public boolean hasStructure(String key) {
    return abstractStructureMap.containsKey(key);
  }

  @Override
  public ZPEPropertyWrapper getParentObject() {
    if (getParent() != null) {
      if (getParent() instanceof ZPEObject) {
        return getParent();
      } else {
        return getParent().getParentObject();
      }
    }
    return null;
  }

  /**
   * Creates a structure from a given tree.
   *
   * @param structure_tree the tree describing the structure
   * @param caller         the entity requesting the structure
   *
   * @return the constructed structure
   *
   * @throws ZPEException
   * @throws ExitHalt
   * @throws BreakPointHalt
   * @throws InternalException
   */
  public ZPEObject generateStructure(IAST structure_tree, ZPEEntity caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEObject out = getStructure(structure_tree.id, caller);

    if (out == null) {
      throw new ZPERuntimeException("Structure '" + structure_tree.id + "' not found.");
    }

    // Constructor failures are logged and then passed on to the caller.
    try {
      out.construct((IAST) structure_tree.value);
    } catch (Exception e) {
      ZPECore.log(e.getMessage());
      throw e;
    }

    return out;
  }

  /**
   * Creates a record from a given tree.
   *
   * @param structure_tree the tree describing the record
   *
   * @return record, null if cannot find the ID in the list of definitions of records.
   */
  public ZPERecord generateRecord(IAST structure_tree, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPERecord out = getZPERecord(structure_tree.id);
    if (out == null) {
      return null;
    }
    ZPEType[] params = ownerRuntime.generateArguments((IAST) structure_tree.value);
    int i = 0;
    // Arguments fill the fields by position. Arguments beyond the last field are dropped with a
    // warning, as for functions.
    for (ZPEType param : params) {
      if (i == out.getFieldNames().size()) {
        ZPECore.printWarning("too many arguments for the record " + structure_tree.id + ".");
        break;
      }
      String current = out.getFieldNames().get(i).toString();
      out.setField(current, param);
      i++;
    }
    return out;
  }

  /**
   * Gets whether the object is a descendant.
   *
   * @param o the top level to check
   *
   * @return yes or no
   */
  public boolean isDescendantOf(ZPEPropertyWrapper o) {
    ZPEPropertyWrapper cur = this;
    while (cur != null) {
      // Matching is by identity, and an entity counts as its own descendant.
      if (cur == o) {
        return true;
      }
      cur = cur.getParent();
    }
    return false;
  }

  /**
   * Creates a general variable.
   *
   * @param id    the ID of the variable
   * @param value the value of the variable
   * @param type  the type of the variable
   *
   * @return the created variable
   */
  public ZPEVariable createGeneralVariable(String id, ZPEType value, byte type) throws ZPERuntimeException {
    return createGeneralVariable(id, value, 0, null, type);
  }

  /**
   * Creates a general variable.
   *
   * @param id    the ID of the variable
   * @param value the value of the variable
   * @param type  the type of the variable
   */
  public ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper container, byte type) throws ZPERuntimeException {
    return ZPEHelperFunctions.createTypedVariable(id, value, scope, container, type);
  }

  /**
   * Gets a variable.
   *
   * @param id the ID of the variable
   *
   * @return the variable if it exists, ZPEUndefined if not
   */
  @Override
  public abstract ZPEType getVariable(String id);

  /**
   * Sets a property in the variables list.
   * The property is set with an auto determined type.
   *
   * @param id    the ID of the property
   * @param value the value of the property
   */
  @Override
  public abstract void setProperty(String id, ZPEType value) throws ZPERuntimeException;

  /**
   * Sets a property in the variables list.
   * The property is set with a given type.
   *
   * @param id    the ID of the property
   * @param value the value of the property
   * @param type  the type of the variable
   */
  @Override
  public abstract void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException;

  /**
   * Removes a variable from the list.
   *
   * @param id the ID of the variable
   */
  @Override
  public abstract void removeProperty(String id);

  /**
   * Gets whether the variables list contains a certain variable.
   *
   * @param id the ID of the variable to check for
   *
   * @return yes or no
   */
  @Override
  public abstract boolean hasVariable(String id);

  /**
   * Gets a variable from the list.
   *
   * @param id the ID of the variable that you want to access
   *
   * @return the object the variable containing the property
   */
  @Override
  public abstract ZPEVariable getRawVariable(String id);

  /**
   * @return the parent that this structure belongs to.
   */
  @Override
  public abstract ZPEPropertyWrapper getParent();
}
