package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.AssertionHalt;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.StackFrameDepthExceeded;
import solnotra.zpe.core.exceptions.TranspilerNotFoundException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.CLIModule;
import solnotra.zpe.core.modules.CryptographyModule;
import solnotra.zpe.core.modules.HTMLBuilderModule;
import solnotra.zpe.core.modules.InputModule;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.modules.SystemModule;
import solnotra.zpe.core.objects.CalculatorObject;
import solnotra.zpe.core.objects.ChatGPTObject;
import solnotra.zpe.core.objects.ColourObject;
import solnotra.zpe.core.objects.ConverterObject;
import solnotra.zpe.core.objects.DateObject;
import solnotra.zpe.core.objects.ImageObject;
import solnotra.zpe.core.objects.PairObject;
import solnotra.zpe.core.objects.ParserObject;
import solnotra.zpe.core.objects.PointObject;
import solnotra.zpe.core.objects.SQLite;
import solnotra.zpe.core.objects.SequentialFileObject;
import solnotra.zpe.core.objects.SocketObject;
import solnotra.zpe.core.objects.ZENClientObject;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEArray;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.core.types.ZPETuple;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The <code>ZPERuntimeEnvironment</code> class represents an interpreter for an abstract syntax tree (AST).
 * To execute code, create an instance and call <code>runCode</code>, passing in the head AST node of the program.
 * Set the PrintStream manually with <code>runtimeEnvironment.setOut(stream)</code>.
 */
public class ZPERuntimeEnvironment {

  public static final int MAX_STACK_DEPTH = 1024;
  private static final ZPEType[] NO_ARGS = new ZPEType[0];

  // access-ordered maps so that the first entry is the least recently used one
  public static final Map<String, CachedFileRead> FILE_READ_CACHE = new LinkedHashMap<>(16, 0.75F, true);
  public static final Map<String, CachedFileLines> FILE_LINES_CACHE = new LinkedHashMap<>(16, 0.75F, true);
  public static long FILE_READ_CACHE_SIZE = 0L;
  public static long FILE_LINES_CACHE_SIZE = 0L;

  final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "ZPE-Background");
    t.setDaemon(true);
    return t;
  });
  private final YASSByteCodes byteCodes = new YASSByteCodes();
  protected ZPEFunction globalFunction = new ZPEFunction(this, "Global", new IAST(), true);
  LAMEX3 LAME = new LAMEX3(this);
  String monitorFunction = null;
  String monitorVar = null;
  Map<String, ZPEType> globalVariables = null;
  boolean retainVariableState = false;
  /**
   * <p>This contains a reference to any modules used in a particular program. Modules can either be static, or user defined.
   */
  HashMap<String, ZPEModule> modules = new HashMap<>();
  /**
   * Labels store instructions inside a program. Labels are read from the program when parsed and can be referenced dynamically.
   */
  HashMap<String, IAST> labels = new HashMap<>();
  Runnable traverseAction = null;
  // Environment state
  ExecutionState state = ExecutionState.RUNNING;
  boolean DEPTH_GUARD_ON = false;
  static HashMap<String, ZPEModule> staticModules = null;
  Map<String, Constructor<? extends ZPEObject>> structureConstructors = new HashMap<>();
  /**
   * The stack of functions currently being executed.
   */
  Stack<ZPEFunction> callStack = new Stack<>();
  ZPEMap SYSTEM;
  private int currentStackDepth = 0;
  private PrintStream out = System.out;
  private int permission_level;
  boolean isDebugging = false;
  boolean useZPEEvents = false;
  ZPEDebugger debugger;

  /**
   * The base interpreter class constructor.
   */
  public ZPERuntimeEnvironment() {
    try {
      runStartup();
    } catch (ZPERuntimeException e) {
      throw new RuntimeException(e);
    }
    permission_level = 5;
    addStaticVariables();
  }

  /**
   * Creates an interpreter with the given permission level.
   *
   * @param permissionLevel the permission level (1 = lowest permission, 5 = highest).
   */
  public ZPERuntimeEnvironment(int permissionLevel) {
    try {
      runStartup();
    } catch (ZPERuntimeException e) {
      throw new RuntimeException(e);
    }
    permission_level = permissionLevel;
    addStaticVariables();
  }

  /**
   * Reads a file as a string, using the file cache when it is enabled.
   *
   * @param fileName the path to the file
   * @param type the encoding of the file
   * @return the contents of the file
   * @throws IOException the file cannot be read
   */
  public static String readFileAsStringCached(String fileName, String type) throws IOException {
    File file = new File(fileName).getCanonicalFile();
    String cacheKey = file.getAbsolutePath() + "::" + type;
    if (ZPEInstance.USE_FILE_CACHE && !ZPEInstance.DISABLE_FILE_CACHE) {
      CachedFileRead cached = FILE_READ_CACHE.get(cacheKey);
      if (cached != null) {
        if (file.exists() && file.lastModified() == cached.lastModified && file.length() == cached.fileLength) {
          return cached.contents;
        }
        removeCacheEntry(cacheKey);
      }
    }
    String s = FileHelperFunctions.readFileAsString(fileName, type);
    if (ZPEInstance.USE_FILE_CACHE && !ZPEInstance.DISABLE_FILE_CACHE) {
      long fileLength = file.exists() ? file.length() : s.length();
      long estimatedSize = fileLength;
      if (estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY) {
        return s;
      }
      while (!FILE_READ_CACHE.isEmpty() && (FILE_READ_CACHE.size() >= ZPEInstance.FILE_CACHE_MAX_COUNT
          || FILE_READ_CACHE_SIZE + estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY)) {
        evictLeastRecentlyUsed();
      }
      CachedFileRead entry = new CachedFileRead(file.getAbsolutePath(), type, s, estimatedSize,
          file.exists() ? file.lastModified() : 0L, fileLength);
      FILE_READ_CACHE.put(cacheKey, entry);
      FILE_READ_CACHE_SIZE += estimatedSize;
      return s;
    }
    return s;
  }

  private static void removeCacheEntry(String key) {
    CachedFileRead removed = FILE_READ_CACHE.remove(key);
    if (removed != null) {
      FILE_READ_CACHE_SIZE -= removed.size;
      if (FILE_READ_CACHE_SIZE < 0L) {
        FILE_READ_CACHE_SIZE = 0L;
      }
    }
  }

  private static void evictLeastRecentlyUsed() {
    Iterator<Map.Entry<String, CachedFileRead>> it = FILE_READ_CACHE.entrySet().iterator();
    if (it.hasNext()) {
      Map.Entry<String, CachedFileRead> eldest = it.next();
      FILE_READ_CACHE_SIZE -= eldest.getValue().size;
      it.remove();
      if (FILE_READ_CACHE_SIZE < 0L) {
        FILE_READ_CACHE_SIZE = 0L;
      }
    }
  }

  /**
   * Reads a file as an array of lines, using the line cache when it is enabled.
   *
   * @param fileName the path to the file
   * @param type the encoding of the file
   * @return the lines of the file
   * @throws IOException the file cannot be read
   */
  public static synchronized String[] readFileAsLinesCached(String fileName, String type) throws IOException {
    File file = new File(fileName).getCanonicalFile();
    String cacheKey = file.getAbsolutePath() + "::" + type;
    if (ZPEInstance.USE_FILE_CACHE) {
      CachedFileLines cached = FILE_LINES_CACHE.get(cacheKey);
      if (cached != null) {
        if (file.exists() && file.lastModified() == cached.lastModified && file.length() == cached.fileLength) {
          return cached.lines.clone();
        }
        removeLineCacheEntry(cacheKey);
      }
    }
    String content = readFileAsStringCached(fileName, type);
    String[] lines = content.split("\\r?\\n", -1);
    if (!ZPEInstance.USE_FILE_CACHE) {
      return lines;
    }
    long fileLength = file.exists() ? file.length() : content.length();
    long estimatedSize = estimateLinesSize(lines);
    if (estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY) {
      return lines;
    }
    while (!FILE_LINES_CACHE.isEmpty() && (FILE_LINES_CACHE.size() >= ZPEInstance.FILE_CACHE_MAX_COUNT
        || FILE_LINES_CACHE_SIZE + estimatedSize > ZPEInstance.FILE_CACHE_MAX_MEMORY)) {
      evictLeastRecentlyUsedLineEntry();
    }
    CachedFileLines entry = new CachedFileLines(file.getAbsolutePath(), type, lines.clone(),
        estimatedSize, file.exists() ? file.lastModified() : 0L, fileLength);
    FILE_LINES_CACHE.put(cacheKey, entry);
    FILE_LINES_CACHE_SIZE += estimatedSize;
    return lines;
  }

  // rough memory estimate: two bytes per character plus a reference per line
  private static long estimateLinesSize(String[] lines) {
    long total = 0L;
    for (String line : lines) {
      if (line != null) {
        total += line.length() * 2L;
      }
    }
    total += lines.length * 8L;
    return total;
  }

  private static void removeLineCacheEntry(String key) {
    CachedFileLines removed = FILE_LINES_CACHE.remove(key);
    if (removed != null) {
      FILE_LINES_CACHE_SIZE -= removed.size;
      if (FILE_LINES_CACHE_SIZE < 0L) {
        FILE_LINES_CACHE_SIZE = 0L;
      }
    }
  }

  private static void evictLeastRecentlyUsedLineEntry() {
    Iterator<Map.Entry<String, CachedFileLines>> it = FILE_LINES_CACHE.entrySet().iterator();
    if (it.hasNext()) {
      Map.Entry<String, CachedFileLines> eldest = it.next();
      FILE_LINES_CACHE_SIZE -= eldest.getValue().size;
      it.remove();
      if (FILE_LINES_CACHE_SIZE < 0L) {
        FILE_LINES_CACHE_SIZE = 0L;
      }
    }
  }

  static ZPEType getIndex(ZPEType value, ZPEType index) throws UnacceptableTypeException {
    if (value instanceof ZPEList) {
      if (index instanceof JBPair) {
        JBPair range = (JBPair) index;
        return ((ZPEList) value).getRange(HelperFunctions.stringToInteger(range.getName().toString()),
            HelperFunctions.stringToInteger(range.getValue().toString()));
      }
      return ((ZPEList) value).get((ZPENumber) index);
    }
    if (value instanceof ZPEMap) {
      return ((ZPEMap) value).get(index);
    }
    if (value instanceof ZPEString) {
      return new ZPEString(((ZPEString) value).charAt((ZPENumber) index));
    }
    if (value instanceof ZPETuple) {
      return (ZPEType) ((ZPETuple) value).getIndex((ZPENumber) index);
    }
    throw new UnacceptableTypeException("Cannot get index of value from the given value (index access).");
  }

  static ZPEType setIndex(ZPEType current, ZPEType index, ZPEType value) {
    if (current instanceof ZPEList) {
      ZPEList list = (ZPEList) current;
      list.set((ZPENumber) index, value);
      return list;
    }
    if (current instanceof ZPEOrderedAssociativeArray) {
      ZPEOrderedAssociativeArray assoc = (ZPEOrderedAssociativeArray) current;
      assoc.put(index, value);
      return assoc;
    }
    if (current instanceof ZPEMap) {
      ZPEMap assoc = (ZPEMap) current;
      assoc.put(index, value);
      return assoc;
    }
    if (current instanceof ZPEString) {
      String s = current.toString();
      int ch_index = ((ZPENumber) index).intValue();
      String output = s.substring(0, ch_index) + value.toString().charAt(0) + s.substring(ch_index + 1);
      ((ZPEString) current).set(output);
      return current;
    }
    if (current instanceof ZPETuple) {
      ((ZPETuple) current).setValue(value, (ZPENumber) index);
    }
    return null;
  }

  static boolean isAssignedValueOfType(byte type, byte value) {
    if (type == STRING_TYPE && value == STRING) {
      return true;
    }
    if (type == NUMBER_TYPE && (value == INT || value == DOUBLE)) {
      return true;
    }
    if (type == BOOLEAN_TYPE && value == BOOL) {
      return true;
    }
    if (type == LIST_TYPE && value == LIST) {
      return true;
    }
    if (type == LIST_TYPE && value == ASSOCIATION) {
      return true;
    }
    if (type == FUNCTION_TYPE && value == FUNCTION) {
      return true;
    }
    return type == OBJECT_TYPE;
  }

  // truncates the argument list to the first len arguments
  private static ZPEType[] sortArguments(ZPEType[] args, int len) {
    ZPEType[] duplicate = new ZPEType[len];
    System.arraycopy(args, 0, duplicate, 0, len);
    return duplicate;
  }

  static ZPEType constructTraverse(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (func.mustReturn) {
      return func.currentReturnValue;
    }
    switch (node.type) {
      case BLOCK:
        handleBlock(node, runtime);
        return null;
      case LABEL:
        return null;
      case MODULE:
        return new ZPEModule(runtime, node.id, (IAST) node.value);
      case IDENTIFIER:
        runtime.evaluateFunction(node);
        return null;
      case FUNCTION:
      case STATIC:
        defineFunction(node, func, runtime);
        return null;
      case UNSET:
        return new ZPEBoolean(runtime.unset(node));
      case ASSIGN:
        func.assignVariable(node, false);
        return null;
      case IF:
        handleIf(node, func, runtime);
        return null;
      case WHEN:
        handleWhen(node, func, runtime);
        return null;
      case WHILE:
        handleWhile(node, func, runtime);
        return null;
      case UNTIL:
        handleUntil(node, func, runtime);
        return null;
      case FOR:
        handleFor(node, func, runtime);
        return null;
      case FOR_TO:
        handleForTo(node, func, runtime);
        return null;
      case POST_INCREMENT:
      case PRE_INCREMENT:
        applyUnitIncrement(func, node.id, 1.0);
        return null;
      case POST_DECREMENT:
      case PRE_DECREMENT:
        applyUnitIncrement(func, node.id, -1.0);
        return null;
      case INCREMENT:
        applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.ADD);
        return null;
      case DECREMENT:
        applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.SUBTRACT);
        return null;
      case DO:
        handleDo(node, func, runtime);
        return null;
      case EACH:
        handleEach(node, func, runtime);
        return null;
      case STRUCTURE:
        handleStructure(node, func, runtime);
        return null;
      case ARROW_OPERATOR:
        runtime.accessorEvaluate(node);
        return null;
      case DOT:
        handleDot(node, func, runtime);
        return null;
      case LAMBDA_CALL:
        handleLambdaCall(node, func, runtime);
        return null;
      case TRY:
        handleTry(node, func);
        return null;
      case IMPORT:
        return new ZPEBoolean(runtime.importLib(node.id, node.value != null ? node.value.toString() : null));
      case BREAK:
        func.breakBubbles = 1;
        return null;
      case NEGATION:
        handleNegation(node, runtime);
        return null;
      case DECONSTRUCTING_ASSIGNMENT:
        handleDeconstructingAssignment(node, func, runtime);
        return null;
      case ASSERT:
        handleAssert(node, runtime);
        return null;
      case MULTI_ASSIGN:
        applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.MULTIPLY);
        return null;
      case DIVIDE_ASSIGN:
        applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.DIVIDE);
        return null;
      case POWER_ASSIGN:
        applyNumericTraverseAssignment(node, func, runtime, NumericTraverseOp.POWER);
        return null;
      case LET:
        func.assignVariable(node, true);
        return null;
      case RECORD:
        handleRecord(node, func);
        return null;
      case SCOPE_RESOLUTION:
        return handleScopeResolution(node, func, runtime);
      case GLOBAL:
        handleGlobal(node, func, runtime);
        return null;
      default:
        return ZPEBoolean.FALSE();
    }
  }

  private static void handleDeconstructingAssignment(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType value = runtime.evaluateExpression((IAST) node.value, func);
    if (!(value instanceof Iterable)) {
      throw new ZPERuntimeException("Not type iterable");
    }
    int tupleSize = 0;
    for (IAST cur = node.left; cur != null; cur = cur.next) {
      tupleSize++;
    }
    ArrayList<ZPEType> items = new ArrayList<>();
    for (ZPEType o : (Iterable<ZPEType>) (Iterable) value) {
      items.add(o);
    }
    if (items.size() < tupleSize) {
      throw new ZPERuntimeException("Not enough elements in deconstructor assignment");
    }
    int i = 0;
    for (IAST cur = node.left; cur != null; cur = cur.next) {
      ZPEType o = items.get(i++);
      if (value instanceof ZPEMap) {
        ZPEMap tmp = new ZPEMap();
        tmp.put(o, ((ZPEMap) value).get(o));
        func.setProperty(cur.id, tmp);
      } else {
        func.setProperty(cur.id, o);
      }
    }
  }

  private static void handleGlobal(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) {
    ZPEVariable variable = func.variableMap.get(node.id);
    if (variable != null) {
      runtime.globalFunction.variableMap.put(node.id, variable);
    } else {
      ZPECore.printError(node.id + " not previously defined");
    }
  }

  private static ZPEType handleScopeResolution(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    AbstractStructure s = func.getAbstractStructure(node.id);
    if (s.hasStaticFunction(node.left.id)) {
      ZPEFunction f = s.getStaticFunction(node.left.id);
      // the body sees the program's globals, structures and functions
      f.parent = runtime.globalFunction;
      ZPEType[] parameters = runtime.generateArguments((IAST) node.left.value);
      return runtime.runFunction(f, parameters);
    }
    throw new ZPERuntimeException("No static function " + node.id + "::" + node.left.id + " defined ");
  }

  private static void handleStructure(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) {
    String inherits = node.middle != null ? node.middle.id : "";
    AbstractStructure s = new AbstractStructure(runtime, node.id, (IAST) node.value, node.scope, inherits);
    s.access = node.scope;
    func.abstractStructureMap.put(node.id, s);
  }

  private static void handleRecord(IAST node, ZPEFunction func) {
    AbstractRecord s = new AbstractRecord(node.id, (IAST) node.value, node.scope);
    func.abstractRecordMap.put(node.id, s);
  }

  private static void applyUnitIncrement(ZPEFunction func, String id, double delta) {
    ZPENumber value = (ZPENumber) func.getVariable(id);
    if (delta >= 0) {
      value.increment(delta);
    } else {
      value.decrement(-delta);
    }
    func.setProperty(id, value);
  }

  private static void applyNumericTraverseAssignment(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime, NumericTraverseOp op) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    String id = node.id;
    ZPEType current = func.getVariable(id);
    if (!(current instanceof ZPENumber)) {
      throw new ZPERuntimeException("Cannot apply numeric assignment to non-numeric value");
    }
    ZPENumber left = (ZPENumber) current;
    ZPENumber right = extractNumericRhs(node, func, runtime);
    switch (op) {
      case ADD:
        left.increment(right);
        func.setProperty(id, left);
        return;
      case SUBTRACT:
        left.decrement(right);
        func.setProperty(id, left);
        return;
      case MULTIPLY:
        func.setProperty(id, new ZPENumber(left.doubleValue() * right.doubleValue()));
        return;
      case DIVIDE:
        func.setProperty(id, new ZPENumber(left.doubleValue() / right.doubleValue()));
        return;
      case POWER:
        func.setProperty(id, new ZPENumber(Math.pow(left.doubleValue(), right.doubleValue())));
        break;
      default:
        break;
    }
  }

  private static ZPENumber extractNumericRhs(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST val = (IAST) node.value;
    if (val.type != INT && val.type != DOUBLE) {
      ZPEType evaluated = runtime.evaluateExpression(val, func);
      if (!(evaluated instanceof ZPENumber)) {
        throw new IncorrectDataTypeException("ZPENumber", "numeric assignment");
      }
      return (ZPENumber) evaluated;
    }
    return new ZPENumber((Number) val.value);
  }

  private static void handleDot(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST thisCall = (IAST) node.value;
    if (node.left.type == VAR) {
      node.left.type = VAR_BY_REF;
    }
    ZPEType v = runtime.evaluateExpression(node.left, func);
    if (v instanceof ZPERecord && thisCall.type != IDENTIFIER) {
      ZPERecord record = (ZPERecord) v;
      IAST valObj = (IAST) thisCall.value;
      ZPEType val = runtime.evaluateExpression((IAST) valObj.value, func);
      record.setField(thisCall.middle.id, val);
      return;
    }
    if (v instanceof ZPEMemberType) {
      ZPEMemberType value = (ZPEMemberType) v;
      ZPEType[] arguments = runtime.generateArguments((IAST) thisCall.value);
      value.runNative(thisCall, arguments);
    }
  }

  private static void defineFunction(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
    ZPEFunction f = new ZPEFunction(runtime, node.id, node, false);
    f.parent = func;
    for (IAST current_node = (IAST) node.value; current_node != null; current_node = current_node.next) {
      String id = current_node.id;
      if (current_node.type == INFINITE_PARAMETERS) {
        f.acceptInfiniteParams = true;
        f.addParameter(id);
      } else if (current_node.type == TYPED_PARAMETER) {
        f.addParameter(current_node.left.id, current_node.middle.type);
      } else if (current_node.type == ASSIGN) {
        f.addParameter(current_node.middle.id);
        f.setParameter(current_node.middle.id, runtime.evaluateExpression((IAST) current_node.value, func));
      } else {
        f.addParameter(id);
      }
    }
    if (node.returnTypes != null) {
      f.returnTypes = node.returnTypes;
    }
    if (node.scope == GLOBAL) {
      func.ownerRuntime.globalFunction.putFunction(node.id, f);
    } else {
      func.putFunction(node.id, f);
    }
  }

  private static void handleTry(IAST node, ZPEFunction func) throws ExitHalt, BreakPointHalt, InternalException, ZPEException {
    IAST goodPath = node.left;
    IAST badPath = node.middle;
    String id = node.value != null ? node.value.toString() : "";
    ZPEType tempValue = null;
    boolean resetAfter = false;
    // remember an existing variable that shares the name of the exception variable
    if (!ZPEHelperFunctions.isUndefined(func.getVariable(id))) {
      tempValue = func.getVariable(id);
      resetAfter = true;
    }
    try {
      if (goodPath != null) {
        func.traverse(goodPath);
      }
    } catch (ZPEException | ZPERuntimeException | IndexOutOfBoundsException e) {
      func.setProperty(id, new ExceptionObject(func.ownerRuntime, func, e.getMessage()));
      if (badPath != null) {
        func.traverse(badPath);
      }
      if (resetAfter) {
        func.setProperty(id, tempValue);
      } else {
        func.removeProperty(id);
      }
    }
  }

  private static void handleBlock(IAST node, ZPERuntimeEnvironment runtime) throws ExitHalt, BreakPointHalt, InternalException {
    ZPEBlockScope block = new ZPEBlockScope((IAST) node.value, runtime);
    block.run();
  }

  private static void handleIf(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions((IAST) node.value))) {
      if (node.left != null) {
        func.traverse(node.left);
      }
      return;
    }
    for (IAST cur = node.middle; cur != null; cur = cur.next) {
      // anything other than an else-if branch is the else branch
      if (cur.type != ELSEIF) {
        func.traverse(cur.left);
        return;
      }
      if (ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions((IAST) cur.value)) && cur.left != null) {
        func.traverse(cur.left);
        return;
      }
    }
  }

  private static void handleWhen(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    String c = HelperFunctions.removeExcessDecimalPoints(runtime.substitute(node.id).toString());
    IAST branch = null;
    for (IAST current = (IAST) node.value; current != null; current = current.next) {
      if (current.value instanceof IAST ? runtime.LAME.evaluateEquality(runtime.evaluateNode((IAST) current.value), (ZPEType) runtime.substitute(node.id)) : current.value.equals(c)) {
        branch = current.left;
        break;
      }
    }
    if (branch != null) {
      func.traverse(branch);
    } else if (node.middle != null) {
      func.traverse(node.middle);
    }
  }

  private static void handleWhile(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST condition = (IAST) node.value;
    while (!func.mustReturn && !func.mustBreak()
        && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
      if (node.left != null) {
        func.traverse(node.left);
      }
    }
  }

  private static void handleDo(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST condition = (IAST) node.value;
    do {
      if (node.left != null) {
        func.traverse(node.left);
      }
    } while (!func.mustReturn && !func.mustBreak()
        && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition)));
  }

  private static void handleUntil(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST condition = (IAST) node.value;
    while (!func.mustReturn && !func.mustBreak()
        && !ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condition))) {
      if (node.left != null) {
        func.traverse(node.left);
      }
    }
  }

  private static void handleForTo(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    String id = extractVariableId(node.middle.left);
    boolean variableAlreadyDefined = func.variableMap.containsKey(id);
    if (node.middle.left.type == ASSIGN) {
      func.traverse(node.middle.left);
    } else {
      func.setProperty(id, runtime.evaluateExpression(node.middle.left, func));
    }
    ZPEVariable loopVar = func.getRawVariable(id);
    long currentValue = HelperFunctions.stringToLong(runtime.evaluateNode(node.middle.left).toString());
    long maxValue = node.value instanceof IAST
        ? HelperFunctions.stringToLong(runtime.evaluateExpression((IAST) ((IAST) node.value).value, func).toString())
        : HelperFunctions.stringToLong(node.value.toString());
    ((ZPENumber) loopVar.getValue()).setValue(currentValue);
    boolean ascending = currentValue < maxValue;
    while ((ascending ? currentValue < maxValue : currentValue > maxValue) && !func.mustReturn) {
      if (node.left.next != null) {
        func.traverse(node.left.next);
      }
      if (func.mustBreak()) {
        break;
      }
      currentValue += ascending ? 1L : -1L;
      ((ZPENumber) loopVar.getValue()).setValue(currentValue);
    }
    if (!variableAlreadyDefined) {
      func.variableMap.remove(id);
    }
  }

  private static void handleFor(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    String id = node.middle.left.id;
    if (node.middle.left.type == ASSIGN && node.middle.left.middle != null) {
      id = node.middle.left.middle.id;
    }
    boolean deleteAfter = !func.variableMap.containsKey(id);
    if (node.middle.left.type == ASSIGN) {
      func.traverse(node.middle.left);
    } else {
      func.setProperty(id, runtime.evaluateExpression(node.middle.left, func));
    }
    boolean singleNumberIncrement = false;
    boolean assessBefore = false;
    ZPENumber inc = new ZPENumber(0);
    IAST mid = (IAST) node.middle.value;
    IAST midNode = (IAST) mid.value;
    if (midNode.type != INT && midNode.type != DOUBLE) {
      if (mid.type == PRE_DECREMENT || mid.type == PRE_INCREMENT) {
        assessBefore = true;
      }
    } else {
      singleNumberIncrement = true;
      inc = (ZPENumber) runtime.evaluateExpression((IAST) node.middle.value, func);
    }
    IAST condexp = (IAST) node.value;
    while (!func.mustReturn && ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condexp))) {
      if (assessBefore) {
        func.traverse(midNode);
        if (!ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condexp))) {
          break;
        }
      }
      if (node.left.next != null) {
        func.traverse(node.left.next);
      }
      if (func.mustBreak()) {
        break;
      }
      if (singleNumberIncrement) {
        ZPENumber value = (ZPENumber) func.getVariable(id);
        value.increment(inc.currentValue());
        func.setProperty(id, value);
        continue;
      }
      if (!assessBefore) {
        func.traverse(midNode);
      }
    }
    if (deleteAfter) {
      func.variableMap.remove(id);
    }
  }

  private static void handleEach(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST assign = node.left;
    String id2 = null;
    String id1;
    if (assign.middle.type == ASSOCIATION) {
      id1 = assign.middle.left.value.toString();
      id2 = assign.middle.middle.value.toString();
    } else {
      id1 = assign.middle.value.toString();
    }
    ZPEType stop = null;
    String stopid = null;
    if (node.value instanceof IAST) {
      IAST nvalue = (IAST) node.value;
      stopid = nvalue.id;
      stop = runtime.evaluateExpression((IAST) nvalue.value, func);
    }
    ZPEType val = runtime.evaluateNode(assign.left);
    if (!(val instanceof Iterable)) {
      return;
    }
    for (ZPEType value : (Iterable<ZPEType>) (Iterable) val) {
      if (func.mustBreak()) {
        break;
      }
      if (id2 != null) {
        func.setProperty(id1, value);
        if (val instanceof ZPEMap) {
          func.setProperty(id2, ((ZPEMap) val).get(value));
        } else if (val instanceof ZPEObject) {
          func.setProperty(id2, ((ZPEObject) val).properties.get(value.toString()).value);
        }
      } else if (id1 != null) {
        if (val instanceof ZPEMap) {
          func.setProperty(id1, ((ZPEMap) val).get(value));
        } else if (val instanceof ZPEObject) {
          func.setProperty(id1, ((ZPEObject) val).properties.get(value.toString()).value);
        } else {
          func.setProperty(id1, value);
        }
      }
      if (stop != null && stopid != null) {
        ZPEType v = func.getVariable(stopid);
        if (stop.equals(v)) {
          break;
        }
      }
      if (node.middle != null) {
        func.traverse(node.middle);
      }
    }
    func.removeProperty(id1);
    if (id2 != null) {
      func.removeProperty(id2);
    }
  }

  private static void handleLambdaCall(IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType v = func.getVariable(node.left.id);
    if (v instanceof FunctionReference) {
      ((FunctionReference) v).execute((IAST) node.value);
      return;
    }
    if (v instanceof ZPEArrowExpression) {
      runtime.evaluateLambdaCall(node, func);
      return;
    }
    if (!(v instanceof ZPEFunction)) {
      throw new ZPERuntimeException("Variable not of type FUNCTION in LAMBDA_CALL");
    }
    ZPEFunction f = (ZPEFunction) v;
    ZPEType[] parameters = runtime.generateArguments((IAST) node.value);
    runtime.runFunction(f, parameters);
  }

  private static void handleNegation(IAST node, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST operand = ((IAST) node.value).type == ARGUMENTS ? ((IAST) node.value).next : (IAST) node.value;
    ZPEType value = runtime.getCurrentFunction().getVariable(operand.id);
    if (value instanceof ZPENumber) {
      ((ZPENumber) value).negate();
    } else if (value instanceof ZPEBoolean) {
      ((ZPEBoolean) value).invert();
    }
  }

  private static void handleAssert(IAST node, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType v1 = runtime.LAME.evaluateExpressions((IAST) node.value);
    boolean out = runtime.LAME.evaluateEquality(v1, ZPEBoolean.TRUE());
    if (!out) {
      throw new AssertionHalt(node.left.value.toString(), node.middle.value.toString());
    }
  }

  private static String extractVariableId(IAST node) {
    if (node.type == ASSIGN && node.middle != null) {
      return node.middle.id;
    }
    return node.id;
  }

  public void setTraverseAction(Runnable traverseAction) {
    this.traverseAction = traverseAction;
  }

  public PrintStream getOut() {
    return out;
  }

  /**
   * Sets the output stream for the interpreter. This makes it possible to use any print stream.
   *
   * @param out the PrintStream the interpreter should print to
   */
  public void setOut(PrintStream out) {
    this.out = out;
  }

  /**
   * Gets the security level of this YASS runtime.
   *
   * @return int the security level
   */
  public int getPermissionLevel() {
    return permission_level;
  }

  /**
   * Sets the permission for the YASS runtime.
   *
   * @param permission_level the permission level (1 = lowest permission, 5 = highest).
   */
  void setPermissionLevel(int permission_level) {
    this.permission_level = permission_level;
  }

  private void addInternalObject(String id, Class<? extends ZPEStructure> c) {
    if (!ZPEInstance.DISABLED_OBJECTS.contains(id)) {
      ZPEInstance.BUILT_IN_STRUCTURES.put(id, c);
    }
  }

  /**
   * Run start up code to ensure the needed libraries are ready to work.
   */
  void runStartup() throws ZPERuntimeException {
    try {
      if (ZPEInstance.BUILT_IN_COMMANDS == null) {
        ZPEInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
      }

      if (ZPEInstance.BUILT_IN_STRUCTURES == null) {
        ZPEInstance.BUILT_IN_STRUCTURES = new HashMap<>();

        addInternalObject("Calculator", CalculatorObject.class);
        addInternalObject("ChatGPT", ChatGPTObject.class);
        addInternalObject("Colour", ColourObject.class);
        addInternalObject("Converter", ConverterObject.class);
        addInternalObject("Date", DateObject.class);
        addInternalObject("Exception", ExceptionObject.class);
        addInternalObject("Image", ImageObject.class);
        addInternalObject("Pair", PairObject.class);
        addInternalObject("Parser", ParserObject.class);
        addInternalObject("Point", PointObject.class);
        addInternalObject("SequentialFile", SequentialFileObject.class);
        addInternalObject("SQLite", SQLite.class);
        addInternalObject("Socket", SocketObject.class);
        addInternalObject("ZENClient", ZENClientObject.class);
      }

      if (!ZPEHelperFunctions.isNativeImage()) {
        ZPEPluginManager.startBackgroundPluginLoad();
      }
      ZPEStartup.loadSettings();
    } catch (Exception e) {
      ZPECore.log(e.getMessage());
    }
  }

  /**
   * Read compiled application.
   *
   * @param file A file path that points to a compiled application.
   * @return the compiled executable, or null if it cannot be read
   */
  YASSCompiler.YASSCompiledExecutable readCompiledApplication(String file) {
    try {
      FileInputStream door = new FileInputStream(file);
      ObjectInputStream reader = new ObjectInputStream(door);
      reader.setObjectInputFilter(YASSCompiledProgram.CLASSES);

      return (YASSCompiler.YASSCompiledExecutable) reader.readObject();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Run an application for YASS through a compiled YASS file.
   *
   * @param file A file path that points to a compiled application.
   * @throws PasswordException Thrown if the password on a compiled YASS file if not specified or incorrect
   * @throws IOException Thrown if the target file cannot be found
   * @throws ZPERuntimeException Thrown if the file specified is not a YEX file or the YEX file is not describing a YASS application
   */
  ZPEType runApplication(String file, ZPEString[] parameters) throws PasswordException, IOException, ZPERuntimeException, BreakPointHalt, ExitHalt {
    return runApplication(file, parameters, null);
  }

  /**
   * Run an application for YASS through a compiled YASS file.
   *
   * @param file A file path that points to a compiled application.
   * @param passcode The password to read a compiled YEX file.
   * @throws PasswordException Thrown if the password on a compiled YASS file if not specified or incorrect
   * @throws IOException Thrown if the target file cannot be found
   * @throws ZPERuntimeException Thrown if the file specified is not a YEX file or the YEX file is not describing a YASS application
   */
  ZPEType runApplication(String file, ZPEString[] parameters, String passcode) throws PasswordException, IOException, ZPERuntimeException, BreakPointHalt, ExitHalt {
    if (!new File(file).exists()) {
      throw new IOException("Application file not found");
    }

    try {
      openCompiledFile(file, passcode);
    } catch (PasswordException e) {
      throw new PasswordException();
    } catch (Exception e) {
      throw new NonExecutableFileException();
    }
    return runApplication(parameters);
  }

  /**
   * Run an application that has already been loaded.
   *
   * @param parameters The string array of parameters to pass to the application.
   * @throws ZPERuntimeException Thrown if there is no entry point or the application fails
   */
  ZPEType runApplication(ZPEString[] parameters) throws ZPERuntimeException, BreakPointHalt, ExitHalt {

    if (ZPEInstance.EXPERIMENTAL) {
      ZPECore.print("Running in *experimental mode*");
      ZPECore.print();
    }

    ZPEFunction f = getMainFunction();
    if (f == null) {
      throw new NoEntryPointException();
    }
    f.setParent(globalFunction);

    ZPEList zl = new ZPEList();
    zl.addAll(Arrays.asList(parameters));
    addStaticVariables();
    f.addParameter("$args");
    f.setParameter("$args", zl);
    return f.run();
  }

  /**
   * Opens and verifies a compiled YEX file.
   *
   * @param file the path to the file.
   * @param passcode if applicable, the password for a compiled YEX file
   * @throws Exception will contain an error message and throw the appropriate exception
   */
  void openCompiledFile(String file, String passcode) throws Exception {
    FileInputStream door = new FileInputStream(file);
    ObjectInputStream reader = new ObjectInputStream(door);
    reader.setObjectInputFilter(YASSCompiledProgram.CLASSES);

    try {

      YASSCompiler.YASSCompiledExecutable executable = (YASSCompiler.YASSCompiledExecutable) reader.readObject();

      YASSCompiledProgram program;
      if (executable.passcode != null && !executable.passcode.isEmpty()) {
        if (passcode == null) {
          reader.close();
          throw new PasswordException();
        }
        if (!BCrypt.checkpw(passcode, executable.passcode)) {
          reader.close();
          throw new PasswordException();
        }
        String paddedKey = passcode;

        if (paddedKey.length() > 16) {
          paddedKey = HelperFunctions.padString(paddedKey, 32);
        } else {
          paddedKey = HelperFunctions.padString(paddedKey, 16);
        }

        //write out any files
        if (executable.files != null) {
          for (Map.Entry<String, byte[]> e : executable.files.entrySet()) {
            FileHelperFunctions.writeByteFile(e.getKey(), e.getValue());
          }
        }
        program = (YASSCompiledProgram) HelperFunctions.readEncryptedObject((byte[]) executable.program, paddedKey);
      } else {
        program = (YASSCompiledProgram) executable.program;
      }

      if (executable.prevent_auto_includes) {
        ZPEInstance.AUTO_PREPEND = null;
      }

      //load the code
      loadProgram(program);

      reader.close();

      if (executable.experimental && !ZPEInstance.EXPERIMENTAL) {
        ZPECore.printError("This compiled script requires experimental flag to be enabled.");
      }
    } catch (ClassNotFoundException cnf) {
      reader.close();
      throw new Exception("There was a problem reading the file `" + file + "`. It might not be compiled with a valid/newer version of ZPE.");
    }
  }

  /**
   * Loads in a programs functions, structures, global variables and modules.
   *
   * @param program a compiled YASS program instance
   * @throws ZPEException Thrown where there is an issue with the YASS core
   * @throws ExitHalt Thrown if the `exit` function is reached by the AST/compiled program
   * @throws BreakPointHalt Thrown if the `end` function is reached by the AST/compiled program
   */
  void loadProgram(YASSCompiledProgram program) throws ExitHalt, BreakPointHalt, ZPEException {
    //read functions
    if (program.functions != null) {
      for (JBPair m : program.functions) {
        ZPEFunction f = astToFunction(((IAST) m.getValue()).next);
        f.scope = ((IAST) m.getValue()).scope;
        addFunction(m.getName().toString(), f);
      }
    }

    if (program.record_structures != null) {
      for (JBPair m : program.record_structures) {
        globalFunction.abstractRecordMap.put(m.getName().toString(), (AbstractRecord) m.getValue());
      }
    }

    if (program.structures != null) {
      for (JBPair m : program.structures) {
        globalFunction.abstractStructureMap.put(m.getName().toString(), (AbstractStructure) m.getValue());
      }
    }

    //read global variables
    if (program.variables != null) {
      for (JBPair m : program.variables) {
        addGlobalVariable(m.getName().toString(), (ZPEType) m.getValue(), -1, MIXED_TYPE);
      }
    }

    if (program.modules != null) {
      for (JBPair m : program.modules) {
        modules.put(m.getName().toString(), new ZPEModule(this, m.getName().toString(), (IAST) m.getValue()));
      }
    }
  }

  /*
   * Traverse the top level of the program to register its definitions
   */
  void globalTraverse(IAST start) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    for (IAST current_node = start; current_node != null; current_node = current_node.next) {
      if (current_node.type == FUNCTION) {
        addFunction(current_node.id, astToFunction(current_node));
      } else if (current_node.type == ASSIGN || current_node.type == LET) {
        ZPEType value = evaluateExpression((IAST) current_node.value, globalFunction);
        byte current_data_type = 118;
        if (current_node.left != null && current_node.left.type == AS) {
          current_data_type = (Byte) current_node.left.value;
        }
        addGlobalVariable(current_node.middle.id, value, current_node.scope, current_data_type);
      } else if (current_node.type == STRUCTURE) {
        String inherits = "";
        if (current_node.middle != null) {
          inherits = current_node.middle.id;
        }
        AbstractStructure structure = new AbstractStructure(this, current_node.id, current_node.left, current_node.scope, inherits);
        structure.code = (IAST) current_node.value;
        structure.access = current_node.scope;
        globalFunction.abstractStructureMap.put(current_node.id, structure);
      } else if (current_node.type == RECORD) {
        AbstractRecord structure = new AbstractRecord(current_node.id, current_node.left, current_node.scope);
        structure.code = (IAST) current_node.value;
        structure.access = current_node.scope;
        globalFunction.abstractRecordMap.put(current_node.id, structure);
      } else if (current_node.type == MODULE) {
        modules.put(current_node.id, new ZPEModule(this, current_node.id, (IAST) current_node.value));
      }
    }
  }

  /**
   * Code generation.
   * @param code The code to convert
   * @param className The name of the class created in the generated code
   * @param transpiler The transpiler that formats the code for the target language
   * @return A program in the target language
   * @throws ZPEException Thrown if there is an issue processing the AST
   */
  String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException, InternalException {
    if (transpiler == null) {
      throw new TranspilerNotFoundException("Transpiler missing.");
    }
    globalFunction.functionMap.clear();
    initiateProgram(code);
    try {
      globalTraverse(globalFunction.code);
    } catch (BreakPointHalt | ExitHalt e) {
      // halts are ignored, only the definitions are needed here
    }
    return transpiler.transpile(globalFunction.code, className);
  }

  /* This puts the instance into debugger mode.
   * @param code the code to debug
   * @param params The command line arguments for the script
   */
  ZPEType debug(String code, ZPEType[] params, boolean useZPEEvents, int debugPort) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
    try {
      debugger = new ZPEDebugger(this, "localhost", debugPort);
      return interpret(code, params);
    } catch (ZPEException | IOException e) {
      if (debugger == null) {
        System.err.println("Could not connect to the debugger on port " + debugPort + ": " + e.getMessage());
        return ZPEBoolean.FALSE();
      }
      debugger.sendDebugEvent("failure", "message : \"" + e.getMessage() + "\"");
      return ZPEBoolean.FALSE();
    }
  }

  /**
   * This runs or caches a specified file and runs it.
   *
   * @param filepath the path to the file
   * @param params a list of parameters to pass to the script file
   * @return ZPEType the result from the file
   * @throws ExitHalt the <code>exit</code> command has been run
   * @throws BreakPointHalt a break has been the reached by the interpreter
   * @throws IOException the file cannot be found
   * @throws CompileException thrown if issue with the compiler
   */
  ZPEType runOrCacheFile(String filepath, ZPEString[] params) throws ExitHalt, BreakPointHalt, IOException, CompileException {
    if (Objects.requireNonNull(ZPEPerformanceEnhancedCache.getCache()).contains(filepath)) {
      IAST code = ZPEPerformanceEnhancedCache.getCache().get(filepath);
      return runCode(code, params);
    }
    String code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
    YASSCompiler c = new YASSCompiler();
    IAST res = c.compile(code);
    ZPEPerformanceEnhancedCache.getCache().add(filepath, res);
    return runCode(res, params);
  }

  /**
   * Interprets a <code>String</code>.
   *
   * @param code The string of code to run.
   * @throws CompileException This is thrown if the execution fails for any reason (compile or parse)
   * @throws ZPERuntimeException Thrown if there is a runtime error with the script.
   */
  ZPEType interpret(String code) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
    ZPEType[] parameters = new ZPEType[0];
    return interpret(code, parameters, false);
  }

  /**
   * Interprets a <code>String</code>.
   *
   * @param code The string of code to run.
   * @param parameters The list of command line parameters to pass to the script.
   * @throws CompileException This is thrown if the execution fails for any reason (compile or parse)
   * @throws ZPERuntimeException Thrown if there is a runtime error with the script.
   */
  ZPEType interpret(String code, ZPEType[] parameters) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
    return interpret(code, parameters, false);
  }

  /**
   * Interprets a <code>String</code>.
   *
   * @param code The string of code to run.
   * @param parameters The list of command line parameters to pass to the script.
   * @param caseInsensitive Compile in case insensitivity
   * @throws CompileException This is thrown if the execution fails for any reason (compile or parse)
   * @throws ZPERuntimeException Thrown if there is a runtime error with the script.
   */
  ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
    ZPEInstance.CASE_INSENSITIVE = caseInsensitive;
    initiateProgram(code);
    globalFunction.run();
    ZPEFunction mainFunction = getMainFunction();

    if (mainFunction != null) {
      ZPEList params = new ZPEList();
      mainFunction.setParent(globalFunction);
      params.addAll(Arrays.asList(parameters));
      mainFunction.addParameter("$args");
      mainFunction.setParameter("$args", params);
      return mainFunction.run();
    }
    return null;
  }

  ZPEPredefinedFunction getInternalMethod(String name) {
    return YASSPredefinedFunctions.instantiatedCommands.get(name);
  }

  /**
   * Returns a string representation of the ZPE runtime environment. More specifically, it returns its hash code.
   * @return the hash code
   */
  @Override
  public String toString() {
    return "" + this.hashCode();
  }

  /**
   * This parses a string to bytes without compilation.
   */
  byte[] parseToBytes(String code) {
    ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, byteCodes);
    ArrayList<Byte> out = new ArrayList<>();
    parser.getNextSymbol();
    int pos = 0;
    while (parser.getCurrentSymbol() != -2) {
      out.add(parser.getCurrentSymbol());
      parser.getNextSymbol();
    }
    byte[] arr = new byte[out.size()];
    for (Byte b : out) {
      arr[pos++] = b;
    }
    return arr;
  }

  /**
   * Used by predefined methods to run another function if necessary.
   */
  ZPEType runInternalFunction(String name, IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
    if (name.equals("return") || name.equals("is_set") || name.equals("unset") || name.equals("!")) {
      throw new ZPERuntimeException("Internal function " + name + " cannot be accessed.");
    }
    return evaluateFunction(name, parameters);
  }

  /**
   * This runs a particular AST with named parameters.
   *
   * @param code A program to run
   * @param params parameters to pass to the entry point
   * @throws ZPERuntimeException Errors that arise from the program running
   */
  ZPEType runCode(IAST code, HashMap<String, ZPEType> params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    runStartup();
    globalFunction.variableMap.clear();
    globalFunction.functionMap.clear();
    addStaticVariables();

    globalFunction.code = code;

    // the parameters are globals, so main and the top level see them
    if (params != null) {
      for (Map.Entry<String, ZPEType> e : params.entrySet()) {
        globalFunction.setParameter(e.getKey(), e.getValue());
      }
    }
    // the top level runs once, defining the functions and running its statements, as interpret does
    ZPEType result = globalFunction.run();

    //check for main
    ZPEFunction main = getMainFunction();
    if (main == null) {
      return result;
    }
    main.setParent(globalFunction);
    return main.run();
  }

  /**
   * This runs a particular AST.
   *
   * @param code A program to run
   * @param params parameters to pass to the entry point
   * @throws ZPERuntimeException Errors that arise from the program running
   */
  ZPEType runCode(IAST code, ZPEType[] params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {

    globalFunction.code = code;
    ZPEType z = globalFunction.run();
    addStaticVariables();

    ZPEFunction f = getMainFunction();

    if (f != null) {
      ZPEList parameters = new ZPEList();
      parameters.addAll(Arrays.asList(params));
      f.addParameter("$args");
      f.setParameter("$args", parameters);

      return f.run();
    }
    return z;
  }

  /**
   * Initiates a program ready for running.
   * @param code the script in string format
   * @throws CompileException the program cannot compile
   * @throws ZPERuntimeException the program cannot be read properly
   */
  private void initiateProgram(String code) throws CompileException, ZPERuntimeException {
    if (code.isEmpty()) {
      return;
    }
    if (!retainVariableState) {
      globalFunction.functionMap.clear();
      globalFunction.variableMap.clear();
    }
    if (globalVariables != null) {
      for (Map.Entry<String, ZPEType> e : globalVariables.entrySet()) {
        globalFunction.setProperty(e.getKey(), e.getValue());
      }
    }
    Date date = new Date();
    long startTime = Instant.now().toEpochMilli();
    ZPEInstance.StartTime = date;
    addStaticVariables();

    //generate abstract syntax tree
    YASSCompiler c = new YASSCompiler();
    if (globalVariables != null) {
      c.globalVars = globalVariables;
    }
    IAST rootNode = c.compile(code);

    if (ZPEInstance.AUTO_PREPEND != null) {
      IAST.getLast(ZPEInstance.AUTO_PREPEND).next = rootNode.next;
      rootNode.next = ZPEInstance.AUTO_PREPEND;
    }

    if (ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE) {
      ZPECore.print("Compile finished: " + (Instant.now().toEpochMilli() - startTime) + "ms");
    }

    if (rootNode.left != null && rootNode.left.value instanceof HashMap) {
      labels = (HashMap<String, IAST>) rootNode.left.value;
    }

    globalFunction.code = rootNode.next;
  }

  /**
   * Gets the main function.
   * @return ZPEFunction the found function.
   */
  private ZPEFunction getMainFunction() {
    if (globalFunction.functionMap.containsKey("main")) {
      return globalFunction.functionMap.get("main");
    }
    if (globalFunction.functionMap.containsKey("start")) {
      return globalFunction.functionMap.get("start");
    }
    for (Map.Entry<String, ZPEModule> e : modules.entrySet()) {
      ZPEModule m = e.getValue();
      if (ZPEModule.hasFunction(m, "main")) {
        return m.getFunction("main");
      }
    }
    return null;
  }

  ZPEType getGlobalVariable(String name) {
    return globalFunction.getVariable(name);
  }

  Map<String, ZPEVariable> getGlobalVariables() {
    return globalFunction.variableMap;
  }

  ZPEType evaluateNode(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    return evaluateExpression(node, getCurrentFunction());
  }

  /**
   * Gets a built in structure by name.
   * @param id the name of the structure
   * @return the ZPEObject requested
   */
  private ZPEObject getBuiltInStructure(String id) {
    ZPEFunction f = getCurrentFunction();
    if (ZPEInstance.BUILT_IN_STRUCTURES.containsKey(id)) {
      try {
        if (structureConstructors.containsKey(id)) {
          return structureConstructors.get(id).newInstance(this, f);
        }
        Class<?> cl = ZPEInstance.BUILT_IN_STRUCTURES.get(id);
        Constructor c = cl.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
        structureConstructors.put(id, c);
        return (ZPEObject) c.newInstance(this, f);
      } catch (NoSuchMethodException e) {
        ZPECore.log("Error in getBuiltInStructure " + e.getMessage() + " as it hasn't been set up correctly.");
        return null;
      } catch (Exception e) {
        ZPECore.log("Error in getBuiltInStructure " + e.getMessage());
        ZPECore.printWarning("Error in the object creation.");
        return null;
      }
    }
    ZPECore.printWarning("No such object \"" + id + "\" found.");
    return null;
  }

  /**
   * Checks whether the specified structure is a built in or imported structure and instantiates it.
   * @param id the name of the structure
   * @return ZPEObject the instantiated object, or null if none was found.
   */
  private ZPEObject checkForStructure(String id) throws InternalException {

    if (ZPEInstance.BUILT_IN_STRUCTURES.containsKey(id)) {
      return getBuiltInStructure(id);
    }
    if (ZPEPluginManager.IMPORTED_STRUCTURES.containsKey(id)) {
      try {
        if (structureConstructors.containsKey(id)) {
          return structureConstructors.get(id).newInstance(this, getCurrentFunction());
        }
        Class<?> cl = ZPEPluginManager.IMPORTED_STRUCTURES.get(id);
        Constructor c = cl.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
        structureConstructors.put(id, c);
        return (ZPEObject) c.newInstance(this, getCurrentFunction());
      } catch (Exception e) {
        ZPECore.log("Structure invalid. " + e.getMessage());
        ZPECore.printWarning("Structure invalid. Turn on errors to read more.", e.getMessage());
        return null;
      }
    }

    return null;
  }

  /**
   * isSet.
   *
   * @param node the node to check
   * @return the boolean
   */
  private boolean isSet(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    node = node.left;
    String var = node.id;
    if (node.type == INDEX_ACCESSOR) {
      Object v = getCurrentFunction().getVariable(node.left.id);
      Object index = evaluateExpression((IAST) node.value, getCurrentFunction());
      if (v instanceof ZPEList) {
        long i = HelperFunctions.stringToLong(index.toString());
        return i >= 0L && i < ((ZPEList) v).size();
      }
      if (v instanceof ZPEMap) {
        ZPEType k = evaluateExpression((IAST) node.value, getCurrentFunction());
        return ((ZPEMap) v).containsKey(k);
      }
      if (!(v instanceof ZPEString)) {
        return false;
      }
      long i = HelperFunctions.stringToLong(index.toString());
      if (v.toString().length() > i) {
        return true;
      }
    } else if (node.type == ARROW_OPERATOR) {
      ZPEObject o = (ZPEObject) evaluateNode(node.middle);
      return o.hasInnerValue((IAST) node.value, getCurrentFunction());
    }
    Object v = getCurrentFunction().getVariable(var);
    return v != null && !(v instanceof Undefined);
  }

  /**
   * This removes an entity from memory.
   *
   * @param node The node to use
   * @return the boolean
   */
  boolean unset(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    node = node.left;
    String var = node.id;
    ZPEFunction cur = getCurrentFunction();

    if (node.type == INDEX_ACCESSOR) {
      Object v = cur.getVariable(node.left.id);
      ZPEType index = evaluateExpression((IAST) node.value, cur);

      if (v instanceof ZPEList) {
        if (index instanceof ZPENumber) {
          ((ZPEList) v).removeAt((ZPENumber) index);
        }
      } else if (v instanceof ZPEMap) {
        ZPEType k = evaluateExpression((IAST) node.value, cur);
        ((ZPEMap) v).remove(k);
      } else {
        return false;
      }
    } else {
      getCurrentFunction().removeProperty(var);
    }
    return true;
  }

  /**
  This evaluates an expression represented by its parsed root AST node. If run through on a
  statement, it will perform assignments, unsets etc.
  @param node is an AST.
  @param function The function to use
  @return the output of the expression
  */
  ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper function) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    return evaluateExpression(node, function, false);
  }

  /**
   * Evaluate expression.
   * @param function The function to use
   * @param is_argument whether the expression is a call argument
   * @return the ZPEType
   */
  ZPEType evaluateExpression(IAST node, ZPEPropertyWrapper function, boolean is_argument) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (node == null) {
      return null;
    }

    ZPEFunction current_fn = getCurrentFunction();

    switch (node.type) {
      case TEMPLATE:
        return ZPEFunction.evaluateTemplate(current_fn, node);
      case TYPE:
        return evaluateTypeName(node, current_fn);
      case CAST: {
        ZPEType x = evaluateExpression(node.left, function);
        return ZPEHelperFunctions.typeCast(x, node.middle.type);
      }
      case NULL:
        return null;
      case IDENTIFIER:
        return evaluateFunction(node);
      case VAR:
        return evaluateVar(node, function);
      case INT:
      case DOUBLE:
        return new ZPENumber((Number) node.value);
      case BOOL:
        return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(node.value));
      case STRING:
        return new ZPEString(String.valueOf(node.value));
      case OBJECT:
        return evaluateObjectLiteral(node, current_fn);
      case LIST:
        return evaluateListLiteral(node, current_fn);
      case ASSOCIATION:
        return (node.value == null) ? new ZPEMap() : generateMap(node);
      case FUNCTION:
        return evaluateAnonymousFunction(node, current_fn);
      case EMPTY:
        return evaluateEmpty(node);
      case IS_SET:
        return new ZPEBoolean(isSet(node));
      case UNSET:
        return new ZPEBoolean(unset(node));
      case ASSIGN:
        current_fn.assignVariable(node, false);
        return current_fn.getVariable(node.middle.id);
      case POST_INCREMENT:
        return applyPostIncrement(function, node.id, 1);
      case PRE_INCREMENT:
        return applyPreIncrement(function, node.id, 1);
      case POST_DECREMENT:
        return applyPostIncrement(function, node.id, -1);
      case PRE_DECREMENT:
        return applyPreIncrement(function, node.id, -1);
      case INCREMENT:
        return applyNumericAssignment(function, node, current_fn, NumericAssignmentOp.ADD);
      case DECREMENT:
        return applyNumericAssignment(function, node, current_fn, NumericAssignmentOp.SUBTRACT);
      case NEW:
        return evaluateNew(node, function, current_fn);
      case ARROW_OPERATOR:
        return accessorEvaluate(node);
      case DOT:
        return evaluateDot(node, current_fn);
      case LAMBDA_CALL:
        return evaluateLambdaCall(node, function);
      case NEGATION:
        return evaluateNegation(node);
      case VAR_BY_REF:
        return function.getVariable(node.id);
      case INDEX_ACCESSOR:
        return evaluateIndexAccessor(node, function);
      case TUPLE:
        return evaluateTuple(node, current_fn);
      case NEGATIVE:
        return evaluateNegative(node, function);
      case COUNT:
        return new ZPENumber(countAction(node));
      case OPEN_HEREDOC:
        return evaluateHeredoc(node);
      case MATCH:
        return evaluateMatch(node);
      case MULTI_ASSIGN:
        return applyNumericAssignment(function, node, current_fn, NumericAssignmentOp.MULTIPLY);
      case DIVIDE_ASSIGN:
        return applyNumericAssignment(function, node, current_fn, NumericAssignmentOp.DIVIDE);
      case POWER_ASSIGN:
        return applyNumericAssignment(function, node, current_fn, NumericAssignmentOp.POWER);
      case LET:
        current_fn.assignVariable(node, true);
        return current_fn.getVariable(node.middle.id);
      case FIELD:
        return evaluateField(node, current_fn);
      case SCOPE_RESOLUTION:
        return handleScopeResolution(node, current_fn, this);
      case GLOBAL:
        return null;
      case FROM:
        return evaluateFrom(node, function);
      case FUNCTION_TYPE:
        return resolveFunctionReference(node, current_fn);
      default:
        if (isExpression(node.type)) {
          if (node.value instanceof IAST && ((IAST) node.value).type == ARROW_EXPRESSION && is_argument) {
            //arrow functions passed as arguments are their own evaluators
            return new ZPEArrowExpression(this, (IAST) ((IAST) node.value).value, (IAST) node.value);
          }
          return LAME.evaluateExpressions(node);
        }
        return null;
    }
  }

  /*
  This resolves a reference to a user defined or predefined function.
  */
  private ZPEType resolveFunctionReference(IAST node, ZPEFunction current_fn) throws InternalException {
    FunctionReference f = new FunctionReference(this, current_fn);
    if (current_fn.getFunction(node.id) != null) {
      f.setRef(node.id, current_fn.getFunction(node.id).createInvocation());
      return f;
    }
    if (YASSPredefinedFunctions.hasInternalMethod(node.id)) {
      f.setRef(node.id, getInternalMethod(node.id));
      return f;
    }
    return ZPECore.UNDEFINED;
  }

  private ZPEType evaluateTuple(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (node.left != null) {
      //tuple definition
      ArrayList<Byte> bytes = new ArrayList<>();
      for (IAST current = node.left; current != null; current = current.next) {
        bytes.add(current.type);
      }

      byte[] obytes = new byte[bytes.size()];
      for (int i = 0; i < bytes.size(); i++) {
        obytes[i] = bytes.get(i);
      }

      return new ZPETuple(obytes);

    }
    if (node.middle != null) {
      //calling tuple
      if (!current_fn.hasVariable(node.id)) {
        throw new ZPERuntimeException("No tuple with the ID " + node.id + " has been defined.");
      }
      ZPETuple tuple = (ZPETuple) current_fn.getVariable(node.id);
      ZPEType[] params = generateArguments(node.middle);
      for (int i = 0; i < params.length; i++) {
        tuple.setValue(params[i], i);
      }
      return tuple;
    }
    return null;
  }

  /*
  This evaluates a record field access.
  */
  private ZPEType evaluateField(IAST node, ZPEFunction current_fn) {
    Object current = current_fn.getVariable(node.id);

    if (current instanceof ZPERecord) {
      return ((ZPERecord) current).getField(node.left.id);
    }
    return null;
  }

  /**
  This evaluates the AST function FROM which returns a list of elements within the specified constraints.
  @param node is an AST.
  @param function The function to use
  @return the output of the expression
  */
  private ZPEType evaluateFrom(IAST node, ZPEPropertyWrapper function) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST valuesNode = node.left;
    ZPENumber lower = (ZPENumber) evaluateExpression(valuesNode.left, function);
    ZPENumber upper = (ZPENumber) evaluateExpression(valuesNode.middle, function);
    double start = lower.doubleValue();
    double end = upper.doubleValue();
    ZPEList list = new ZPEList();

    if (node.middle != null) {
      ZPEFunction f = (ZPEFunction) evaluateExpression(node.middle, function);
      boolean hasParam = !f.parameterNames.isEmpty();

      for (double i = start; i < end; i += 1) {
        if (hasParam) {
          f.setParameter(f.parameterNames.get(0), new ZPENumber(i));
        }
        list.add(f.run());
      }
    } else {
      for (double i = start; i < end; i += 1) {
        list.add(new ZPENumber(i));
      }
    }

    return list;
  }

  /**
  This evaluates MATCH which returns a result if an input matches the node value.
  @param node is an AST.
  @return the output of the expression
  */
  private ZPEType evaluateMatch(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType value = null;
    if (node.middle != null) {
      value = evaluateNode(node.middle.left);
    }
    ZPEType comparator = evaluateNode((IAST) node.value);
    for (IAST current = node.left; current != null; current = current.next) {
      ZPEType current_value = evaluateNode(current.left);
      if (LAME.evaluateEquality(current_value, comparator)) {
        return evaluateNode(current.middle);
      }
    }
    return value;
  }

  /*
  This evaluates a HEREDOC.
  */
  private ZPEType evaluateHeredoc(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    StringBuilder output = new StringBuilder();
    for (IAST current = (IAST) node.value; current != null; current = current.next) {
      if (current.type == STRING) {
        output.append(current.value);
      } else {
        ZPEType evaluated = evaluateNode(current);
        if (evaluated != null) {
          output.append(evaluated);
        }
      }
    }
    return new ZPEString(output.toString());
  }

  /*
  This evaluates TYPE_NAME.
  */
  private ZPEType evaluateTypeName(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType v = evaluateExpression((IAST) node.value, current_fn);
    if (v instanceof ZPEString) {
      return new ZPEString("STRING");
    }
    if (v instanceof ZPEObject) {
      return new ZPEString("OBJECT");
    }
    if (v instanceof ZPERecord) {
      return new ZPEString("RECORD");
    }
    if (v instanceof ZPENumber) {
      return new ZPEString("NUMBER");
    }
    if (v instanceof ZPEBoolean) {
      return new ZPEString("BOOLEAN");
    }
    return new ZPEString(byteCodes.symbolToString(ZPEHelperFunctions.getDataType(v)).toUpperCase());
  }

  /**
  This evaluates EMPTY.
  @param node is an AST.
  @return the output of the expression
  */
  private ZPEType evaluateEmpty(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType[] params = generateArguments(node.left);
    ZPEType operand = params[0];
    if (operand instanceof ZPEList) {
      return new ZPEBoolean(((ZPEList) operand).isEmpty());
    }
    if (operand instanceof ZPEMap) {
      return new ZPEBoolean(((ZPEMap) operand).isEmpty());
    }
    if (operand instanceof ZPEString) {
      return new ZPEBoolean(operand.toString().isEmpty());
    }
    if (operand instanceof ZPEObject) {
      return new ZPEBoolean(((ZPEObject) operand).isEmpty());
    }
    return new ZPENumber(-1);
  }

  /**
  This evaluates NEGATION.
  @param node is an AST.
  @return the output of the expression
  */
  private ZPEType evaluateNegation(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType[] q = generateArguments((IAST) node.value);

    ZPEType first = q[0];
    if (first instanceof ZPENumber) {
      return ((ZPENumber) first).negate();
    }
    if (first instanceof ZPEBoolean) {
      return ((ZPEBoolean) first).invert();
    }

    return new ZPEBoolean(false);
  }

  /**
  This evaluates DOT.
  @param node is an AST.
  @param current_fn the current function
  @return the output of the expression
  */
  private ZPEType evaluateDot(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType s = evaluateExpression(node.left, current_fn);
    if (!(s instanceof ZPEMemberType)) {
      throw new IncorrectDataTypeException("chainable Type", "chained method");
    }
    ZPEMemberType obj = (ZPEMemberType) s;
    obj.setParent(this);
    IAST f = (IAST) node.value;
    if (f.type == IDENTIFIER) {
      obj = obj.runNative(f, generateArguments((IAST) f.value));
      return obj.getReturnValue();
    }
    //check if valid record field
    if (obj instanceof ZPERecord) {
      return ((ZPERecord) obj).getField(((IAST) node.value).id);
    }
    return ZPECore.UNDEFINED;
  }

  /**
  This evaluates ANONYMOUS_FUNCTION.
  @param node is an AST.
  @param current_fn the current function
  @return the output of the expression
  */
  private ZPEType evaluateAnonymousFunction(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEFunction f = new ZPEFunction(this, "", node.left, true);
    if (node.returnTypes != null) {
      f.returnTypes = node.returnTypes;
    }
    f.parent = current_fn;
    for (IAST current_node = (IAST) node.value; current_node != null; current_node = current_node.next) {
      String id = isExpression(current_node.type) ? ((IAST) current_node.value).id : current_node.id;
      if (current_node.type == INFINITE_PARAMETERS) {
        f.acceptInfiniteParams = true;
        f.addParameter(id);
      } else if (current_node.type == TYPED_PARAMETER) {
        f.addParameter(current_node.left.id, current_node.middle.type);
      } else {
        f.addParameter(id);
      }
    }

    if (node.middle != null) {
      //run it
      ZPEType[] parameters = generateArguments(node.middle);
      bindParameters(f, parameters);
      return f.run();
    }
    return f;
  }

  private ZPEType evaluateLambdaCall(IAST node, ZPEPropertyWrapper function) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType v = function.getVariable(node.left.id);
    if (v instanceof FunctionReference) {
      return ((FunctionReference) v).execute((IAST) node.value);
    }
    if (v instanceof ZPEArrowExpression) {
      // an arrow expression passed as an argument
      ZPEType[] arguments = generateArguments((IAST) node.value);
      for (int i = 0; i < arguments.length; i++) {
        ((ZPEArrowExpression) v).setParameter(i, arguments[i]);
      }
      return ((ZPEArrowExpression) v).run();
    }
    if (!(v instanceof ZPEFunction)) {
      throw new IncorrectDataTypeException("function", "lambda call");
    }

    ZPEFunction f = (ZPEFunction) v;
    ZPEType[] parameters = generateArguments((IAST) node.value);
    bindParameters(f, parameters);

    return f.run();
  }

  /**
   * Bind arguments to a function prior to execution.
   * @param f  the function to bind
   * @param parameters an array of arguments to bind
   */
  private void bindParameters(ZPEFunction f, ZPEType[] parameters) {
    if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
      parameters = sortArguments(parameters, f.parameterNames.size());
      ZPECore.printWarning("too many arguments for the function " + f.name + ".");
    }

    for (int pos = 0; pos < f.parameterNames.size(); pos++) {
      String id = f.parameterNames.get(pos);
      f.setParameter(id, pos < parameters.length ? parameters[pos] : null);
    }
  }

  /**
   * This evaluates index accessor.
   * @param node is an AST.
   * @param function the function to use
   * @return the output of the expression
   */
  private ZPEType evaluateIndexAccessor(IAST node, ZPEPropertyWrapper function) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEType variable = evaluateExpression(node.left, function);

    ZPEType index;
    //a range of indices
    if (node.value != null && ((IAST) node.value).type == COLON) {
      IAST indices = (IAST) node.value;
      index = new JBPair(evaluateNode(indices.left), evaluateNode(indices.middle));
    } else {
      index = evaluateExpression((IAST) node.value, function);
    }

    try {
      return getIndex(variable, index);
    } catch (UnacceptableTypeException e) {
      ZPECore.printWarning(e.getMessage());
      return null;
    }
  }

  /**
  This evaluates NEW.
  @param node is an AST.
  @param function the function to use
  @param current_fn the current function
  @return the output of the expression
  */
  private ZPEType evaluateNew(IAST node, ZPEPropertyWrapper function, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (!(function instanceof ZPEEntity)) {
      return null;
    }

    boolean found = false;
    String id = node.id;
    ZPEType value = null;

    if (id.contains("::")) {
      //sub namespace
      String[] parts = id.split("::");
      ZPEModule m = modules.get(parts[0]);
      if (m == null) {
        m = ZPEPluginManager.IMPORTED_MODULES.get(parts[0]);
      }
      if (m.abstractStructureMap.get(parts[1]) != null) {
        value = ZPEEntity.abstractModelToObject(parts[1], current_fn, m);
      } else if (m.hasStructure(parts[1])) {
        value = m.getStructure(parts[1], current_fn);
      } else {
        value = m.getNativeStructure(parts[1], this, current_fn);
      }
      found = true;
    } else {
      ZPEPropertyWrapper current = function;
      while (current != null && !found) {
        ZPEEntity current_entity = (ZPEEntity) current;
        if (current_entity.hasRecord(id)) {
          value = current_entity.generateRecord(node, (ZPEFunction) current);
          found = true;
        } else if (current_entity.hasStructure(id)) {
          if (current instanceof ZPEFunction) {
            value = current_entity.getStructure(id, (ZPEFunction) current);
          } else if (current instanceof ZPEModule) {
            value = current_entity.getStructure(id, (ZPEModule) current);
          }
          found = true;
        }
        if (!found) {
          current = current.getParent();
        }
      }
    }
    if (!found) {
      //go to built in and imported structures
      value = checkForStructure(id);
      if (value != null) {
        ((ZPEObject) value).construct((IAST) node.value);
      }
    } else if (value instanceof ZPEObject) {
      ((ZPEObject) value).construct((IAST) node.value);
    }

    if (value == null) {
      ZPECore.printWarning("Structure " + id + " not found.");
    }
    return value;
  }

  /**
  This evaluates a variable use.
  @param node is an AST.
  @param function the function to use
  @return the output of the expression
  */
  private ZPEType evaluateVar(IAST node, ZPEPropertyWrapper function) {
    String i = node.id;
    ZPEType value;
    if (i.contains("~")) {
      String[] parts = i.split("~");
      ZPEModule m = staticModules.get(parts[0]);
      if (m == null) {
        m = modules.get(parts[0]);
      }
      value = m.getVariable(parts[1]);
    } else {
      value = function.getVariable(i);
      if (value instanceof ZPECoreType) {
        value = ((ZPECoreType) value).copyOfMe();
      }
    }
    return value;
  }

  private ZPEType applyPreIncrement(ZPEPropertyWrapper wrapper, String id, double amount) {
    ZPEType value = wrapper.getVariable(id);
    ZPENumber number = (ZPENumber) value;
    if (amount >= 0) {
      number.increment(amount);
    } else {
      number.decrement(-amount);
    }
    wrapper.setProperty(id, number);

    return number;
  }

  private ZPEType applyPostIncrement(ZPEPropertyWrapper wrapper, String id, double amount) {
    ZPENumber value = (ZPENumber) wrapper.getVariable(id);
    ZPENumber original = new ZPENumber(value.doubleValue());

    if (amount >= 0) {
      value.increment(amount);
    } else {
      value.decrement(-amount);
    }
    wrapper.setProperty(id, value);

    return original;
  }

  private ZPEType applyNumericAssignment(ZPEPropertyWrapper wrapper, IAST node, ZPEFunction current_fn, NumericAssignmentOp op) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    String id = node.id;
    ZPENumber target = (ZPENumber) wrapper.getVariable(id);
    ZPENumber rhs = (ZPENumber) evaluateExpression((IAST) node.value, current_fn);

    double left = target.doubleValue();
    double value = rhs.doubleValue();

    switch (op) {
      case ADD:
        target.increment(value);
        break;
      case SUBTRACT:
        target.decrement(value);
        break;
      case MULTIPLY:
        target.setValue(left * value);
        break;
      case DIVIDE:
        target.setValue(left / value);
        break;
      case POWER:
        target.setValue(Math.pow(left, value));
        break;
      default:
        break;
    }

    wrapper.setProperty(id, target);
    return target;
  }

  /*
  Evaluate OBJECT_LITERAL.
  */
  private ZPEType evaluateObjectLiteral(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEObject zo = new ZPEObject(this, current_fn, "object");
    zo.anonymous = true;
    for (IAST current = (IAST) node.value; current != null; current = current.next) {
      ZPEType v = evaluateExpression((IAST) current.value, current_fn);
      zo.setProperty(current.id, v, PUBLIC, MIXED_TYPE);
    }
    return zo;
  }

  /*
  Evaluate LIST_LITERAL.
  */
  private ZPEType evaluateListLiteral(IAST node, ZPEFunction current_fn) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (node.value == null) {
      if (node.left != null) {
        long times = HelperFunctions.stringToLong(evaluateExpression(node.left, current_fn).toString());
        return new ZPEArray(null, times);
      }
      return new ZPEList();
    }

    ZPEType[] items = generateArguments((IAST) node.value);

    if (node.left != null) {
      //build array
      long times = HelperFunctions.stringToLong(evaluateExpression(node.left, current_fn).toString());
      ZPEType base = items[0];
      return new ZPEArray(base, times);
    }
    //build normal list
    ZPEList list = new ZPEList();
    Collections.addAll(list, items);
    return list;
  }

  /*
  Evaluate NEGATIVE.
  */
  private ZPEType evaluateNegative(IAST node, ZPEPropertyWrapper wrapper) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    IAST val = (IAST) node.value;
    if (val.type == VAR) {
      ZPEType v = wrapper.getVariable(val.id);
      if (v instanceof ZPENumber) {
        return ((ZPENumber) v).copyOfMe().negate();
      }
      return null;
    }
    if (val.type != INT && val.type != DOUBLE) {
      if (val.type == BOOL) {
        return new ZPEBoolean((Boolean) val.value).invert();
      }
      ZPEType v = evaluateExpression(val, wrapper);
      return v instanceof ZPENumber ? ((ZPENumber) v).copyOfMe().negate() : null;
    }
    return new ZPENumber((Number) val.value).negate();
  }

  /**
  This converts an AST containing functions into a function. An AST should be passed that already contains
  the starting data for this function, i.e. the function has an ID, a scope, and starting parameters as a linked list
  @param node is an AST.
  @return the function
  */
  ZPEFunction astToFunction(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEFunction f = new ZPEFunction(this, node.id, node, false);
    if (node.middle != null && node.middle.type == AT) {
      f.documentation = node.middle.value;
    }
    if (node.returnTypes != null) {
      f.returnTypes = node.returnTypes;
    }
    f.scope = node.scope;
    IAST current_node = (IAST) node.value;

    boolean working = true;
    //add parameters
    while (working) {
      if (current_node != null) {
        String id = current_node.id;

        if (current_node.type == ASSIGN) {
          id = current_node.middle.id;
          ZPEType value = evaluateExpression((IAST) current_node.value, getCurrentFunction());
          f.addParameter(id, MIXED_TYPE);
          f.setParameter(id, value);
        } else if (current_node.type == TYPED_PARAMETER) {
          id = current_node.left.id;
          f.addParameter(id, current_node.middle.type);
        } else {
          if (current_node.type == INFINITE_PARAMETERS) {
            f.acceptInfiniteParams = true;
          }

          f.addParameter(id, MIXED_TYPE);
          f.setParameter(id, null);
        }
      }
      if (current_node != null && current_node.next != null) {
        current_node = current_node.next;
      } else {
        working = false;
      }
    }
    return f;
  }

  /**
   * Adds a function to the global function for use at runtime.
   *
   * @param id the id of the function
   * @param f the ZPEFunction that defines the function definition
   */
  private void addFunction(String id, ZPEFunction f) {
    if (ZPEInstance.CASE_INSENSITIVE) {
      id = id.toLowerCase();
    }

    f.parent = globalFunction;
    globalFunction.putFunction(id, f);
  }

  /**
   * Stores a variable in the global store.
   *
   * @param name the id of the variable
   * @param value the value to store in the variable
   */
  void addGlobalVariable(String name, ZPEType value, int scope, byte type) throws ZPERuntimeException {
    if (globalFunction.variableMap.containsKey(name)) {
      globalFunction.getRawVariable(name).setValue(value);
    } else {
      globalFunction.variableMap.put(name, new ZPEVariable(name, value, (byte) scope, globalFunction, type));
    }
  }

  /**
   * Removes a global variable from the global variable store.
   *
   * @param name the id of the variable
   */
  void removeGlobalVariable(String name) {
    globalFunction.removeProperty(name);
  }

  /**
   * A function to test whether or not a global variable exists.
   *
   * @param name the id of the variable
   * @return boolean whether or not a global variable with that name exists
   */
  boolean globalVariableExists(String name) {
    return globalFunction.variableMap.containsKey(name);
  }

  /**
   * This method gets the entry set from global variables
   *
   * @return the entry set of the global variables
   */
  private Set<Map.Entry<String, ZPEVariable>> getGlobalVariableEntrySet() {
    return globalFunction.variableMap.entrySet();
  }

  /**
   * This method gets a keyset from global variables.
   *
   * @return Set of keys for global variables
   */
  Set<String> getGlobalVariableKeyset() {
    return globalFunction.variableMap.keySet();
  }

  /**
   * This evaluates ACCESSOR.
   */
  ZPEType accessorEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEFunction currentFunc = getCurrentFunction();
    ZPEType parent;
    if (node.middle != null && node.middle.type == THIS) {
      parent = currentFunc.getParentObject();
    } else {
      parent = evaluateExpression(node.middle, currentFunc);
    }
    if (!(parent instanceof ZPEObject)) {
      throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
    }
    ZPEObject obj = (ZPEObject) parent;
    obj.setRuntime(this);
    obj = obj.getInnerValue((IAST) node.value, getCurrentFunction());
    return obj.getReturnValue();
  }

  /**
   * This evaluates index accessor.
   */
  Object indexEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEFunction currentFunc = getCurrentFunction();
    Object s;
    if (node.middle != null && node.middle.type == THIS) {
      s = currentFunc.getParentObject();
    } else {
      s = evaluateExpression(node.middle, currentFunc);
    }
    if (!(s instanceof ZPEObject)) {
      throw new IncorrectDataTypeException("object or structure", "accessor evaluation");
    }
    ZPEObject obj = (ZPEObject) s;
    obj.setRuntime(this);
    obj = obj.getInnerValue((IAST) node.value, getCurrentFunction());
    return obj.getReturnValue();
  }

  /**
  This method runs a function.
  @param node is an AST.
  @return the output of the function
  */
  ZPEType evaluateFunction(IAST node) throws ZPERuntimeException, ExitHalt, BreakPointHalt, ZPEException {
    //check depth and fail
    if (currentStackDepth >= MAX_STACK_DEPTH) {
      throw new StackFrameDepthExceeded();
    }

    currentStackDepth++;
    String id = node.id;
    try {
      IAST argumentAST = (IAST) node.value;
      ZPEType value = evaluateFunction(id, argumentAST);
      if (node.left != null && node.left.type == INDEX_ACCESSOR) {
        ZPEType index = evaluateExpression((IAST) node.left.value, getCurrentFunction());
        try {
          value = getIndex(value, index);
        } catch (UnacceptableTypeException e) {
          ZPECore.printWarning(e.getMessage());
        }
      }
      return value;
    } catch (ClassCastException e) {
      System.out.println(e.getMessage());
      ZPECore.log(e.getMessage());
      if (node.type == IDENTIFIER) {
        ZPECore.printError("Function call to `" + node.id + " " + node.value.toString() + "` not configured correctly or incorrect call syntax.");
      }
      return null;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      currentStackDepth--;
    }
  }

  /**
  This method runs a function.
  @param id the function name
  @param paramsAST the call parameters
  @return the output of the function
  */
  ZPEType evaluateFunction(String id, IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException, IOException {
    // find out if we're using an internal method
    if (YASSPredefinedFunctions.hasInternalMethod(id) || ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(id)) {
      ZPEType out = ZPEInstance.BUILT_IN_COMMANDS.runFunction(id, paramsAST, this);
      if (!(out instanceof UndefinedPath)) {
        if (out instanceof ExitHalt) {
          throw (ExitHalt) out;
        }
        return out;
      }
    }

    ZPEFunction current = getCurrentFunction();
    ZPEType[] parameters = generateArguments(paramsAST);

    //using a module method
    int sep = id.indexOf('~');
    if (sep > 0) {
      String moduleName = id.substring(0, sep);
      String functionName = id.substring(sep + 1);
      ZPEModule m = staticModules.get(moduleName);
      if (m == null) {
        m = modules.get(moduleName);
      }
      if (m != null) {
        ZPEModule.ZPEModuleMethod method = m.getMethod(m, functionName);
        if (method != null) {
          return method.call(parameters);
        }
      }
    }

    ZPEFunction f = current.getFunction(id);

    if (f == null && globalFunction.functionMap.containsKey(id)) {
      f = globalFunction.functionMap.get(id);
    }

    if (f != null) {
      //add parameters to the new function
      int pos = 0;
      if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
        parameters = sortArguments(parameters, f.parameterNames.size());
        ZPECore.printWarning("too many arguments for the function " + f.name + ".");
      }
      f = f.createInvocation();
      String infParamName = "";
      ZPEList listVariableValue = null;
      if (f.acceptInfiniteParams) {
        listVariableValue = new ZPEList();
        infParamName = f.parameterNames.get(f.parameterNames.size() - 1);
      }
      for (ZPEType p : parameters) {
        String n;
        if (f.acceptInfiniteParams && pos >= f.parameterNames.size() - 1) {
          n = infParamName + (pos - f.parameterNames.size() + 1);
          assert listVariableValue != null;
          listVariableValue.add(p);
        } else {
          n = f.parameterNames.get(pos);
        }
        f.addParameter(n);
        f.setParameter(n, p);
        pos++;
      }
      if (f.acceptInfiniteParams) {
        f.addParameter(infParamName);
        f.setParameter(infParamName, listVariableValue);
      }
      return f.run();
    }
    if (ZPEInstance.ERROR_LEVEL >= 1) {
      if (ZPEInstance.DISABLED_FUNCTIONS.contains(id)) {
        ZPECore.printWarning("The function `" + id + "` is disabled by the system properties.");
      } else {
        ZPECore.printWarning("No such function `" + id + "` in function call.");
      }
    }
    return ZPECore.UNDEFINED;
  }

  /**
  This method runs a function.
  @param f the function
  @param arguments the call arguments
  @return the output of the function
  */
  ZPEType runFunction(ZPEFunction f, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    //add parameters to the function
    if (f != null) {
      int pos = 0;
      if (!f.acceptInfiniteParams && arguments.length > f.parameterNames.size()) {
        arguments = sortArguments(arguments, f.parameterNames.size());
      }
      // a static method loaded from a compiled file has lost its runtime
      if (f.ownerRuntime == null) {
        f.ownerRuntime = this;
      }
      for (String id : f.parameterNames) {
        f.setParameter(id, pos < arguments.length ? arguments[pos] : null);
        pos++;
      }
      return f.run();
    }
    return null;
  }

  /**
  This method substitutes a listed variable with its contents.
  @param name variable name
  @return the output of the variable
  */
  Object substitute(String name) {
    if (getCurrentFunction() != null) {
      return getCurrentFunction().getVariable(name);
    }

    return null;
  }

  /**
   * Generate a map.
   *
   * @param node the node that builds the map
   * @return ZPEMap the map that holds the pairs
   */
  private ZPEMap generateMap(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    ZPEMap s = new ZPEMap();
    boolean working = true;
    IAST currentNode = (IAST) node.value;
    while (working) {
      ZPEType key = LAME.evaluateExpressions(currentNode);
      //next is the value
      if (currentNode.next == null) {
        throw new IncorrectDataTypeException("association", "generate map");
      }
      currentNode = currentNode.next;
      ZPEType value = LAME.evaluateExpressions(currentNode);

      if (key != null || value != null) {
        s.put(key, value);
      }

      if (currentNode.next != null) {
        currentNode = currentNode.next;
      } else {
        working = false;
      }
    }
    return s;
  }

  /*
   * Import a library
   */
  boolean importLib(String path, String object_id) {
    if (new File(ZPEInstance.PLUGIN_DIRECTORY + "/" + path + ".jar").exists()) {
      return ZPEPluginManager.getLibrary(new File(ZPEInstance.PLUGIN_DIRECTORY + "/" + path + ".jar")) >= 1;
    }

    //import YASS library
    File file = new File(path);
    if (!file.exists()) {
      if (!file.getAbsolutePath().endsWith(".yex")) {
        file = new File(path + ".yex");
      }
      if (!file.exists()) {
        file = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + path);
      }
      if (!file.getAbsolutePath().endsWith(".yex")) {
        file = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + path + ".yex");
      }
    }
    if (file.exists()) {
      includeLibrary(file.getAbsolutePath(), object_id);
      return true;
    }
    return false;
  }

  /**
  This opens an external library in the current runtime. Without an object id, its functions and structures are added
  to the global scope; otherwise they are wrapped in a structure with that id.
  @param path The path to the YASS library
  @param object_id The id of the structure to create, or null
  */
  void includeLibrary(String path, String object_id) throws ZPERuntimeException {

    ZPERuntimeEnvironment temporary_interpreter = new ZPERuntimeEnvironment(permission_level);
    try {
      temporary_interpreter.openCompiledFile(path, null);
    } catch (Exception e) {
      ZPECore.log("Could not import library " + path + ". " + e.getMessage());
      throw new ZPERuntimeException("Could not import library " + path + ". ");
    }

    if (object_id == null) {
      //add them all to the local interpreter
      for (Map.Entry<String, ZPEFunction> e : temporary_interpreter.globalFunction.functionMap.entrySet()) {
        String fun = e.getKey();
        ZPEFunction def = e.getValue();
        if (def.scope != PRIVATE) {
          globalFunction.putFunction(fun, def);
        }
      }

      for (Map.Entry<String, AbstractStructure> e : temporary_interpreter.globalFunction.abstractStructureMap.entrySet()) {
        String struc = e.getKey();
        AbstractStructure def = e.getValue();
        if (def.access != 1) {
          globalFunction.abstractStructureMap.put(struc, def);
        }
      }

    } else if (!ZPEInstance.IMPORTED_YASS_LIBRARIES.contains(object_id)) {
      ZPEObject ownerObj = new ZPEObject(this, globalFunction, object_id);

      //start adding variables
      for (Map.Entry<String, ZPEVariable> s : temporary_interpreter.getGlobalVariableEntrySet()) {
        ZPEVariable var = s.getValue();
        ownerObj.properties.put(s.getKey(), var);
      }

      //now add functions as member type. Don't add main or start
      for (Map.Entry<String, ZPEFunction> s : temporary_interpreter.globalFunction.functionMap.entrySet()) {
        if (!s.getKey().equals("main") && !s.getKey().equals("start")) {
          ZPEFunction func = s.getValue();
          func.parent = ownerObj;
          ownerObj.properties.put(s.getKey(), new ZPEVariable(s.getKey(), func, func.scope, ownerObj, MIXED_TYPE));
        }
      }

      //now structures
      for (Map.Entry<String, ZPEStructure> s : temporary_interpreter.globalFunction.structureMap.entrySet()) {
        ZPEStructure struct = s.getValue();
        struct.parent = ownerObj;
        ownerObj.setProperty(s.getKey(), struct);
      }
      ownerObj.setId(object_id);

      //now add this object as a structure
      ZPEStructure s = new ZPEStructure(this, globalFunction, object_id);

      for (String key : ownerObj.properties.keySet()) {
        s.properties.put(key, ownerObj.properties.get(key));
      }
      s.abstractStructureMap = (HashMap) ((HashMap) ownerObj.abstractStructureMap).clone();
      globalFunction.structureMap.put(object_id, s);
      ZPEInstance.IMPORTED_YASS_LIBRARIES.add(object_id);
    }
  }

  /*Get the object of a predefined function for calling manually
   *
   */
  Object getInternalFunction(String function_name) {
    if (YASSPredefinedFunctions.hasInternalMethod(function_name)) {
      return YASSPredefinedFunctions.getInternalFunctionInstance(function_name);
    }

    if (ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(function_name)) {
      return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(function_name);
    }

    return null;
  }

  /** Determine if the token is an expression. */
  boolean isExpression(int symbol) {
    return symbol == EXPRESSION || symbol == LOGICAL_EXPRESSION;
  }

  Object runZPEFunction(ZPEFunction function) throws ExitHalt, ZPERuntimeException, BreakPointHalt {
    return function.run();
  }

  static ZPEFunction resolveFunctionUncached(ZPEFunction f, String id) {
    int sep = id.indexOf('~');
    if (sep > 0) {
      String moduleName = id.substring(0, sep);
      String functionName = id.substring(sep + 1);

      ZPEModule m = f.ownerRuntime.modules.get(moduleName);
      return m != null ? m.getFunction(functionName) : null;
    }

    // Look in current and all parent functions
    ZPEFunction local = f.functionMap.get(id);
    if (local != null) {
      return local;
    }

    Object currentParent = f.parent;

    while (currentParent != null) {
      if (currentParent instanceof ZPEFunction) {
        ZPEFunction p = (ZPEFunction) currentParent;
        ZPEFunction func = p.functionMap.get(id);
        if (func != null) {
          return func;
        }
        currentParent = p.parent;

      } else if (currentParent instanceof ZPEStructure) {
        return ((ZPEStructure) currentParent).getFunction(id);

      } else if (currentParent instanceof ZPEObject) {
        return ((ZPEObject) currentParent).getFunction(id);

      } else if (currentParent instanceof ZPEModule) {
        return ((ZPEModule) currentParent).getFunction(id);

      } else {
        return null;
      }
    }

    return null;
  }

  /**
  This method generates an array of arguments that map to potential function call parameters.
  @param node the call parameters
  @return the evaluated arguments
  */
  ZPEType[] generateArguments(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
    if (node == null) return NO_ARGS;
    int nodeType = node.type;
    if ((nodeType == -1 || nodeType == -6)
        && node.value == null && node.next == null) {
      return NO_ARGS;
    }
    IAST start = node;
    if (nodeType == -6 && node.next != null) {
      start = node.next;
    }
    if (start == null) {
      return NO_ARGS;
    }
    ZPEFunction currentFn = getCurrentFunction();
    if (start.next == null) {
      return new ZPEType[]{ normaliseArgumentValue(evaluateExpression(start, currentFn, true)) };
    }
    if (start.next.next == null) {
      return new ZPEType[]{
          normaliseArgumentValue(evaluateExpression(start, currentFn, true)),
          normaliseArgumentValue(evaluateExpression(start.next, currentFn, true))
      };
    }
    int n = 0;
    IAST p = start;
    while (p != null) { n++; p = p.next; }
    ZPEType[] args = new ZPEType[n];
    int i = 0;
    p = start;
    while (p != null) {
      args[i++] = normaliseArgumentValue(evaluateExpression(p, currentFn, true));
      p = p.next;
    }
    return args;
  }

  private ZPEType normaliseArgumentValue(ZPEType value) {
    if (value instanceof ZPEMultipleReturnArray) {
      return ((ZPEMultipleReturnArray) value).toList();
    }
    return value;
  }

  /**
   * Get the current function on the stack.
   *
   * @return current function
   */
  ZPEFunction getCurrentFunction() {
    if (!callStack.isEmpty()) {
      return callStack.peek();
    }
    return globalFunction;
  }

  /**
   * Add to stack.
   *
   * @param f the function to add
   */
  void pushToCallStack(ZPEFunction f) {
    callStack.push(f);
  }

  /**
   * Remove from stack.
   */
  void removeFromCallStack() {
    callStack.pop();
  }

  /**
   * Sets up values that are based on properties of the computer.
   */
  protected void addStaticVariables() throws ZPERuntimeException {

    if (SYSTEM == null) {
      ZPEMap sys = new ZPEMap();
      sys.put(new ZPEString("HOME_DIR"), new ZPEString(System.getProperty("user.home")));
      sys.put(new ZPEString("EXEC_PATH"), new ZPEString(ZPEInstance.EXECUTABLE_PATH));
      sys.put(new ZPEString("CWD"), new ZPEString(ZPEInstance.CWD));
      sys.put(new ZPEString("DOCUMENT_ROOT"), new ZPEString(ZPEInstance.DOCUMENT_ROOT));
      sys.put(new ZPEString("SCRIPT_PATH"), new ZPEString(ZPEInstance.SCRIPT_PATH.getAbsolutePath()));
      sys.put(new ZPEString("AVAILABLE_PROCESSORS"), new ZPEString("" + Runtime.getRuntime().availableProcessors()));
      DateObject d = new DateObject(this, globalFunction);
      d.setDate(ZPEInstance.StartTime);
      sys.put(new ZPEString("START_TIME"), d);
      sys.put(new ZPEString("CURRENT_USER"), new ZPEString(System.getProperty("user.name", "")));
      sys.put(new ZPEString("TMP_DIR"), new ZPEString(System.getProperty("java.io.tmpdir", "")));
      globalFunction.setProperty("SYSTEM", sys);
      SYSTEM = sys;
    } else {
      DateObject d = (DateObject) SYSTEM.get("START_TIME");
      d.setDate(ZPEInstance.StartTime);
      globalFunction.setProperty("SYSTEM", SYSTEM);
    }

    /*
    Map to store static modules
     */
    if (staticModules == null) {
      staticModules = new HashMap<>();
      addStaticModule("CLI", new CLIModule());
      addStaticModule("Cryptography", new CryptographyModule());
      addStaticModule("HTMLBuilder", new HTMLBuilderModule());
      addStaticModule("Input", new InputModule());
      addStaticModule("Math", new MathModule());
      addStaticModule("System", new SystemModule());
    }

    //add imported modules
    for (Map.Entry<String, ZPEModule> s : ZPEPluginManager.IMPORTED_MODULES.entrySet()) {
      if (modules.containsKey(s.getKey())) {
        for (Map.Entry<String, ZPEModule.ZPEModuleMethod> m : s.getValue().getNativeMethods().entrySet()) {
          ZPEModule.addMethod(modules.get(s.getKey()), m.getKey(), m.getValue());
        }
      } else {
        s.getValue().setRuntime(this);
        modules.put(s.getKey(), s.getValue());
      }
    }

  }

  /*
  Add the entry to static modules
   */
  private void addStaticModule(String name, ZPEModule m) {
    if (!ZPEInstance.DISABLED_MODULES.contains(name)) {
      staticModules.put(name, m);
    }
  }

  public void resume() {
    this.state = ExecutionState.RUNNING;
  }

  /**
   * Count action for COUNT X.
   *
   * @param node is an AST.
   * @return the count. Otherwise -1.
   */
  int countAction(IAST node) throws ExitHalt, BreakPointHalt, ZPEException {
    ZPEType[] params = generateArguments(node.left);
    ZPEType operand = params[0];

    if (operand instanceof ZPEList) {
      return ((ZPEList) operand).size();
    } else if (operand instanceof ZPEMap) {
      return ((ZPEMap) operand).size();
    } else if (operand instanceof ZPEString) {
      return operand.toString().length();
    }
    return -1;
  }

  enum ExecutionState {
    RUNNING,
    PAUSED,
    STEP,
    STOPPED
  }

  private enum NumericAssignmentOp {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    POWER
  }

  private enum NumericTraverseOp {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    POWER
  }

  public static final class CachedFileRead {
    public final String path;
    public final String type;
    public final String contents;
    public final long size;
    public final long lastModified;
    public final long fileLength;

    public CachedFileRead(String path, String type, String contents, long size, long lastModified, long fileLength) {
      this.path = path;
      this.type = type;
      this.contents = contents;
      this.size = size;
      this.lastModified = lastModified;
      this.fileLength = fileLength;
    }
  }

  public static final class CachedFileLines {
    public final String path;
    public final String type;
    public final String[] lines;
    public final long size;
    public final long lastModified;
    public final long fileLength;

    public CachedFileLines(String path, String type, String[] lines, long size, long lastModified, long fileLength) {
      this.path = path;
      this.type = type;
      this.lines = lines;
      this.size = size;
      this.lastModified = lastModified;
      this.fileLength = fileLength;
    }
  }
}
