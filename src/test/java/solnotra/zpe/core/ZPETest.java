/*
 * Drives the ZPE command line end to end. Each helper call starts ZPE.main in a separate JVM with
 * the given arguments and piped stdin, and the tests compare its exit status and combined output.
 * Scripts are written once into a class-wide temporary folder, which is also each child's working
 * directory. Each test gets its own home folder below it, named after the test method and passed
 * as zpe.home. Some tests also start local HTTP, debugger and package-manager servers, build
 * plugin jars with the system Java compiler, or call ZPE classes in-process to inspect compiled
 * payloads.
 */
package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.parsers.csv.ZenithCSVParser;
import solnotra.parsers.ini.ZenithINIParser;
import solnotra.parsers.jbml.ZenithJBMLParser;
import solnotra.zpe.core.executables.ZPEBundledAppLoader;
import solnotra.zpe.core.executables.ZPEBundledAppPackage;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zpe_pm.ZPEPMServer;

import javax.tools.ToolProvider;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZPE command line: each ZAC run as a user runs it, ZPE.main in a child JVM (many ZACs end
 * with System.exit), each test with its own ZPE home in a temporary folder.
 */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZPETest {

  @TempDir
  static Path dir;
  /**
   * Set before each test and read by zpe, so every child a test starts uses that test's home;
   * being static, it holds only while tests run one at a time.
   */
  static Path home;

  /**
   * One finished child: its exit status and all it printed to stdout and stderr together.
   */
  record Run(int code, String out) {
  }

  /** The test class path: java.class.path, and the entries of a launcher's own class loader. */
  static String classPath() {
    // Children need the same classes as the tests, and when a launcher loads them through a
    // URLClassLoader those URLs are not in java.class.path, so they are added as file paths.
    StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
    if (ZPETest.class.getClassLoader() instanceof URLClassLoader loader) {
      for (URL url : loader.getURLs()) {
        cp.append(File.pathSeparator).append(Path.of(URI.create(url.toString())));
      }
    }
    return cp.toString();
  }

  @BeforeAll
  static void scripts() throws Exception {
    // good.yas doubles 21 and prints each argument; the value main returns is what -r shows after
    // Returned: and what a compiled run prints alone.
    write("good.yas", "function double($x)\n  return $x * 2\nend function\n\nfunction main($args)\n  print(\"Hello \" & double(21))\n"
        + "  for each ($args as $a)\n    print(\"arg \" & $a)\n  end for\n  return \"done\"\nend function\n");
    // bad.yas never closes its brackets, so it serves as the failing input for analysing and
    // compiling.
    write("bad.yas", "function f(\n  print(1\n");
  }

  @BeforeEach
  void home(TestInfo test) {
    // Keyed by method name, so no two tests share properties, caches or plugins.
    home = dir.resolve("home-" + test.getTestMethod().orElseThrow().getName());
  }

  static void write(String name, String text) throws Exception {
    Files.writeString(dir.resolve(name), text);
  }

  /** Runs zpe with the arguments, the input given on stdin; stdout and stderr together. */
  static Run zpe(String input, String... args) throws Exception {
    // The child runs headless so no window opens, and it gets this test's home and the test class
    // path.
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-Dzpe.home=" + home, "-cp", classPath(), "solnotra.zpe.core.ZPE"));
    cmd.addAll(List.of(args));
    // stderr is merged into stdout, so Run.out holds both in the order they were written.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // Closing stdin after writing gives the child end of input, so a prompt beyond the given
    // answers sees end of input instead of waiting.
    try (OutputStream in = p.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Output is read on another thread while waiting, so a child that prints more than the pipe
    // holds cannot block and stall waitFor.
    CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> {
      try {
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        return e.toString();
      }
    });
    // A child still running after 90 seconds fails the test, with its arguments in the message.
    assertTrue(p.waitFor(90, TimeUnit.SECONDS), "zpe " + String.join(" ", args) + " did not end");
    return new Run(p.exitValue(), out.get());
  }

  static String out(String... args) throws Exception {
    return zpe("", args).out();
  }

  @Test
  void startScreenAnalyseAndMissingFilesOrValues() throws Exception {
    // With no arguments the start screen and its banner are printed and the exit status is 0.
    Run start = zpe("");
    assertEquals(0, start.code());
    assertTrue(start.out().contains("You must specify a run command.") && start.out().contains("|___  /"));
    assertTrue(out("-a", "good.yas", "--silent").contains("is valid code"));
    assertTrue(out("-a", "bad.yas", "--silent").contains("has errors"));
    assertTrue(out("-a", "bad.yas", "--diagnose", "--silent").contains("ERROR at line 2: "));
    Run missing = zpe("", "-a", "missing.yas", "--silent");
    // Analysing a file that does not exist exits with 255.
    assertEquals(255, missing.code());
    assertTrue(missing.out().contains("File not found."));
    assertTrue(out("-r", "missing.yas", "--silent").contains("missing.yas  not found."));
    // Each of these ZACs, given no file, prints its own usage line that starts with The and the
    // ZAC's flag.
    for (String zac : new String[]{"-a", "-c", "-e", "-r", "-t"}) {
      assertTrue(out(zac, "--silent").contains("The " + zac + " ZAC has"), zac);
    }
  }

  @Test
  void byteStringTreeAndUnfoldViews() throws Exception {
    // -b, -s, -t and -u show the same file as bytes, as token names, as a parse tree and in plain
    // English.
    assertTrue(out("-b", "good.yas", "-v", "x", "--silent").startsWith("0c (FUNCTION) 03 (IDENTIFIER) 12 (LBRA)"));
    assertTrue(out("-s", "good.yas", "--silent").startsWith("FUNCTION IDENTIFIER LBRA VAR IDENTIFIER RBRA RETURN"));
    assertTrue(out("-t", "good.yas", "--silent").contains("Parse tree for good.yas:\nFUNCTION : {ID:double}\n"));
    assertTrue(out("-u", "good.yas", "--silent").startsWith("Defines a function called double taking the parameters $x"));
  }

  @Test
  void runFromFileOrUrlDebugAndWebPage() throws Exception {
    String expected = "Hello 42\narg a\narg b\nReturned: done\n";
    assertEquals(expected, out("-r", "good.yas", "--silent", "-args", "a", "b"));
    // Port 0 on loopback picks a free port, and every path returns good.yas, so the URL run must
    // print exactly what the file run printed.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      byte[] body = Files.readAllBytes(dir.resolve("good.yas"));
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      assertEquals(expected, out("-r", "http://127.0.0.1:" + server.getAddress().getPort() + "/good.yas", "--silent", "-args", "a", "b"));
    } finally {
      server.stop(0);
    }

    // -d connects out to a debugger, which is sent the variables at the breakpoint
    write("debug.yas", "$x = 41\n#breakpoint#\nprint($x + 1)\n");
    // ZPE connects out to this listener; the reader answers continue to the breakpoint message so
    // the script goes on, and keeps reading until ZPE closes the link.
    try (ServerSocket debugger = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
        try (Socket s = debugger.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter reply = new PrintWriter(s.getOutputStream(), true)) {
          StringBuilder lines = new StringBuilder();
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.append(line).append('\n');
            if (line.contains("breakpoint_hit")) {
              reply.println("continue");
            }
          }
          return lines.toString();
        } catch (Exception e) {
          return e.toString();
        }
      });
      assertEquals("42\n", out("-d", "debug.yas", "-port", "" + debugger.getLocalPort(), "--silent"));
      // The variables sent at the breakpoint include $x with the value 41 set before it.
      assertTrue(seen.get(30, TimeUnit.SECONDS).contains("\"$x\":{\"value\":\"41\""));
    }

    write("page.ywp", "<p><?ywp print(\"Sum: \" & (2 + 3)) ywp?></p>");
    // Code inside the ywp tags runs, and what it prints takes the place of the tags in the page.
    assertTrue(out("-w", "page.ywp", "--silent").startsWith("<p>Sum: 5"));
  }

  @Test
  void yassErrorUnderRunIsPrintedWithoutATrace() throws Exception {
    write("div.yas", "print(\"before\")\nprint(1 / 0)\nprint(\"after\")\n");
    // The run stops at the error: only its message is printed, with no Java trace, and after is
    // never printed.
    assertEquals("before\nDivision by zero.\n", out("-r", "div.yas", "--silent"));
  }

  @Test
  void compileRunAndInspectExecutables() throws Exception {
    // -o app writes app.yex, and the status 0x00 marks a good compile.
    assertTrue(out("-c", "good.yas", "--silent", "-o", "app").contains("Status code: 0x00."));
    // A compiled program run directly gets the following words as its arguments and prints main's
    // result without Returned:.
    assertEquals("Hello 42\narg one\ndone\n", out("app.yex", "one"));
    assertTrue(out("app.yex", "--info").contains("Compiler version     : " + ZPECore.getVersionNumber()));
    out("-c", "good.yas", "--silent", "-o", "locked", "-k", "pw123");
    assertEquals("Hello 42\ndone\n", out("locked.yex", "-k", "pw123"));
    // A failed compile reports 0x01 and leaves no file behind.
    assertTrue(out("-c", "bad.yas", "--silent", "-o", "broken").contains("Status code: 0x01."));
    assertFalse(Files.exists(dir.resolve("broken.yex")));
    // a file holding a class that no compiled program holds is refused, not built
    YASSCompiler.YASSCompiledExecutable other = new YASSCompiler.YASSCompiledExecutable();
    other.program = new File("data.txt");
    try (ObjectOutputStream file = new ObjectOutputStream(Files.newOutputStream(dir.resolve("other.yex")))) {
      file.writeObject(other);
    }
    assertEquals("Version could not be ascertained from the file.\n", out("other.yex", "--info"));
  }

  @Test
  void nativeBinaryPayloadIsReadBackAndRuns() throws Exception {
    // The piped Greeter answers the name prompt, and the manifest checked below carries that name.
    assertTrue(zpe("Greeter\n", "-c", "good.yas", "--native", "-o", "greeter", "--silent").out().contains("Status code: 0x00."));
    // A native start reads the payload from the end of its own binary, whatever comes before it.
    Path binary = dir.resolve("binary");
    // Arbitrary leading bytes come first and the compiled output is appended after them, so the
    // loader has to find the payload from the end of the file.
    Files.write(binary, new byte[]{0x7f, 'E', 'L', 'F', 1, 2, 3});
    Files.write(binary, Files.readAllBytes(dir.resolve("greeter")), java.nio.file.StandardOpenOption.APPEND);
    ZPEBundledAppPackage app = ZPEBundledAppPackage.fromZipBytes(ZPEBundledAppLoader.loadBundledPayload(binary));
    assertTrue(app.getManifestJson().startsWith("{\"name\":\"Greeter\",\"wait\":\"false\""));
    HashMap<String, ZPEType> params = new HashMap<>();
    ZPEList argv = new ZPEList();
    argv.addAll(List.of("x"));
    params.put("$args", argv);
    // The payload's AST runs in-process with $args set to a list holding x, and what it prints is
    // captured.
    assertEquals("Hello 42\narg x\n", YASS.output(rt -> ZPEKit.runCode(rt, IAST.fromBytes(app.getAstBytes()), params)));
    // A file with no payload gives null.
    assertEquals(null, ZPEBundledAppLoader.loadBundledPayload(dir.resolve("good.yas")));
  }

  @Test
  void interactive() throws Exception {
    assertEquals("42\n", out("-i", "print(6 * 7)", "--silent"));
    // Through stdin: a function definition, a call to it, an unclosed print( that reports the end
    // of the code, then exit(), which ends the session before after is printed.
    String session = zpe("$x = 5\nfunction sq($n)\n  return $n * $n\nend function\nprint(sq($x))\nprint(\n\nexit()\nprint(\"after\")\n",
        "-i", "--silent").out();
    assertTrue(session.contains("25\n") && session.contains("reached the end of the code"), session);
    assertFalse(session.contains("after"), session);
  }

  @Test
  void helpManualVersionAndCopyright() throws Exception {
    assertTrue(out("-h", "--silent").startsWith("\"-h bytes\""));
    assertTrue(out("-h", "bytes", "--silent").contains(" 12 : FUNCTION"));
    assertTrue(out("-h", "changes", "--silent").startsWith("ZPE 1.14.6 \"St Andrewgate\""));
    assertTrue(out("-h", "commands", "--silent").contains("print({mixed} value"));
    assertTrue(out("-h", "keywords", "--silent").startsWith("module, if, else"));
    assertTrue(out("-h", "config", "--silent").contains("The plugin directory for the application can be found at:"));
    assertTrue(out("--man", "print", "--silent").contains("Minimum permission level: none"));
    assertTrue(out("--man", "print", "--json", "--silent").contains("\"header\":\"print ({mixed} value"));
    assertTrue(out("--version", "--json").contains("\"version\":\"" + ZPECore.getVersionNumber() + "\""));
    assertTrue(out("--copyright", "--silent").startsWith("ZPE Programming Environment\nCopyright"));
  }

  @Test
  void propertiesCacheAndInstall() throws Exception {
    Run none = zpe("", "--properties", "--silent");
    // In this test's fresh home there is no properties file yet, so --properties exits with 1.
    assertEquals(1, none.code());
    assertTrue(none.out().contains("Properties file does not exist."));
    // --configure creates the properties file that the calls below edit and list.
    out("--configure", "--silent");
    assertTrue(out("--properties", "-k", "USE_ZPEC", "-v", "true", "--silent").contains("Value for USE_ZPEC is set to true"));
    assertTrue(out("--properties", "--silent").contains("USE_ZPEC : true"));
    // With USE_ZPEC true, running good.yas leaves a cache listed under the script's full path, and
    // purge then removes it.
    out("-r", "good.yas", "--silent");
    assertTrue(out("--zpec", "list", "--silent").contains(dir.resolve("good.yas").toString()));
    out("--zpec", "purge", "--silent");
    assertTrue(out("--zpec", "list", "--silent").contains("No ZPEC caches are currently installed."));

    // With the properties file gone, --install asks a question that the piped y answers, then
    // installs the standard library that std.yas imports.
    Files.delete(home.resolve("zpe.properties"));
    assertTrue(zpe("y\n", "--install", "--silent").out().contains("The standard library has been installed"));
    write("std.yas", "import \"stdLib\"\nprint(factorial(5) & \" \" & max_of(2, 9))\n");
    assertEquals("120 9\n", out("-r", "std.yas", "--silent"));
  }

  @Test
  void examplePluginAndTranspiler() throws Exception {
    // Builds the example plugin and transpiler into the plugins and transpilers folders of this
    // test's home.
    Path plugin = build("plugin/Plugin.java", home.resolve("plugins").resolve("zpe.lib.example.jar"));
    build("transpiler/Transpiler.java", home.resolve("transpilers").resolve("transpiler-python.jar"));
    String info = out("--plugins", "--info", "--json", "--silent");
    assertTrue(info.contains("\"functions\": [\n      \"reverse_text\"\n    ]") && info.contains("\"Counter\""), info);
    // The piped n answers the vetting prompt.
    assertTrue(zpe("n\n", "--plugins", plugin.toString(), "--vet", "--silent").out().contains("Result: PASS"));
    assertTrue(out("--plugins", "good.yas", "--vet", "--silent").contains("The plugin good.yas is not a valid plugin."));
    // The validator reads the plugin's path from stdin.
    assertTrue(zpe(plugin + "\n", "--tools", "plugin_validator", "--silent").out().contains("loaded correctly but is not a trusted plugin"));
    write("plugin.yas", "import \"zpe.lib.example\"\nprint(reverse_text(\"abc\"))\n$c = new Counter()\n$c->increment(2)\nprint($c->increment(3))\n");
    // reverse_text and Counter come from the built plugin, and increments of 2 then 3 give 5.
    assertEquals("cba\n5\n", out("-r", "plugin.yas", "--silent"));

    write("export.yas", "function add($a, $b)\n  if ($a > $b)\n    return $a\n  end if\n  return $a + $b * 2\nend function\nprint(add(1, 2))\n");
    // -t Python picks the transpiler jar built above, -n names the output and -o writes it to
    // adder.py.
    out("-e", "export.yas", "-t", "Python", "-n", "Adder", "-o", "adder.py", "--silent");
    assertEquals("# Adder: written from YASS by the example transpiler\ndef add(a, b):\n    if (a > b):\n        return a\n"
        + "    return (a + (b * 2))\nprint(add(1, 2))\n", Files.readString(dir.resolve("adder.py")));
    // A language with no transpiler jar is reported as not found.
    assertTrue(out("-e", "export.yas", "-t", "Cobol", "--silent").contains("The specified transpiler was not found"));
  }

  @Test
  void promptsArgumentsAndPasscodes() throws Exception {
    // Each piped answer reaches its own prompt: name, "n" to change the author, then the author.
    assertTrue(zpe("Named\nn\nAnn\n", "-c", "good.yas", "-o", "named").out().contains("Status code: 0x00."));
    assertTrue(out("named.yex", "--info").contains("File name            : Named\nAuthor               : Ann"));
    out("-c", "good.yas", "--silent", "-o", "locked", "-k", "pw123");
    // -k and its value may sit anywhere among the program's arguments and are not passed on to it;
    // the same holds for --error and its value.
    assertEquals("Hello 42\narg a\narg b\ndone\n", out("locked.yex", "a", "-k", "pw123", "b", "--silent"));
    assertEquals("Hello 42\narg a\narg b\ndone\n", out("locked.yex", "a", "--error", "2", "b", "-k", "pw123", "--silent"));
    // Without -k the password is read from stdin after a prompt.
    assertEquals(new Run(0, "Please insert the password for the compiled ZPE/YASS file locked.yex.\nHello 42\narg a\ndone\n"),
        zpe("pw123\n", "locked.yex", "a", "--silent"));
    // A wrong password exits with 1.
    assertEquals(new Run(1, "The password given is incorrect.\n"), zpe("", "locked.yex", "-k", "nope", "--silent"));
  }

  @Test
  void exitStatusesAndErrorMessages() throws Exception {
    int free, pm;
    // Two ports are taken and at once released: free is left with no listener, and pm goes to the
    // package-manager server.
    try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
      free = a.getLocalPort();
      pm = b.getLocalPort();
    }
    Thread server = new Thread(() -> {
      try {
        ZPEPMServer.start(pm, 0);
      } catch (Exception ignored) {
      }
    });
    // A daemon thread, so the server cannot keep the test JVM alive.
    server.setDaemon(true);
    server.start();
    Run nativeBad = zpe("Bad\n", "-c", "bad.yas", "--native", "-o", "bad.bin", "--silent");
    assertTrue(nativeBad.code() == 1 && nativeBad.out().endsWith("Status code: 0x01. Unsuccessful compile.\n"), nativeBad.out());
    // An unclosed call under -i exits with 255 and the syntax error.
    assertEquals(new Run(255, "Syntax error on line 1: expected `)` to close the arguments but reached the end of the code.\n"),
        zpe("", "-i", "print(\"a\"", "--silent"));
    assertEquals(new Run(1, "File could not be opened.\n"), zpe("", "-h", "doc", "-f", "missing.yex", "--silent"));
    assertTrue(out("--man", "Math::", "--silent").contains("No manual entry found."));
    assertTrue(out("--man", "::", "--silent").contains("No manual entry found."));
    // Nothing listens on free, so -d reports that it could not connect.
    assertTrue(out("-d", "good.yas", "-port", "" + free, "--silent").contains("Could not connect to the debugger on port " + free));
    // -n pointed at a port with nothing listening exits with 1.
    assertEquals(1, zpe("", "-n", "" + free, "-h", "localhost", "-r", "return 1", "--silent").code());
    write("record.yas", "record Point2 {\n  $x\n  $y\n}\nprint(new Point2(1, 2, 3))\n");
    // Extra record arguments bring a warning and are dropped, so Point2 keeps x = 1 and y = 2.
    assertEquals("ZPE WARNING : too many arguments for the record Point2.\nrecord structure Point2 {mixed x = 1, mixed y = 2}\n",
        out("-r", "record.yas", "--silent"));
    write("pm.yas", "print(\"from pm \" & 5)\n");
    // -l with -p runs the script through the server started above.
    assertEquals(new Run(0, "from pm 5\n\n"), zpe("", "-l", "pm.yas", "-p", "" + pm));
  }

  @Test
  void parsersKeepEveryGroupAndKey() throws Exception {
    // A repeated [g] group is merged, keeping a and then c.
    assertEquals("[top=>0, g=>[a=>1, c=>3], h=>[b=>2]]", new ZenithINIParser().parseINIToMap("top=0\n[g]\na=1\n[h]\nb=2\n[g]\nc=3\n").toString());
    // In JBML, b = a takes a's value, and d = c inside the group takes c's.
    assertEquals("[a=>x, b=>x, g=>[c=>1, d=>1]]", new ZenithJBMLParser().parseJBMLToMap("a = \"x\"\nb = a\n[g]\nc = 1\n[g]\nd = c\n").toString());
    ZPEList row = new ZPEList();
    row.addAll(List.of(new ZPEString("x"), new ZPEString("y")));
    assertEquals("\"x\",\"y\"", new ZenithCSVParser().ZPEList_To_CSV(row));
    row.add(new ZPEString("a\"b"));
    // The quote inside a"b survives writing and reading, and an empty field reads back as an empty
    // item.
    assertEquals("[[x, y, a\"b], [1, , 3]]", new ZenithCSVParser().CSV_String_To_ZPEList(new ZenithCSVParser().ZPEList_To_CSV(row) + "\n1,,3").toString());
    // Empty list and map bodies spread over two lines parse as empty.
    assertEquals("[a=>[], b=>[=>]]", new ZenithJBMLParser().parseJBMLToMap("a = [\n]\nb = {\n}\n").toString());
  }

  /** Compiles a stubs/ source against ZPE and jars its classes, as the README's command does. */
  static Path build(String source, Path jar) throws Exception {
    // Classes go into a fresh folder inside the class temporary folder.
    Path classes = Files.createTempDirectory(dir, "classes");
    // javac returns 0 when the source builds; the stubs path is relative to the test JVM's working
    // directory.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp",
        classPath(), Path.of("stubs", source).toString()));
    Files.createDirectories(jar.getParent());
    // Files.list is not recursive, so only the class files at the folder's top are jarred, under
    // their bare names, which fits sources declared without a package.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); var files = Files.list(classes)) {
      for (Path f : files.toList()) {
        out.putNextEntry(new ZipEntry(f.getFileName().toString()));
        out.write(Files.readAllBytes(f));
      }
    }
    return jar;
  }
}
