package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A module: a named set of functions, constants and structures reached as Module~name. Static
 * modules (CLI, System and those of plugins) hold native methods; a module written in YASS holds
 * the functions, variables and structures of its body.
 */
public class ZPEModule extends ZPEEntity {

  /**
   * A method of a static module, written in Java.
   */
  public interface ZPEModuleMethod {

    ZPEType call(ZPEType[] arguments) throws ZPERuntimeException;

    String manualHeader();

    String manualEntry();

    int permissionLevel();

    byte[] returnTypes();

    String version();
  }

  private final String name;
  /**
   * A LinkedHashMap keeps methods in the order they were added.
   */
  private final Map<String, ZPEModuleMethod> nativeMethods = new LinkedHashMap<>();
  private final Map<String, ZPEFunction> functions = new HashMap<>();
  private final Map<String, ZPEVariable> variables = new HashMap<>();

  public ZPEModule(String name) {
    this.name = name;
  }

  /**
   * Loads a module written in YASS and registers it with the runtime under its name.
   *
   * @param runtime the runtime
   * @param name    the name of the module
   * @param body    the chain of its definitions
   */
  public ZPEModule(ZPERuntimeEnvironment runtime, String name, IAST body) throws ZPEException, ExitHalt, BreakPointHalt {
    this.name = name;
    this.ownerRuntime = runtime;
    // The body is a chain linked through next; nodes of any other kind are skipped.
    for (IAST node = body; node != null; node = node.next) {
      if (node.type == FUNCTION) {
        ZPEFunction f = runtime.astToFunction(node);
        // The parent is set so the function resolves names through this module.
        f.parent = this;
        functions.put(node.id, f);
      } else if (node.type == ASSIGN || node.type == LET) {
        // The value is worked out once, at load, in the runtime's current function.
        ZPEType value = runtime.evaluateExpression((IAST) node.value, runtime.getCurrentFunction());
        // The type comes from an "as" clause; without one it is 118, the mixed type.
        byte type = node.left != null && node.left.type == AS ? ((Number) node.left.value).byteValue() : 118;
        variables.put(node.middle.id, createGeneralVariable(node.middle.id, value, node.scope, this, type));
      } else if (node.type == STRUCTURE) {
        String inherits = node.middle != null ? node.middle.id : "";
        AbstractStructure structure = new AbstractStructure(runtime, node.id, node.left, node.scope, inherits);
        structure.code = (IAST) node.value;
        structure.access = node.scope;
        abstractStructureMap.put(node.id, structure);
      } else if (node.type == RECORD) {
        AbstractRecord record = new AbstractRecord(node.id, node.left, node.scope);
        record.code = (IAST) node.value;
        record.access = node.scope;
        abstractRecordMap.put(node.id, record);
      }
    }
    // The module is registered only once the whole body has loaded, replacing any earlier module
    // of the same name; if loading throws, it is not registered.
    runtime.modules.put(name, this);
  }

  public static void addMethod(ZPEModule module, String name, ZPEModuleMethod method) {
    // A method with a name already present replaces the earlier one.
    module.nativeMethods.put(name, method);
  }

  public static boolean hasFunction(ZPEModule module, String name) {
    // Only functions written in YASS are checked, not native methods.
    return module.functions.containsKey(name);
  }

  public void addConstant(String name, ZPEType value) {
    // A constant is stored as an ordinary public mixed variable, so setProperty can overwrite it.
    variables.put(name, new ZPEVariable(name, value, PUBLIC, this, MIXED_TYPE));
  }

  public String getModuleDescription() {
    return "";
  }

  public ZPEFunction getFunction(String name) {
    return functions.get(name);
  }

  /**
   * This reads the map of the module passed in, not of this one.
   */
  public ZPEModuleMethod getMethod(ZPEModule module, String name) {
    return module.nativeMethods.get(name);
  }

  public Map<String, ZPEModuleMethod> getNativeMethods() {
    return nativeMethods;
  }

  /**
   * Makes an object of a structure that a plugin provides, for new Module::Structure().
   *
   * @return the object, or null if there is no such structure
   */
  public ZPEType getNativeStructure(String structure, ZPERuntimeEnvironment runtime, ZPEFunction caller) {
    // The structure is looked up by its name alone; the module name only appears in the log.
    Class<? extends ZPEStructure> c = ZPEPluginManager.IMPORTED_STRUCTURES.get(structure);
    if (c == null) {
      return null;
    }
    try {
      // The class needs a public constructor taking the runtime and an owner; the caller is passed
      // as the owner.
      return c.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class).newInstance(runtime, caller);
    } catch (Exception e) {
      ZPECore.log("Structure " + name + "::" + structure + " could not be made. " + e.getMessage());
      // A failure looks the same to the caller as a missing structure.
      return null;
    }
  }

  void setRuntime(ZPERuntimeEnvironment runtime) {
    this.ownerRuntime = runtime;
  }

  private ZPEVariable findVariable(String id) {
    ZPEVariable v = variables.get(id);
    if (v == null && id != null) {
      // The exact name is tried first, then the same name with the leading '$' added or removed,
      // so "x" finds "$x" and "$x" finds "x".
      v = variables.get(id.startsWith("$") ? id.substring(1) : "$" + id);
    }
    return v;
  }

  /**
   * A constant or variable of the module, undefined if there is none.
   */
  @Override
  public ZPEType getVariable(String id) {
    ZPEVariable v = findVariable(id);
    return v == null ? ZPECore.UNDEFINED : v.getValue();
  }

  @Override
  public void setProperty(String id, ZPEType value) throws ZPERuntimeException {
    ZPEVariable v = findVariable(id);
    if (v != null) {
      v.setValue(value);
    } else {
      // A new property is public and of mixed type; an existing one keeps its variable class.
      variables.put(id, new ZPEVariable(id, value, PUBLIC, this, MIXED_TYPE));
    }
  }

  @Override
  public void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException {
    // This replaces by the exact name without the '$' lookup, so "x" is added next to an existing
    // "$x".
    variables.put(id, createGeneralVariable(id, value, 2, this, type));
  }

  @Override
  public void removeProperty(String id) {
    // Only the exact name is removed; "x" doesn't remove "$x".
    variables.remove(id);
  }

  @Override
  public boolean hasVariable(String id) {
    return findVariable(id) != null;
  }

  @Override
  public ZPEVariable getRawVariable(String id) {
    return findVariable(id);
  }

  @Override
  public ZPEPropertyWrapper getParent() {
    return null;
  }

  @Override
  public ZPEType copyOfMe() {
    // Copies share this one module, so changes through any copy reach all of them.
    return this;
  }

  @Override
  public String toString() {
    return "module " + name;
  }
}
