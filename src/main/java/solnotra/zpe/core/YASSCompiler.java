package solnotra.zpe.core;

import org.mindrot.jbcrypt.BCrypt;
import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The YASS compiler: parses YASS source (ZenithParsingEngine with the YASSByteCodes table, through
 * YASSLexer and YASSParser) into the IAST that ZPERuntimeEnvironment runs, and writes compiled
 * <code>.yex</code> executables.
 *
 * <p>The tree. compile returns a no-op root (type -1) whose next is the first statement; root.left,
 * when labels exist, is a node whose value is the HashMap of label name to LABEL node. Variable ids
 * keep their <code>$</code>; names injected from Java (addGlobalVariable, globalVars) and other bare
 * identifiers used as values are VAR nodes with the bare name. The statement and expression nodes
 * are those ZPERuntimeEnvironment reads. The shapes left to the compiler and ZPEFunction are:
 * <ul>
 * <li>RETURN (84): value = the expression, or null; further values of <code>return a, b</code>
 * follow on value.next.</li>
 * <li>GOTO (-18): id = label name; runtime.labels maps it to the LABEL (-19) node in its chain.
 * BREAKPOINT (-14) has no fields.</li>
 * <li>TEMPLATE (-16, <code>`Hi {$name}`</code>) and HEREDOC (99, <code>&lt;&lt; … &gt;&gt;</code>):
 * value = a chain of parts, STRING (8) parts literal, the others expressions to evaluate and
 * append.</li>
 * <li>ASSIGN/LET (16/105): middle = the target: VAR (id), INDEX_ACCESSOR (88: left = collection
 * expression, value = index) or ARROW_OPERATOR (66: middle = object expression or THIS (70), value =
 * the member); value = expression; left = optional AS (62) with a Byte type code. A record field
 * assignment <code>$r.x = v</code> is a DOT (67) statement in the runtime's shape.</li>
 * <li>Members after <code>-&gt;</code>: a call is type 3 (id = name, value = arguments); a property
 * is a VAR node whose id is the name as written: <code>$o-&gt;name</code> gives "name" and
 * <code>$o-&gt;$name</code> gives "$name". Structure fields are declared by ASSIGN, so they are
 * stored under "$name"; built-in objects use bare names.</li>
 * <li>Arrow expression <code>($x, $y) ==&gt; expr</code> (83): value = the body expression, left =
 * the parameter chain (VAR nodes, id "$x"). As a call argument it stays an EXPRESSION-wrapped 83
 * (a ZPEArrowExpression); anywhere else it becomes an anonymous function returning the body.</li>
 * <li>Call arguments are an ARGUMENTS (-6) header whose next is the first argument.</li>
 * <li>A parameter with a default is an ASSIGN node (id and middle.id = name, value = default).
 * The runtime gives a named function's parameters their defaults; the body of an anonymous function
 * or a static method starts with <code>if (!is_set($p)) $p = default</code> instead.</li>
 * <li>STATIC (112) is shaped as FUNCTION: id, value = parameters, left = body.</li>
 * <li>Operators are nodes of their own byte code (EQUAL … LOR, PLUS … CIRCUMFLEX, TERNARY, CONCAT,
 * ALT_VALUE, PIPE, NEGATION, NEGATIVE) with left and middle as operands (TERNARY's else in value);
 * an operator tree is wrapped in an EXPRESSION (-9) node and evaluated by LAMEX3.</li>
 * <li>Any other expression used as a statement becomes an IF node with no branches, which
 * evaluates it and nothing else.</li>
 * </ul>
 */
public class YASSCompiler {

  /** The engine of the last compile; after a syntax error it stands where the error was found. */
  ZenithParsingEngine parser;

  /** Variables the runtime supplies; their bare names compile to variables. */
  Map<String, ZPEType> globalVars = new HashMap<>();

  /** How many uses of `define` constants the last compile replaced. */
  int replacedAliasesCount = 0;

  private final Set<String> globalNames = new HashSet<>();

  public YASSCompiler() {
  }

  /**
   * Registers a variable the program may use by its bare name, such as RESPONSE.
   *
   * @param name the variable name
   */
  public void addGlobalVariable(String name) {
    globalNames.add(name);
  }

  /**
   * Compiles YASS source into a program tree.
   *
   * @param code the source
   * @return the root of the tree: a no-op node whose next is the first statement
   * @throws CompileException on a syntax error, naming its line
   */
  public IAST compile(String code) throws CompileException {
    return compile(code, ZPEInstance.CASE_INSENSITIVE);
  }

  IAST compile(String code, boolean caseInsensitive) throws CompileException {
    // Reset on every compile, so it counts only the last one.
    replacedAliasesCount = 0;
    parser = new ZenithParsingEngine(code, caseInsensitive, new YASSByteCodes());
    YASSParser yass = null;
    try {
      List<YASSLexer.Token> tokens = YASSLexer.tokenise(parser, 0, 1);
      yass = new YASSParser(new YASSParser.State(this, caseInsensitive), tokens, code, code.length());
      return yass.program();
    } catch (CompileException e) {
      // yass is null only when lexing failed, and then the engine's own counter marks the error;
      // otherwise the parser's errorOffset does.
      positionParser(caseInsensitive, yass == null ? parser.getProgramCounter() : yass.errorOffset);
      throw e;
    } catch (RuntimeException e) {
      int at = yass == null ? parser.getProgramCounter() : yass.errorOffset;
      positionParser(caseInsensitive, at);
      throw new CompileException(null, "Syntax error on line "
          + YASSAnalyser.lineForOffset(code, at) + ": " + e.getMessage());
    }
  }

  /** Leaves the engine at the offset of a syntax error, for YASSAnalyser. */
  private void positionParser(boolean caseInsensitive, int offset) {
    String program = parser.getProgram();
    // The offset is clamped into the program, so an offset past the end still gives a valid
    // prefix.
    offset = Math.max(0, Math.min(offset, program.length()));
    // Reading the prefix up to EOF leaves the new engine's state at the error; the whole program
    // is then set back so getProgram still returns all of it.
    ZenithParsingEngine p = new ZenithParsingEngine(program.substring(0, offset), caseInsensitive, new YASSByteCodes());
    while (p.getNextSymbol() != YASSLexer.EOF) {
      // read up to the error
    }
    p.setProgram(program);
    parser = p;
  }

  /** Whether a bare name is a variable the runtime supplies. */
  boolean isGlobalName(String name) {
    // SYSTEM is always a global name, registered or not.
    return globalNames.contains(name) || globalVars.containsKey(name) || name.equals("SYSTEM");
  }

  /**
   * Compiles YASS source to a .yex executable.
   *
   * @return a pair whose name is the status: "0" compiled, "1" syntax error, "2" no functions
   */
  public JBPair compile(String code, String outFile, CompileDetails details, boolean includeMainFunction,
                        String passcode, String[] filesToInclude) throws IOException, CompileException {
    return compile(code, outFile, details, ZPEInstance.CASE_INSENSITIVE, includeMainFunction, passcode, filesToInclude);
  }

  /**
   * Compiles YASS source to a .yex executable. With includeMainFunction, top-level statements
   * other than definitions become the body of <code>main</code> when the program has none, and
   * run before the body of its <code>main</code> when it has one; a library keeps only its definitions.
   *
   * @return a pair whose name is the status: "0" compiled, "1" syntax error, "2" no functions
   */
  public JBPair compile(String code, String outFile, CompileDetails details, boolean caseInsensitive,
                        boolean includeMainFunction, String passcode, String[] filesToInclude) throws IOException, CompileException {
    IAST root;
    try {
      root = compile(code, caseInsensitive);
    } catch (CompileException e) {
      ZPECore.print(e.getMessage());
      return new JBPair("1", e.getMessage());
    }
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
    List<JBPair> functions = new ArrayList<>();
    List<JBPair> variables = new ArrayList<>();
    List<JBPair> structures = new ArrayList<>();
    List<JBPair> records = new ArrayList<>();
    List<JBPair> modules = new ArrayList<>();
    IAST mainBody = null;
    IAST mainTail = null;
    IAST mainFunction = null;
    for (IAST node = root.next; node != null; node = node.next) {
      IAST n = detached(node);
      switch (n.type) {
        case YASSByteCodes.FUNCTION: {
          // In case-insensitive mode function names are stored lower case, so main is found
          // however it was written.
          String id = caseInsensitive ? n.id.toLowerCase() : n.id;
          // "main" always takes the place; "start" is used only when no main came before it, and a
          // later main still replaces it.
          if (id.equals("main") || (id.equals("start") && mainFunction == null)) {
            mainFunction = n;
          }
          // Each function is kept behind a no-op wrapper whose next is the function and which
          // carries its scope.
          IAST wrapper = new IAST();
          wrapper.next = n;
          wrapper.scope = n.scope;
          functions.add(new JBPair(id, wrapper));
          break;
        }
        case YASSByteCodes.STRUCTURE: {
          // A structure without a parent gets "" as its parent name.
          AbstractStructure s = new AbstractStructure(runtime, n.id, n.left, n.scope, n.middle != null ? n.middle.id : "");
          s.code = (IAST) n.value;
          s.access = n.scope;
          structures.add(new JBPair(n.id, s));
          break;
        }
        case YASSByteCodes.RECORD: {
          AbstractRecord r = new AbstractRecord(n.id, n.left, n.scope);
          r.code = (IAST) n.value;
          r.access = n.scope;
          records.add(new JBPair(n.id, r));
          break;
        }
        case YASSByteCodes.MODULE:
          modules.add(new JBPair(n.id, n.value));
          break;
        case YASSByteCodes.LET:
        case YASSByteCodes.ASSIGN:
          // A library evaluates its top-level assignments now and stores their values; one that
          // fails to evaluate fails the whole compile.
          if (!includeMainFunction) {
            try {
              runtime.globalTraverse(n);
            } catch (ZPEException | RuntimeException | solnotra.zpe.core.exceptions.ExitHalt
                     | solnotra.zpe.core.exceptions.BreakPointHalt e) {
              throw new CompileException(null, "The global variable " + n.middle.id
                  + " could not be evaluated at compile time: " + e.getMessage());
            }
            variables.add(new JBPair(n.middle.id, runtime.globalFunction.getVariable(n.middle.id)));
            break;
          }
          // Marked GLOBAL so that, run inside main, it sets a global and not a local of main.
          n.scope = YASSByteCodes.GLOBAL;
          // falls through: main runs it in order, as a global, before its own body
        default:
          if (n.type != YASSByteCodes.RESERVED) {
            if (mainBody == null) {
              mainBody = n;
            } else {
              mainTail.next = n;
            }
            mainTail = n;
          }
      }
    }
    // Top-level statements are linked in front of the existing body of main, so they run first.
    if (includeMainFunction && mainFunction != null && mainBody != null) {
      mainTail.next = mainFunction.left;
      mainFunction.left = mainBody;
    } else if (includeMainFunction && mainBody != null) {
      IAST main = new IAST();
      main.type = YASSByteCodes.FUNCTION;
      main.id = "main";
      main.scope = YASSByteCodes.PUBLIC;
      main.left = mainBody;
      IAST wrapper = new IAST();
      wrapper.next = main;
      wrapper.scope = main.scope;
      functions.add(new JBPair("main", wrapper));
    }
    // Status "2" only when there are no functions and, with includeMainFunction, no top-level
    // statements either.
    if (functions.isEmpty()) {
      return new JBPair("2", null);
    }

    YASSCompiledProgram program = new YASSCompiledProgram();
    program.functions = functions.toArray(new JBPair[0]);
    program.variables = variables.toArray(new JBPair[0]);
    program.structures = structures.toArray(new JBPair[0]);
    program.record_structures = records.toArray(new JBPair[0]);
    program.modules = modules.toArray(new JBPair[0]);

    YASSCompiledExecutable executable = new YASSCompiledExecutable();
    executable.name = details != null ? details.name : "";
    executable.author = details != null ? details.author : "";
    executable.experimental = ZPEInstance.EXPERIMENTAL;
    if (filesToInclude != null && filesToInclude.length > 0) {
      executable.files = new HashMap<>();
      for (String f : filesToInclude) {
        // Included files are keyed by file name alone, so of two paths ending in the same name
        // only the last one read is kept.
        executable.files.put(new File(f).getName(), FileHelperFunctions.readFile(f));
      }
    }
    if (passcode != null && !passcode.isEmpty()) {
      // Only a BCrypt hash of the passcode is stored; the encryption key is the passcode padded to
      // 16 characters, or to 32 when it is longer than 16, e.g. a 10-character passcode gives a
      // 16-character key and a 20-character one a 32-character key.
      executable.passcode = BCrypt.hashpw(passcode, BCrypt.gensalt());
      String key = HelperFunctions.padString(passcode, passcode.length() > 16 ? 32 : 16);
      try {
        executable.program = HelperFunctions.writeEncryptedObject(program, key);
      } catch (Exception e) {
        throw new IOException("The program could not be encrypted: " + e.getMessage(), e);
      }
    } else {
      executable.program = program;
    }
    // Written with Java serialization, so the executable's fields and serialVersionUID decide
    // which .yex files can be read back.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(outFile))) {
      out.writeObject(executable);
    }
    return new JBPair("0", outFile);
  }

  /** A copy of a top-level statement without the rest of the chain. */
  private static IAST detached(IAST node) {
    // next is cleared only for the copy and restored straight after, so the loop still walks the
    // original chain while each collected node stands alone; otherwise a function's wrapper or
    // main's body would carry every statement after it.
    IAST next = node.next;
    node.next = null;
    IAST copy = IAST.copy(node);
    node.next = next;
    return copy;
  }

  /**
   * Builds a native binary of a program: a native ZPE binary followed by the application package
   * (the program tree in the IAST.toBytes layout and a manifest), which the binary runs when it
   * starts (see ZPEBundledAppLoader). Only a native image of ZPE has a binary to copy; on the JVM
   * the file holds the package alone, and appended to a native ZPE binary it makes the same
   * application.
   *
   * @return whether the file was written
   */
  public static boolean compileNativeBinary(String code, String appName, String outputPath, boolean wait) {
    try {
      IAST root = new YASSCompiler().compile(code);
      // The label map on root.left is not written into the package.
      root.left = null;
      // Documentation nodes hold maps that toBytes cannot write, so they are removed first.
      stripUnserialisable(root);
      Map<String, String> manifest = new java.util.LinkedHashMap<>();
      manifest.put("name", appName);
      manifest.put("wait", "" + wait);
      manifest.put("compiler_version", ZPECore.getVersionNumber());
      manifest.put("compiled", "" + System.currentTimeMillis());
      byte[] zip = new solnotra.zpe.core.executables.ZPEBundledAppPackage(root.toBytes(),
          new solnotra.parsers.json.ZenithJSONParser().jsonEncode(manifest)).toZipBytes();
      boolean nativeImage = ZPEHelperFunctions.isNativeImage();
      try (FileOutputStream out = new FileOutputStream(outputPath)) {
        if (nativeImage) {
          // The running native binary copies itself to the front of the file, and the package
          // follows it.
          java.nio.file.Files.copy(java.nio.file.Path.of(ProcessHandle.current().info().command().orElse("")), out);
        }
        solnotra.zpe.core.executables.ZPEBundledAppLoader.appendPayload(out, zip);
      }
      if (nativeImage) {
        // Only a file holding a binary is made executable.
        new File(outputPath).setExecutable(true);
      } else {
        ZPECore.print("This ZPE runs on the JVM, so " + outputPath + " holds the application alone; appended to a "
            + "native ZPE binary (cat zpe " + outputPath + " > app) it runs as " + appName + ".");
      }
      return true;
    } catch (CompileException | IOException e) {
      ZPECore.print("The program could not be compiled: " + e.getMessage());
      return false;
    }
  }

  /** Drops the documentation maps, which IAST.toBytes cannot write. */
  private static void stripUnserialisable(IAST n) {
    for (; n != null; n = n.next) {
      // AT nodes lose their value; next is followed by the loop, and value, left and middle by
      // recursion.
      if (n.type == YASSByteCodes.AT) {
        n.value = null;
      }
      if (n.value instanceof IAST) {
        stripUnserialisable((IAST) n.value);
      }
      stripUnserialisable(n.left);
      stripUnserialisable(n.middle);
    }
  }

  /**
   * Tells whether code compiles.
   *
   * @return true if it compiles, false on a syntax error
   */
  public boolean validateCode(String code) throws CompileException {
    try {
      compile(code);
      return true;
    } catch (CompileException e) {
      return false;
    }
  }

  /**
   * The outline of a program: its functions, structures, records and modules, members indented.
   */
  public ArrayList<String> generateCodeOutline(String code) throws CompileException {
    ArrayList<String> out = new ArrayList<>();
    outline(compile(code).next, "", out);
    return out;
  }

  private static void outline(IAST n, String indent, ArrayList<String> out) {
    for (; n != null; n = n.next) {
      switch (n.type) {
        case YASSByteCodes.FUNCTION:
        case YASSByteCodes.STATIC:
          out.add(indent + (n.type == YASSByteCodes.STATIC ? "static " : "") + "function " + n.id
              + "(" + parameterList((IAST) n.value) + ")");
          break;
        case YASSByteCodes.STRUCTURE:
          out.add(indent + "structure " + n.id + (n.middle != null ? " inherits " + n.middle.id : ""));
          outline((IAST) n.value, indent + "  ", out);
          break;
        case YASSByteCodes.RECORD:
          out.add(indent + "record " + n.id);
          break;
        case YASSByteCodes.MODULE:
          out.add(indent + "module " + n.id);
          outline((IAST) n.value, indent + "  ", out);
          break;
        default:
          break;
      }
    }
  }

  static String parameterList(IAST p) {
    StringBuilder out = new StringBuilder();
    for (; p != null; p = p.next) {
      out.append(out.length() > 0 ? ", " : "");
      // A parameter with a default is an ASSIGN node whose name is in middle.id.
      out.append(p.type == YASSByteCodes.ASSIGN ? p.middle.id : p.id);
      if (p.type == YASSByteCodes.INFINITE_PARAMETERS) {
        out.append("...");
      }
    }
    return out.toString();
  }

  /** The names of the modules a program declares. */
  public ArrayList<String> getModuleNames(String code) throws CompileException {
    ArrayList<String> out = new ArrayList<>();
    for (IAST n = compile(code).next; n != null; n = n.next) {
      if (n.type == YASSByteCodes.MODULE) {
        out.add(n.id);
      }
    }
    return out;
  }

  /** The names of a program's functions; those of modules as <code>Module~name</code>. */
  public ArrayList<String> getFunctionNames(String code) throws CompileException {
    ArrayList<String> out = new ArrayList<>();
    for (IAST n = compile(code).next; n != null; n = n.next) {
      if (n.type == YASSByteCodes.FUNCTION) {
        out.add(n.id);
      } else if (n.type == YASSByteCodes.MODULE) {
        // Only functions directly inside a module are listed.
        for (IAST m = (IAST) n.value; m != null; m = m.next) {
          if (m.type == YASSByteCodes.FUNCTION) {
            out.add(n.id + "~" + m.id);
          }
        }
      }
    }
    return out;
  }

  /** The name and author written into a compiled executable. */
  public static class CompileDetails {
    public String name;
    public String author;

    public CompileDetails() {
      // The author defaults to the JVM's user.name property, or empty text when it is unset.
      this("", System.getProperty("user.name", ""));
    }

    public CompileDetails(String name, String author) {
      this.name = name;
      this.author = author;
    }
  }

  /**
   * A compiled .yex file: the program (a YASSCompiledProgram, or its encrypted bytes when a
   * passcode is set, in which case passcode holds the passcode's BCrypt hash) and files written out
   * when it is opened.
   */
  public static class YASSCompiledExecutable implements Serializable {
    /**
     * Java serialization refuses a stored object whose serialVersionUID differs, so changing this
     * makes existing .yex files unreadable.
     */
    private static final long serialVersionUID = 1L;

    String name = "";
    String passcode = null;
    Map<String, byte[]> files = null;
    Object program;
    boolean prevent_auto_includes = false;
    boolean experimental = false;
    private String author = "";
    /**
     * Both are set when the executable object is created, that is at compile time, and are written
     * out with it.
     */
    private final String compilerVersion = ZPECore.getVersionNumber() + " build " + ZPEBuildInformation.build;
    private final long compiledTime = System.currentTimeMillis();

    public String getAuthor() {
      return author;
    }

    public String getCompilerVersion() {
      return compilerVersion;
    }

    public long getCompiledTime() {
      return compiledTime;
    }
  }
}
