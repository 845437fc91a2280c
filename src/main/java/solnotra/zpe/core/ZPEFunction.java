package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.StackFrameDepthExceeded;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A YASS function: its code, parameters, local variables and the functions defined inside it.
 * <p>
 * A function made with isBody set runs its code as a chain of statements (the global function,
 * anonymous functions, static methods); otherwise the code is a FUNCTION node whose left is the
 * body. Each call runs on its own copy made by createInvocation.
 * <p>
 * Variables are read from the function and then from its parents (the enclosing function, the
 * object of a method, the global function). An assignment changes a variable of the function
 * itself and otherwise makes a new local one, apart from global assignments.
 */
public class ZPEFunction extends ZPEEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  String name;
  IAST code;
  private final boolean isBody;
  transient ZPEPropertyWrapper parent;
  Map<String, ZPEFunction> functionMap = new HashMap<>();
  Map<String, ZPEVariable> variableMap = new HashMap<>();
  List<String> parameterNames = new ArrayList<>();
  private final Map<String, Byte> parameterTypes = new HashMap<>();
  boolean acceptInfiniteParams = false;
  byte[] returnTypes = null;
  /**
   * The visibility: 2 public, 1 private, 0 protected, 114 global.
   */
  byte scope = 0;
  /**
   * The author, date and doc entries of the function's documentation, as a HashMap.
   */
  Object documentation = null;
  boolean mustReturn = false;
  ZPEType currentReturnValue = null;
  /**
   * Set by a break statement; the loop it ends consumes it through mustBreak.
   */
  int breakBubbles = 0;
  /**
   * The label a goto is on its way to, while the statements it leaves end.
   */
  transient IAST pendingGoto = null;

  public ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST code, boolean isBody) {
    this.ownerRuntime = runtime;
    this.name = name;
    this.code = code;
    this.isBody = isBody;
  }

  private IAST getBody() {
    if (isBody || code == null) {
      return code;
    }
    return code.left;
  }

  /**
   * Runs the function with the parameters set on it.
   *
   * @return the value given by return, null if there is none
   */
  public ZPEType run() throws ExitHalt, BreakPointHalt {
    ZPERuntimeEnvironment runtime = ownerRuntime;
    // Clears return, break and goto state left from an earlier run of the same object.
    mustReturn = false;
    currentReturnValue = null;
    breakBubbles = 0;
    pendingGoto = null;
    runtime.pushToCallStack(this);
    try {
      traverse(getBody());
    } catch (ZPEException e) {
      throw new ZPERuntimeException(e.getMessage());
    } catch (StackOverflowError e) {
      // calls nested deeper than the Java stack holds end as calls past the runtime's limit do
      throw new StackFrameDepthExceeded();
    } finally {
      runtime.removeFromCallStack();
      // Cleared so a return or break never leaks into the caller; currentReturnValue is kept as
      // the result.
      mustReturn = false;
      breakBubbles = 0;
    }
    // Still set only if no chain in this function held the label.
    if (pendingGoto != null) {
      pendingGoto = null;
      throw new ZPERuntimeException("A goto cannot leave the function " + name + ".");
    }
    return currentReturnValue;
  }

  /**
   * Runs a chain of statements, stopping at a return or a break. Return, goto and breakpoints are
   * handled here; every other statement by the runtime. A goto to a label outside the chain ends
   * the chain, and the enclosing loops, until the chain that holds the label is reached.
   *
   * @param chain the first statement
   */
  public void traverse(IAST chain) throws ZPEException, ExitHalt, BreakPointHalt {
    ZPERuntimeEnvironment runtime = ownerRuntime;
    IAST node = chain;
    // The loop stops as soon as a return or a break is pending.
    while (node != null && !mustReturn && breakBubbles == 0) {
      if (runtime.traverseAction != null) {
        runtime.traverseAction.run();
      }
      // In step mode it stops before every statement; a BREAKPOINT node is left to its own case,
      // so it stops once, not twice.
      if (runtime.state == ZPERuntimeEnvironment.ExecutionState.STEP && node.type != BREAKPOINT) {
        breakpoint();
      }
      switch (node.type) {
        case RETURN:
          returnValue(node);
          return;
        case GOTO: {
          // The label name is the id, or the value as a string when id is null or empty.
          String label = node.id != null && !node.id.isEmpty() ? node.id : String.valueOf(node.value);
          // Only records the target; the jump itself happens after the switch.
          pendingGoto = findLabel(label);
          if (pendingGoto == null) {
            throw new ZPERuntimeException("The label " + label + " is not defined.");
          }
          break;
        }
        case BREAKPOINT:
          breakpoint();
          break;
        default:
          ZPERuntimeEnvironment.constructTraverse(node, this, runtime);
          // a break ends only the loop or when it is in, so one left over ends here
          if (node.type == WHEN || (node.type >= WHILE && node.type <= FOR_TO) || node.type == DO || node.type == EACH) {
            breakBubbles = 0;
          }
      }
      if (pendingGoto != null) {
        // A label outside this chain ends it with a break of at least 1, so enclosing loops stop
        // too; pendingGoto stays set for the chain that holds the label.
        if (!inChain(chain, pendingGoto)) {
          breakBubbles = Math.max(breakBubbles, 1);
          return;
        }
        // Resumes at the label node itself and drops the break the nested exit set.
        node = pendingGoto;
        pendingGoto = null;
        breakBubbles = 0;
        continue;
      }
      node = node.next;
    }
  }

  /**
   * Compares by identity and checks only this chain's top level, not nested chains.
   */
  private static boolean inChain(IAST chain, IAST target) {
    for (IAST n = chain; n != null; n = n.next) {
      if (n == target) {
        return true;
      }
    }
    return false;
  }

  private void returnValue(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
    // The returned expression is the value when it is an IAST, otherwise left.
    IAST expression = node.value instanceof IAST ? (IAST) node.value : node.left;
    // A chain of expressions, as in return a, b, gives a ZPEMultipleReturnArray with one value per
    // expression, in order.
    if (expression != null && expression.next != null) {
      ZPEMultipleReturnArray values = new ZPEMultipleReturnArray();
      for (IAST e = expression; e != null; e = e.next) {
        values.add(ownerRuntime.evaluateExpression(e, this));
      }
      currentReturnValue = values;
    } else {
      currentReturnValue = ownerRuntime.evaluateExpression(expression, this);
    }
    mustReturn = true;
  }

  // labels come from the compiled program; a program run without that map is searched instead
  private IAST findLabel(String label) {
    // Lookup order: the program's label map, then this function's body, then the global code. The
    // first match wins.
    IAST target = ownerRuntime.labels.get(label);
    if (target == null) {
      target = searchLabel(getBody(), label);
    }
    if (target == null) {
      target = searchLabel(ownerRuntime.globalFunction.code, label);
    }
    return target;
  }

  private static IAST searchLabel(IAST node, String label) {
    for (IAST n = node; n != null; n = n.next) {
      // Matches by id or by value string, as the goto builds its name.
      if (n.type == LABEL && (label.equals(n.id) || label.equals(String.valueOf(n.value)))) {
        return n;
      }
      // Depth first: left, middle and value are searched before the next statement.
      for (Object child : new Object[]{n.left, n.middle, n.value}) {
        if (child instanceof IAST) {
          IAST found = searchLabel((IAST) child, label);
          if (found != null) {
            return found;
          }
        }
      }
    }
    return null;
  }

  /**
   * Stops at a breakpoint. With a debugger attached, it waits for the debugger to continue, step or
   * stop; otherwise the program halts with a BreakPointHalt.
   */
  private void breakpoint() throws BreakPointHalt {
    ZPERuntimeEnvironment runtime = ownerRuntime;
    if (!runtime.isDebugging || runtime.debugger == null) {
      throw new BreakPointHalt();
    }
    int command;
    try {
      // Command 2 stops, 1 steps, and any other value continues; malformed JSON counts as 0 and
      // continues.
      command = runtime.debugger.onBreakpoint(debugVariables());
    } catch (MalformedJSONException e) {
      command = 0;
    }
    if (command == 2) {
      throw new BreakPointHalt("Stopped by the debugger.");
    }
    runtime.state = command == 1 ? ZPERuntimeEnvironment.ExecutionState.STEP : ZPERuntimeEnvironment.ExecutionState.RUNNING;
  }

  // each variable as a map of id, type, function and value, as the variable watch window reads it
  private ZPEMap debugVariables() {
    ZPEMap vars = new ZPEMap();
    for (Map.Entry<String, ZPEHelperFunctions.VariableInformation> e : ZPEHelperFunctions.listAllVariables(ownerRuntime).entrySet()) {
      ZPEMap entry = new ZPEMap();
      entry.put("id", e.getKey());
      entry.put("type", new ZPENumber(ZPEHelperFunctions.getDataType(e.getValue().value)));
      entry.put("function", e.getValue().func.name);
      entry.put("value", String.valueOf(e.getValue().value));
      vars.put(e.getKey(), entry);
    }
    return vars;
  }

  /**
   * Whether a break is waiting to end the current loop. Asking consumes it.
   */
  public boolean mustBreak() {
    // Each call consumes one level, so a value of 2 makes two successive calls return true.
    if (breakBubbles > 0) {
      breakBubbles--;
      return true;
    }
    return false;
  }

  /**
   * Assigns the value of an ASSIGN or LET node to its target: a variable, an index of a list,
   * map or string, a member of an object or a field of a record.
   *
   * @param node  the node: middle is the target, value the expression, left an optional type
   * @param isLet whether the variable is declared in this scope, hiding any outer one
   */
  public void assignVariable(IAST node, boolean isLet) throws ZPEException, ExitHalt, BreakPointHalt {
    IAST target = node.middle;
    // The value is evaluated before the target's collection and index expressions.
    ZPEType value = ownerRuntime.evaluateExpression((IAST) node.value, this);
    byte type = 118;
    if (node.left != null && node.left.type == AS && node.left.value instanceof Number) {
      type = ((Number) node.left.value).byteValue();
    }
    switch (target.type) {
      case INDEX_ACCESSOR: {
        IAST collection = target.left;
        // A plain variable collection is read directly; any other collection expression is
        // evaluated. A null from setIndex means the value cannot be indexed.
        ZPEType current = collection.type == VAR ? getVariable(collection.id) : ownerRuntime.evaluateExpression(collection, this);
        ZPEType index = ownerRuntime.evaluateExpression((IAST) target.value, this);
        if (ZPERuntimeEnvironment.setIndex(current, index, value) == null) {
          throw new ZPERuntimeException("Cannot set an index of this value.");
        }
        return;
      }
      case ARROW_OPERATOR: {
        ZPEType object = target.middle != null && target.middle.type == THIS ? (ZPEType) getParentObject() : ownerRuntime.evaluateExpression(target.middle, this);
        if (!(object instanceof ZPEObject)) {
          throw new IncorrectDataTypeException("object or structure", "member assignment");
        }
        ((ZPEObject) object).assignMember(((IAST) target.value).id, value, this);
        return;
      }
      case FIELD: {
        // The record is found by the variable named target.id; the field name is in
        // target.left.id.
        ZPEType record = getVariable(target.id);
        if (!(record instanceof ZPERecord)) {
          throw new IncorrectDataTypeException("record", "field assignment");
        }
        ((ZPERecord) record).setField(target.left.id, value);
        return;
      }
      default:
        break;
    }
    String id = target.id;
    // A global assignment goes to the global function whatever the declared type.
    if (node.scope == GLOBAL) {
      ownerRuntime.globalFunction.setProperty(id, value);
    } else if (type != MIXED_TYPE) {
      // A typed assignment always declares a new variable here, replacing any existing one, even
      // without let.
      setProperty(id, value, type);
    } else if (isLet) {
      // An untyped let always makes a new local, hiding an outer variable of the same name.
      variableMap.put(id, new ZPEVariable(id, value, PUBLIC, this, MIXED_TYPE));
    } else {
      // A plain assignment updates a variable of this function itself, or makes a new local one.
      // An outer variable of the same name is not changed unless a subclass overrides setProperty.
      setProperty(id, value);
    }
  }

  /**
   * Evaluates a template: its value is a chain of parts, where string parts are kept as written
   * and any other part is evaluated, and the parts are joined into one string.
   */
  public static ZPEType evaluateTemplate(ZPEFunction function, IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
    StringBuilder out = new StringBuilder();
    if (node.value instanceof IAST) {
      for (IAST part = (IAST) node.value; part != null; part = part.next) {
        // Example: the parts "a" and x, with x = 3, give "a3"; a part that evaluates to null adds
        // nothing.
        if (part.type == STRING) {
          out.append(part.value);
        } else {
          ZPEType v = function.ownerRuntime.evaluateExpression(part, function);
          out.append(v == null ? "" : v.toString());
        }
      }
    } else if (node.value != null) {
      out.append(node.value);
    }
    return new ZPEString(out.toString());
  }

  public void addParameter(String name) {
    // A duplicate name is ignored, and the order of first addition is kept.
    if (!parameterNames.contains(name)) {
      parameterNames.add(name);
    }
  }

  public void addParameter(String name, byte type) {
    addParameter(name);
    // MIXED_TYPE is not recorded, so such a parameter stays untyped.
    if (type != MIXED_TYPE) {
      parameterTypes.put(name, type);
    }
  }

  /**
   * Sets the value of a parameter as a variable of this function, typed if the parameter is.
   */
  public void setParameter(String name, ZPEType value) {
    Byte type = parameterTypes.get(name);
    // A null value is stored untyped even for a typed parameter.
    if (type != null && value != null) {
      variableMap.put(name, ZPEHelperFunctions.createTypedVariable(name, value, 0, this, type));
    } else {
      variableMap.put(name, new ZPEVariable(name, value, 0, this, MIXED_TYPE));
    }
  }

  /**
   * Sets the parameters from the arguments of a call, in order. With infinite parameters the last
   * one gets a list of the remaining arguments, which are also set as name0, name1 and so on.
   */
  public void bindArguments(ZPEType[] arguments) {
    int count = parameterNames.size();
    // Extra arguments are only warned about and then dropped; parameters with no argument keep
    // their current value.
    if (!acceptInfiniteParams && arguments.length > count) {
      ZPECore.printWarning("too many arguments for the function " + name + ".");
    }
    // Example: the parameters (a, rest) with the arguments 1, 2, 3 give a = 1, rest0 = 2, rest1 =
    // 3 and rest = [2, 3]. With no extra arguments, rest is an empty list. The numbered names are
    // added to this function's parameter list.
    if (acceptInfiniteParams && count > 0) {
      String rest = parameterNames.get(count - 1);
      ZPEList list = new ZPEList();
      for (int i = 0; i < arguments.length; i++) {
        if (i < count - 1) {
          setParameter(parameterNames.get(i), arguments[i]);
        } else {
          String n = rest + (i - count + 1);
          addParameter(n);
          setParameter(n, arguments[i]);
          list.add(arguments[i]);
        }
      }
      setParameter(rest, list);
      return;
    }
    for (int i = 0; i < arguments.length && i < count; i++) {
      setParameter(parameterNames.get(i), arguments[i]);
    }
  }

  /**
   * A copy of this function for one call: the same code and parent, its own copies of the
   * parameters, their default values and the definitions made inside it.
   */
  public ZPEFunction createInvocation() {
    // The code, the returnTypes array and the contained function objects are shared with the
    // original; only the maps and lists are new.
    ZPEFunction f = new ZPEFunction(ownerRuntime, name, code, isBody);
    f.parent = parent;
    f.acceptInfiniteParams = acceptInfiniteParams;
    f.returnTypes = returnTypes;
    f.scope = scope;
    f.documentation = documentation;
    f.parameterNames.addAll(parameterNames);
    f.parameterTypes.putAll(parameterTypes);
    f.functionMap.putAll(functionMap);
    f.abstractStructureMap.putAll(abstractStructureMap);
    f.abstractRecordMap.putAll(abstractRecordMap);
    for (Map.Entry<String, ZPEVariable> e : variableMap.entrySet()) {
      ZPEVariable v = e.getValue();
      // Core-type values are copied, so one call's changes do not reach the defaults held here;
      // other values are shared.
      ZPEType value = v.getValue() instanceof ZPECoreType ? ((ZPECoreType) v.getValue()).copyOfMe() : v.getValue();
      f.variableMap.put(e.getKey(), ZPEHelperFunctions.createTypedVariable(e.getKey(), value, v.scope, f, v.getAssignedType()));
    }
    // a parameter the call leaves out is still local, not an outer variable of the same name
    for (String p : parameterNames) {
      if (!f.variableMap.containsKey(p)) {
        f.setParameter(p, null);
      }
    }
    return f;
  }

  public ZPEFunction getFunction(String id) {
    return ZPERuntimeEnvironment.resolveFunctionUncached(this, id);
  }

  public void putFunction(String id, ZPEFunction f) {
    functionMap.put(id, f);
  }

  public void setParent(ZPEPropertyWrapper parent) {
    this.parent = parent;
  }

  @Override
  public ZPEPropertyWrapper getParent() {
    return parent;
  }

  @Override
  public ZPEVariable getRawVariable(String id) {
    // Walks up the parent chain. At a function only its own map is checked, so the search goes on
    // upward; other wrappers are asked through hasVariable.
    ZPEPropertyWrapper current = this;
    while (current != null) {
      if (current instanceof ZPEFunction) {
        ZPEVariable v = ((ZPEFunction) current).variableMap.get(id);
        if (v != null) {
          return v;
        }
      } else if (current.hasVariable(id)) {
        return current.getRawVariable(id);
      }
      current = current.getParent();
    }
    return null;
  }

  /**
   * The value of a variable, or else the imported library object with that name.
   */
  @Override
  public ZPEType getVariable(String id) {
    // Variables come first, then structures up the parent chain. A missing name gives UNDEFINED,
    // not null.
    ZPEVariable v = getRawVariable(id);
    if (v != null) {
      return v.getValue();
    }
    for (ZPEPropertyWrapper p = this; p != null; p = p.getParent()) {
      if (p instanceof ZPEFunction && ((ZPEFunction) p).structureMap.containsKey(id)) {
        return ((ZPEFunction) p).structureMap.get(id);
      }
    }
    return ZPECore.UNDEFINED;
  }

  @Override
  public boolean hasVariable(String id) {
    return getRawVariable(id) != null;
  }

  /**
   * Sets a variable of this function, making it if it does not exist here.
   */
  @Override
  public void setProperty(String id, ZPEType value) throws ZPERuntimeException {
    // Looks only in this function's own map; parents are not searched.
    ZPEVariable v = variableMap.get(id);
    if (v == null) {
      variableMap.put(id, new ZPEVariable(id, value, PUBLIC, this, MIXED_TYPE));
      return;
    }
    try {
      v.setValue(value);
    } catch (ClassCastException e) {
      // A typed variable signals a wrong value type with a ClassCastException, which is reported
      // here as a type error.
      throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(v.getAssignedType()), "the assignment to " + id);
    }
  }

  /**
   * Declares a variable of the given type in this function.
   */
  @Override
  public void setProperty(String id, ZPEType value, byte type) throws ZPERuntimeException {
    // Replaces any existing variable of that name, with scope 2, the public visibility.
    variableMap.put(id, ZPEHelperFunctions.createTypedVariable(id, value, 2, this, type));
  }

  @Override
  public void removeProperty(String id) {
    variableMap.remove(id);
  }

  /**
   * Functions are passed by reference.
   */
  @Override
  public ZPEType copyOfMe() {
    // Because this returns the same object, createInvocation shares function-valued variables
    // rather than copying them.
    return this;
  }

  @Override
  public String toString() {
    return "fn " + name + "(" + String.join(", ", parameterNames) + ")";
  }
}
