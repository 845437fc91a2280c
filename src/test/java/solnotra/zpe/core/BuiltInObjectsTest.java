/*
 * Runs short YASS programs through `YASS.run` and compares each run's whole printed output, where
 * every print ends with a newline. Programs that need files take a temporary folder through
 * `formatted`, with backslashes turned into forward slashes. Network tests bind to loopback on
 * free ports, and the one global option changed is reset in a finally block.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.zen.ZENServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The built-in objects and static modules, each used from a short YASS program.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BuiltInObjectsTest {

  @Test
  void dateMathHtmlBuilderConverterAndPoint() throws Exception {
    // Worked values: 86400000 ms is one day after the epoch, so the year is 1970; 9 + 8 + 1 + 3 =
    // 21; π rounded to five places is 3.14159; and 100 °C is 212 °F.
    assertEquals("86400000\n1970\n21\n3.14159\n&lt;a &amp; b&gt;\n<p class=\"x\">hi</p>\n212\njava.awt.Point[x=3,y=4]\n", YASS.run("""
        $d = new Date(86400000)
        print($d->get_time())
        print($d->format("yyyy"))
        print(Math~sqrt(81) + Math~pow(2, 3) + Math~abs(-1) + Math~round(2.6))
        print(Math~round(Math~PI * 100000) / 100000)
        print(HTMLBuilder~escape("<a & b>"))
        print(HTMLBuilder~tag("p", "hi", ["class" => "x"]))
        $c = new Converter()
        print($c->temperature()->set_value(100, "C")->to_fahrenheit())
        $p = new Point(3, 4)
        print($p)
        """));
  }

  @Test
  void objectsAndTypesGiveTheDocumentedResults(@TempDir Path dir) throws Exception {
    java.nio.file.Files.writeString(dir.resolve("l.txt"), "alpha\nbeta\n");
    // Expected lines in order: the bad expression compiles to false and evaluates to 0; `&` joins
    // the two save results into truetrue; a new pixel is [0, 0, 0, 0]; the known token if gets
    // bytecode 1 and the unknown x gets -1; alpha is read, then null after reopening; where keeps
    // only b=>5; 1.5 + 0.5 indexes key 2; the tuple yields 5 and a; and "Z" comes back from get.
    assertEquals("false\n0\ntruetrue\n[0, 0, 0, 0]\n{bytecode : 1, text : if}\n{bytecode : -1, text : x}\nalpha\nnull\n[b=>5]\ntwo\n5\na\nZ\n",
        YASS.run("""
        $c = new Calculator()
        $c->set_expression("2 * 3")
        $c->compile()
        $c->set_expression("2 * * (")
        print($c->compile())
        print($c->evaluate())
        $i = new Image()
        $i->new_image(2, 2)
        print($i->save("%1$s/a.PNG") & $i->save("%1$s/a.jpeg"))
        print($i->get_pixel(0, 0, false))
        $p = new Parser()
        $p->set_tokens(["if" => 1])
        $p->read("if x")
        while ($p->has_next())
          print($p->parse())
        end while
        $f = new SequentialFile()
        $f->open("%1$s/l.txt")
        $f->read_line()
        print($f->get_current())
        $f->open("%1$s/l.txt")
        print($f->get_current())
        $m = ["a" => 1, "b" => 5]
        print($m.where(function($k, $v) { return $v > 2 }))
        $n = [2 => "two"]
        print($n[1.5 + 0.5])
        $t = (number, string)
        $t(5, "a")
        each ($t as $x)
          print($x)
        end each
        $s = "Z"
        print($s.get("any"))
        """.formatted(dir.toString().replace("\\", "/"))));
    // A static, global switch; with base 1, index 1 gives the first character, and the finally
    // block sets it back for other tests.
    ZPEInstance.OPTION_BASE_1 = true;
    try {
      assertEquals("H\n", YASS.run("$s = \"Hi\"\nprint($s.get(1))"));
    } finally {
      ZPEInstance.OPTION_BASE_1 = false;
    }
  }

  @Test
  void sqliteQueriesAndUpdatesWithParameters(@TempDir Path dir) throws Exception {
    // Forward slashes keep the path valid inside the program's string literal.
    String db = dir.resolve("t.db").toString().replace("\\", "/");
    // Each insert prints 1, the query returns a list of maps, and `[0]["name"]` reads bob from it.
    assertEquals("1\n1\n[[name=>bob]]\nbob\n", YASS.run("""
        $db = new SQLite()
        $db->open("%s")
        $db->execute("create table t (id integer, name text)")
        print($db->execute("insert into t values (?, ?)", [1, "ann"]))
        print($db->execute("insert into t values (?, ?)", [2, "bob"]))
        $rows = $db->query("select name from t where id > ?", [1])
        print($rows)
        print($rows[0]["name"])
        $db->close()
        """.formatted(db)));
  }

  @Test
  void inputReadsLinesAndNumbersFromStandardInput() throws Exception {
    // Standard input is replaced for the run and restored in finally; the 21 read as a number
    // doubles to 42.
    InputStream in = System.in;
    System.setIn(new ByteArrayInputStream("21\nhello there\n".getBytes(StandardCharsets.UTF_8)));
    try {
      assertEquals("42\nhello there\n", YASS.run("""
          $n = Input~read_number()
          $l = Input~read_line()
          print($n * 2)
          print($l)
          """));
    } finally {
      System.setIn(in);
    }
  }

  @Test
  void socketTalksToALoopbackServer() throws Exception {
    // Port 0 lets the system pick a free port, with a backlog of 1 on loopback only.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Serves one connection: it reads one line and replies with that line prefixed by "echo ".
      Thread echo = new Thread(() -> {
        try (Socket s = server.accept();
             BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter w = new PrintWriter(s.getOutputStream(), true)) {
          w.println("echo " + r.readLine());
        } catch (Exception e) {
          // the program's read then fails
        }
      });
      echo.start();
      assertEquals("echo hello\n", YASS.run("""
          $s = new Socket()
          $s->connect("127.0.0.1", %d)
          $s->send("hello")
          print($s->read_line())
          $s->close()
          """.formatted(server.getLocalPort())));
    }
  }

  @Test
  void zenClientRunsCodeOnAZenServer() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The socket is used only to learn a free port and is closed before the server binds it.
      port = s.getLocalPort();
    }
    Thread server = new Thread(() -> new ZENServer().Start(port, 5, "pw", null));
    // A daemon thread does not keep the JVM running after the test.
    server.setDaemon(true);
    server.start();
    // the server may not listen yet: the program is run again until it connects
    String program = """
        $z = new ZENClient()
        if ($z->connect("127.0.0.1", %d, "pw"))
          print($z->send("return 6 * 7"))
          $z->close()
        end if
        """.formatted(port);
    String out = "";
    // Up to 50 tries, 100 ms apart; a failed connect skips the if body and prints nothing, so an
    // empty output means try again.
    for (int i = 0; i < 50 && out.isEmpty(); i++) {
      Thread.sleep(100);
      out = YASS.run(program);
    }
    assertEquals("42\n", out);
  }
}
