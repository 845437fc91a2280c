package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * An object: a set of named properties, some of which hold methods, either YASS functions or
 * native methods (ZPEObjectNativeMethod). Object literals are ZPEObjects; structure instances and
 * the built-in objects are ZPEStructures.
 * <p>
 * The magic members are _construct, run by construct, and _output, which gives the text of the
 * object.
 */
public class ZPEObject extends ZPEEntity implements Iterable<ZPEType> {

  /**
   * The properties by name. Methods are properties whose value is a ZPEFunction or a native method.
   */
  protected Map<String, ZPEVariable> properties = new LinkedHashMap<>();
  ZPEPropertyWrapper parent;
  /**
   * The visibility of the object's structure: 2 public, 1 private, 0 protected.
   */
  byte scope = 2;
  boolean anonymous = false;
  private String id;
  /**
   * The result of the last getInnerValue. It lives on the object, so a second access before
   * getReturnValue overwrites the first result.
   */
  private ZPEType returnValue;

  public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
    this.ownerRuntime = runtime;
    this.parent = parent;
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  void setRuntime(ZPERuntimeEnvironment runtime) {
    this.ownerRuntime = runtime;
  }

  public void addNativeMethod(String name, ZPEObjectNativeMethod method) throws ZPERuntimeException {
    // Native methods are always public and MIXED_TYPE, and they replace any property of the same
    // name.
    properties.put(name, new ZPEVariable(name, method, PUBLIC, this, MIXED_TYPE));
  }

  public void addProperty(String name, ZPEType value, int scope) throws ZPERuntimeException {
    // put replaces an existing property of this name, scope included.
    properties.put(name, new ZPEVariable(name, value, scope, this, MIXED_TYPE));
  }

  public void addPropertyByName(String name) throws ZPERuntimeException {
    // The value is null, so hasVariable reports this property while hasInnerValue does not.
    addProperty(name, null, 2);
  }

  public Iterable<String> getProperties() {
    // A live view of the keys, in the order the properties were first added.
    return properties.keySet();
  }

  /**
   * @return the value of the property, null if there is none
   */
  public ZPEType getProperty(String name) {
    ZPEVariable v = properties.get(name);
    return v == null ? null : v.getValue();
  }

  public boolean isEmpty() {
    return properties.isEmpty();
  }

  /**
   * Finds a property by its name, with or without the $ of a variable name.
   */
  private ZPEVariable findProperty(String name) {
    // The exact name wins. Otherwise "count" finds "$count" and "$count" finds "count".
    ZPEVariable v = properties.get(name);
    if (v == null && name != null) {
      v = properties.get(name.startsWith("$") ? name.substring(1) : "$" + name);
    }
    return v;
  }

  /**
   * The YASS method of this object with the given name, bound to this object, null if there is
   * none.
   */
  public ZPEFunction getFunction(String name) {
    ZPEVariable v = properties.get(name);
    if (v != null && v.getValue() instanceof ZPEFunction) {
      // The parent is set on a new invocation, so the stored function is left unbound.
      ZPEFunction f = ((ZPEFunction) v.getValue()).createInvocation();
      f.parent = this;
      return f;
    }
    return null;
  }

  /**
   * Runs the _construct method, if the object has one, with the arguments given.
   *
   * @param args the argument chain of the new expression
   */
  public void construct(IAST args) throws ZPEException, ExitHalt, BreakPointHalt {
    // Only the exact name _construct counts. Arguments are evaluated only when it exists.
    ZPEVariable c = properties.get("_construct");
    if (c != null) {
      ZPEType[] arguments = ownerRuntime.generateArguments(args);
      callMethod("_construct", c.getValue(), arguments);
    }
  }

  /**
   * Whether the member named by the node exists on this object.
   */
  public boolean hasInnerValue(IAST member, ZPEFunction caller) {
    ZPEVariable v = findProperty(member.id);
    // A property whose value is null counts as absent here.
    return v != null && v.getValue() != null;
  }

  /**
   * Reads, calls or assigns the member of this object that the node describes. The result is read
   * afterwards with getReturnValue.
   *
   * @param member a call node (type 3), an assignment (16 or 105, middle.id the member), an index
   *               accessor on a member (88) or any node whose id names the member
   * @param caller the function running the access
   * @return this object
   */
  public ZPEObject getInnerValue(IAST member, ZPEFunction caller) throws ZPEException, ExitHalt, BreakPointHalt {
    if (member.type == ASSIGN || member.type == LET) {
      // The value is evaluated before the member is looked up, and it also becomes the result of
      // the access.
      returnValue = ownerRuntime.evaluateExpression((IAST) member.value, caller);
      assignMember(member.middle.id, returnValue, caller);
      return this;
    }
    if (member.type == INDEX_ACCESSOR) {
      // The member name is on the left node. A missing property passes null to getIndex.
      ZPEVariable v = findProperty(member.left.id);
      checkAccess(v, member.left.id, caller);
      ZPEType index = ownerRuntime.evaluateExpression((IAST) member.value, caller);
      returnValue = ZPERuntimeEnvironment.getIndex(v == null ? null : v.getValue(), index);
      return this;
    }
    ZPEVariable v = findProperty(member.id);
    checkAccess(v, member.id, caller);
    // A call on a missing method warns and gives UNDEFINED instead of throwing.
    if (member.type == IDENTIFIER) {
      if (v == null) {
        ZPECore.printWarning("The object has no method `" + member.id + "`.");
        returnValue = ZPECore.UNDEFINED;
        return this;
      }
      ZPEType[] arguments = ownerRuntime.generateArguments((IAST) member.value);
      returnValue = callMethod(member.id, v.getValue(), arguments);
      return this;
    }
    // Any other node reads the property, with UNDEFINED for a missing one.
    returnValue = v == null ? ZPECore.UNDEFINED : v.getValue();
    return this;
  }

  /**
   * Sets a member, making it public if the object does not have it.
   */
  void assignMember(String name, ZPEType value, ZPEFunction caller) {
    // Both name forms are searched, so assigning "x" updates an existing "$x". A new property goes
    // under the name exactly as given.
    ZPEVariable v = findProperty(name);
    checkAccess(v, name, caller);
    if (v != null) {
      v.setValue(value);
    } else {
      setProperty(name, value);
    }
  }

  public ZPEType getReturnValue() {
    return returnValue;
  }

  // private members can only be reached from code that runs inside the object
  private void checkAccess(ZPEVariable v, String name, ZPEFunction caller) {
    // Only PRIVATE is enforced here; protected members pass. A null caller counts as outside the
    // object.
    if (v != null && v.scope == PRIVATE && (caller == null || !caller.isDescendantOf(this))) {
      throw new ZPERuntimeException("The member " + name + " is private and cannot be accessed.");
    }
  }

  /**
   * Calls a method held by a property: a native method or a YASS function run with this object as
   * its parent, so that this refers to the object.
   */
  ZPEType callMethod(String name, ZPEType method, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
    if (method instanceof ZPEObjectNativeMethod) {
      ZPEObjectNativeMethod nm = (ZPEObjectNativeMethod) method;
      // With no runtime the permission check is skipped.
      if (ownerRuntime != null && nm.getRequiredPermissionLevel() > ownerRuntime.getPermissionLevel()) {
        ExceptionObject.ThrowPermissionError(name, "" + nm.getRequiredPermissionLevel());
      }
      HashMap<String, ZPEType> parameters = new HashMap<>();
      String[] names = nm.getParameterNames();
      // Arguments pair with parameter names by position. Extra arguments are dropped, and missing
      // ones are absent from the map: names [a, b] with args [1] give {a: 1}.
      for (int i = 0; i < names.length && i < arguments.length; i++) {
        parameters.put(names[i], arguments[i]);
      }
      return nm.run(parameters, this);
    }
    if (method instanceof ZPEFunction) {
      // The object's runtime, when set, replaces the function's own, so the body runs in the
      // object's runtime.
      ZPEFunction f = ((ZPEFunction) method).createInvocation();
      f.parent = this;
      if (ownerRuntime != null) {
        f.ownerRuntime = ownerRuntime;
      }
      f.bindArguments(arguments);
      return f.run();
    }
    // Anything else, a null value included, is not callable.
    throw new ZPERuntimeException("The member " + name + " is not a method.");
  }

  @Override
  public ZPEType getVariable(String name) {
    ZPEVariable v = findProperty(name);
    // Unlike getProperty, a missing name gives UNDEFINED, not null.
    return v == null ? ZPECore.UNDEFINED : v.getValue();
  }

  @Override
  public void setProperty(String name, ZPEType value) throws ZPERuntimeException {
    // Exact name only, with no $ fallback. An existing variable keeps its scope and type.
    ZPEVariable v = properties.get(name);
    if (v != null) {
      v.setValue(value);
    } else {
      properties.put(name, new ZPEVariable(name, value, PUBLIC, this, MIXED_TYPE));
    }
  }

  @Override
  public void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException {
    setProperty(name, value, PUBLIC, type);
  }

  public void setProperty(String name, ZPEType value, byte scope, byte type) throws ZPERuntimeException {
    // Always a new variable, so any earlier scope and type are replaced.
    properties.put(name, createGeneralVariable(name, value, scope, this, type));
  }

  @Override
  public void removeProperty(String name) {
    properties.remove(name);
  }

  @Override
  public boolean hasVariable(String name) {
    return findProperty(name) != null;
  }

  @Override
  public ZPEVariable getRawVariable(String name) {
    return findProperty(name);
  }

  @Override
  public ZPEPropertyWrapper getParent() {
    return parent;
  }

  /**
   * Objects are passed by reference, so a copy is the object itself.
   */
  @Override
  public ZPEType copyOfMe() {
    return this;
  }

  /**
   * Iterates over the names of the properties that are not methods.
   */
  @Override
  public Iterator<ZPEType> iterator() {
    // The names are collected first, so changing the properties while iterating does not disturb
    // the iterator.
    List<ZPEType> names = new ArrayList<>();
    for (Map.Entry<String, ZPEVariable> e : properties.entrySet()) {
      if (!isMethod(e.getValue().getValue())) {
        names.add(new ZPEString(e.getKey()));
      }
    }
    return names.iterator();
  }

  private static boolean isMethod(ZPEType v) {
    return v instanceof ZPEFunction || v instanceof ZPEObjectNativeMethod;
  }

  /**
   * The text of the object: the result of its _output method, otherwise its properties that are
   * not methods, such as {name: "x", size: 2}.
   */
  @Override
  public String toString() {
    ZPEVariable output = properties.get("_output");
    if (output != null && isMethod(output.getValue())) {
      try {
        // A halt inside _output gives empty text. Runtime exceptions still propagate.
        return String.valueOf(callMethod("_output", output.getValue(), new ZPEType[0]));
      } catch (ExitHalt | BreakPointHalt e) {
        return "";
      }
    }
    StringBuilder out = new StringBuilder("{");
    for (Map.Entry<String, ZPEVariable> e : properties.entrySet()) {
      if (!isMethod(e.getValue().getValue())) {
        // A separator goes before every entry but the first. With no plain properties the text is
        // {}.
        if (out.length() > 1) {
          out.append(", ");
        }
        out.append(e.getKey()).append(": ").append(e.getValue());
      }
    }
    return out + "}";
  }
}
