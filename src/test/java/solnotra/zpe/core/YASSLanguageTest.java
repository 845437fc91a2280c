/*
 * Runs small YASS programs and compares what they print with the expected text. Most tests go
 * through the YASS helper, which gives each program a new runtime with captured output and turns
 * line ends into \n. Other tests compile programs to .yex files with ZPEKit.compile and start them
 * with runApplication, check that a passcode is required, or depend on ZPEPerformanceEnhancedCache
 * keeping a parsed tree keyed by file path. The class-level timeout runs each test on a separate
 * thread, so an interpreter that hangs fails the test instead of stalling the whole run.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * YASS programs through ZPEKit, as the CLI, the editor and the command window run them, each
 * checked by what it prints.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class YASSLanguageTest {

  @Test
  void functionsParametersAndRecursion() throws Exception {
    // Traced results: add gives 5, and fact(10) gives 3628800. dflt(1) uses its default, 1 + 10 =
    // 11, so the global $b = 1000 does not leak into the parameter. unset_param(1) leaves $b unset
    // and prints false, again ignoring the global. sum collects its variadic arguments, 1 + 2 + 3
    // + 4 = 10.
    String program = """
        $b = 1000
        function add($x, $y)
          return $x + $y
        end function
        function fact($n)
          if ($n <= 1)
            return 1
          end if
          return $n * fact($n - 1)
        end function
        function dflt($a, $b = 10)
          return $a + $b
        end function
        function unset_param($a, $b)
          return is_set($b)
        end function
        function sum(...$nums)
          $t = 0
          for each ($nums as $n)
            $t = $t + $n
          end for
          return $t
        end function
        print(add(2, 3))
        print(fact(10))
        print(dflt(1))
        print(dflt(1, 2))
        print(unset_param(1))
        print(sum(1, 2, 3, 4))
        """;
    // Both entry points must print the same text, so runCode and interpret have to agree on every
    // line.
    String expected = "5\n3628800\n11\n3\nfalse\n10\n";
    assertEquals(expected, YASS.run(program));
    assertEquals(expected, YASS.interpret(program));
    // the brace form the command window compiles; runCode gives what main returns
    AtomicReference<Object> result = new AtomicReference<>();
    // output is used here only to get a new runtime. The job returns null because the value under
    // test is stored in result, and the captured printed text is ignored.
    YASS.output(rt -> {
      result.set(ZPEKit.runCode(rt, "function main() {return 1 + 2}", null));
      return null;
    });
    // String.valueOf keeps the check independent of the Java type that runCode returns for main's
    // value, which is 1 + 2 here.
    assertEquals("3", String.valueOf(result.get()));
  }

  @Test
  void topLevelRunsOnceAndBeforeMain() throws Exception {
    // "called" must appear once, so the top-level assignment evaluates f() a single time.
    assertEquals("called\n5\n", YASS.run("""
        function f()
          print("called")
          return 5
        end function
        $x = f()
        print($x)
        """));
    // The top level runs before main, and main sees the global $g set there.
    assertEquals("top\nmain 2\n", YASS.run("""
        print("top")
        $g = 2
        function main()
          print("main " & $g)
        end function
        """));
  }

  @Test
  void callDepthIsReleasedWhenACallFailsAndDeepRecursionStopsCleanly() throws Exception {
    // 8 failures 200 calls deep: a depth counter that leaked would pass the limit of 1024
    assertEquals("Division by zero.\n", YASS.run("""
        function dive($n)
          if ($n == 0)
            return 1 / 0
          end if
          return dive($n - 1)
        end function
        for ($i = 0; $i < 8; $i++)
          try
            dive(200)
          catch $e
            $m = $e->get_message()
          end try
        end for
        print($m)
        """));
    // on a small stack the Java stack runs out first (method calls have no depth limit)
    AtomicReference<Object> out = new AtomicReference<>();
    // A null group puts the thread in the current thread's group, and 256 KiB is the requested
    // stack size. Catching Throwable stores any failure in out, so it shows up as a mismatch in
    // assertEquals instead of being lost on the other thread.
    Thread small = new Thread(null, () -> {
      try {
        out.set(YASS.run("""
            structure R
              function down($n)
                return 1 + $this->down($n + 1)
              end function
            end structure
            try
              $r = new R()
              $r->down(0)
            catch $e
              print($e->get_message())
            end try
            """));
      } catch (Throwable t) {
        out.set(t);
      }
    }, "small-stack", 256 * 1024);
    small.start();
    // join makes sure out is set before the assertion reads it.
    small.join();
    // The overflow must surface as a YASS error that the script's try/catch handles and prints,
    // not as a Java error.
    assertEquals("Stack frame depth exceeded.\n", out.get());
  }

  @Test
  void variablesTypedDeclarationsAndOperators() throws Exception {
    // Traced results: 1 + 2 * 3 ^ 2 = 1 + 2 * 9 = 19, so ^ binds tighter than *. 10 % 3 = 1. 0x1F
    // + 0b101 + 0o17 = 31 + 5 + 15 = 51. $z goes 10, then 14 after += 4, then 2 after /= 7.
    assertEquals("hi 4.5 true\n13\n19\n1\nyes\ndflt\n51\n2\n", YASS.run("""
        string $s = "hi"
        number $n = 4.5
        boolean $b = true
        print($s & " " & $n & " " & $b)
        let $z = 10
        const $C = 3
        print($z + $C)
        print(1 + 2 * 3 ^ 2)
        print(10 % 3)
        print($z > 1 ? "yes" : "no")
        print(null ?? "dflt")
        print(0x1F + 0b101 + 0o17)
        $z += 4
        $z /= 7
        print($z)
        """));
    CompileException e = assertThrows(CompileException.class, () -> YASS.run("print(1)\n$x = 2\nif ($x > 1\n  print(2)\nend if\n"));
    assertTrue(e.getMessage().contains("line 4"), e.getMessage());
  }

  @Test
  void branchesAndLoopsWithBreak() throws Exception {
    // Each loop breaks at a value other than its own exit condition, so the numbers prove break
    // ran: while stops at 3, do at 2, until at 6 (not 7), loop at 8, for at 4 and for-to at 5.
    // switch gets 15, matches no case and runs default.
    assertEquals("mid\nfifteen\ndef\nwhile 3\ndo 2\nuntil 6\nloop 8\nfor 4\nforto 5\n", YASS.run("""
        $x = 15
        if ($x > 20)
          print("big")
        elseif ($x > 10)
          print("mid")
        else
          print("small")
        end if
        when $x
          is 15
            print("fifteen")
          otherwise
            print("other")
        end when
        switch ($x)
          case 1:
            print("one")
            break
          default:
            print("def")
        end switch
        $i = 0
        while ($i < 10)
          $i++
          if ($i == 3)
            break
          end if
        end while
        print("while " & $i)
        $d = 0
        do
          $d++
          if ($d == 2)
            break
          end if
        loop while ($d < 10)
        print("do " & $d)
        $u = 0
        until ($u == 7)
          $u++
          if ($u == 6)
            break
          end if
        end until
        print("until " & $u)
        $c = 0
        loop
          $c++
          if ($c == 8)
            break
          end if
        end loop
        print("loop " & $c)
        for ($j = 0; $j < 10; $j++)
          if ($j == 4)
            print("for " & $j)
            break
          end if
        end for
        for ($k = 0 to 10)
          if ($k == 5)
            print("forto " & $k)
            break
          end if
        end for
        """));
  }

  @Test
  void collectionsAndEach() throws Exception {
    // Lists index from 0, so $l[1] is 20. The slice [1:3] gives [20, 30] and leaves out index 3.
    // "hello"[1] is e. The for each breaks at 3, so $out is "12". each with $k => $v gives key and
    // value pairs, while for each over the map gives only the values.
    assertEquals("20\n[20, 30]\n[5, 20, 30, 40]\n4\n2\ne\n12\na=1\nb=2\nv1\nv2\n", YASS.run("""
        $l = [10, 20, 30, 40]
        print($l[1])
        print($l[1:3])
        $l[0] = 5
        print($l)
        print(count($l))
        $m = ["a" => 1]
        $m["b"] = 2
        print($m["b"])
        print("hello"[1])
        $out = ""
        for each ([1, 2, 3, 4] as $v)
          if ($v == 3)
            break
          end if
          $out = $out & $v
        end for
        print($out)
        each ($m as $k => $v)
          print($k & "=" & $v)
        end each
        for each ($m as $v)
          print("v" & $v)
        end for
        """));
  }

  @Test
  void structuresRecordsAndTryCatch() throws Exception {
    // Brace blocks appear inside a function body and as the body itself. $d->legs() prints "in
    // block" first, and its return value of 4 is dropped. Dog has no constructor of its own, yet
    // "rex" still reaches name. For the record, 9 + 2 = 11. The division throws before "not
    // reached" can print.
    assertEquals("in block\ncat makes a sound\nrex barks\n9\n11\ncaught Division by zero.\n", YASS.run("""
        structure Animal
          $name = "generic"
          function _construct($n)
            $this->name = $n
          end function
          function speak()
            {
              $quiet = true
            }
            return $this->name & " makes a sound"
          end function
        end structure
        structure Dog inherits Animal
          function speak()
          {
            return $this->name & " barks"
          }
          function legs()
            {
              print("in block")
            }
            return 4
          end function
        end structure
        $a = new Animal("cat")
        $d = new Dog("rex")
        $d->legs()
        print($a->speak())
        print($d->speak())
        record Point2 (number $x, number $y)
        $p = new Point2(1, 2)
        $p.x = 9
        print($p.x)
        print($p.x + $p.y)
        try
          $q = 1 / 0
          print("not reached")
        catch $e
          print("caught " & $e->get_message())
        end try
        """));
    // a record method as a statement, and a static method that makes its own structure
    assertEquals("5\n1\n", YASS.run("""
        record R (number $x)
        $r = new R(1)
        $r.set("x", 5)
        print($r.x)
        structure C
          $n = 1
          static function make()
            return new C()
          end function
        end structure
        $c = C::make()
        print($c->n)
        """));
  }

  @Test
  void modulesLambdasArrowsAndTemplates() throws Exception {
    // Traced results: twice(21) is 42 and sqrt(16) prints as 4. The lambda's default $b = 2 gives
    // 6 and 8, while an explicit 3 gives 9. The arrow function gives 4 + 1 = 5. where keeps the
    // entries with values above 2, so only b and c remain. The template evaluates {1 + 2} to 3.
    assertEquals("42\n4\n6\n9\n8\n5\n[b=>5, c=>7]\nHi Bob, 3\n", YASS.run("""
        module Utils
          function twice($v)
            return $v * 2
          end function
        end module
        print(Utils~twice(21))
        print(Math~sqrt(16))
        $f = function($a, $b = 2) { return $a * $b }
        print($f(3))
        print($f(3, 3))
        print($f(4))
        $g = ($x) ==> $x + 1
        print($g(4))
        $m = ["a" => 1, "b" => 5, "c" => 7]
        print($m.where(($k, $v) ==> $v > 2))
        $name = "Bob"
        print(`Hi {$name}, {1 + 2}`)
        """));
    // an arrow expression handed to a function that calls it
    assertEquals("101\ngot x\n", YASS.run("""
        function apply($f, $v)
          return $f($v)
        end function
        function run_cb($cb)
          $cb("x")
        end function
        print(apply(($z) ==> $z + 100, 1))
        run_cb(($s) ==> print("got " & $s))
        """));
  }

  @Test
  void compiledExecutableNeedsItsPasscode(@TempDir Path dir) throws Exception {
    // Each test gets its own @TempDir, so compiled files never carry over between tests.
    String yex = dir.resolve("app.yex").toString();
    String code = """
        structure Calc
          static function pow($n, $p = 2)
            return $n ^ $p
          end function
        end structure
        function main()
          print(Calc::pow(7, 3))
          print(Calc::pow(3))
        end function
        """;
    // The "secret" argument is the passcode that runApplication requires below.
    assertEquals("0", ZPEKit.compile(code, yex, "app", "me", false, true, "secret", null).getName());
    // Traced results: pow(7, 3) is 343, and pow(3) uses the default power 2, giving 9.
    assertEquals("343\n9\n", YASS.output(rt -> ZPEKit.runApplication(rt, yex, new ZPEString[0], "secret", 5)));
    // Both a missing passcode and a wrong one are rejected.
    assertThrows(PasswordException.class, () -> YASS.output(rt -> ZPEKit.runApplication(rt, yex, new ZPEString[0], null, 5)));
    assertThrows(PasswordException.class, () -> YASS.output(rt -> ZPEKit.runApplication(rt, yex, new ZPEString[0], "wrong", 5)));
    // without a main, top-level assignments run in order, as globals, when the program runs
    String top = dir.resolve("top.yex").toString();
    // Compiled with no passcode, so runApplication below passes null.
    ZPEKit.compile("""
        structure A
          $n = 1
        end structure
        function show()
          return $g
        end function
        print("start")
        $g = 5
        $a = new A()
        print($a->n + show())
        """, top, "top", "me", false, true, null, null);
    // "start" prints first. Then 1 + 5 = 6, because show reads the global $g that was assigned
    // before the call.
    assertEquals("start\n6\n", YASS.output(rt -> ZPEKit.runApplication(rt, top, new ZPEString[0], null, 5)));
  }

  @Test
  void varFieldsUnionAndFnParameters() throws Exception {
    assertEquals("6\n5\ngot five\ngot 5\n8\n7\n", YASS.run("""
        structure S
          var $a = 1
          let $b = 2
          $c = 3
          function sum()
            return $this->a + $this->b + $this->c
          end function
        end structure
        print((new S())->sum())
        module M
          var $x = 5
        end module
        print(M~x)
        function show(number|string $v) return "got " & $v end function
        print(show("five"))
        print(show(5))
        function call_it(fn $f, $v) return $f($v) end function
        function plus3($x) return $x + 3 end function
        print(call_it(($x) ==> $x * 2, 4))
        print(call_it(fn plus3, 4))
        """));
  }

  @Test
  void compiledProgramWithMainRunsItsTopLevelFirst(@TempDir Path dir) throws Exception {
    String lib = dir.resolve("geomlib").toString();
    // The library is compiled to lib plus ".yex", while the import below names lib without the
    // extension.
    ZPEKit.compile("function rect_area($w, $h) return $w * $h end function", lib + ".yex", "", "me", false, false, null, null);
    String yex = dir.resolve("use.yex").toString();
    // Backslashes are replaced so the path written inside the YASS string literal contains none on
    // Windows.
    ZPEKit.compile("import \"" + lib.replace("\\", "/") + "\"\n" + """
        print("top")
        function main($args)
          print("area " & rect_area(4, 9))
        end function
        """, yex, "", "me", false, true, null, null);
    // "top" prints before main runs, and main computes the area 4 * 9 = 36 with the imported
    // function.
    assertEquals("top\narea 36\n", YASS.output(rt -> ZPEKit.runApplication(rt, yex, new ZPEString[0], null, 5)));
  }

  @Test
  void secondRunOfAFileComesFromTheAstCache(@TempDir Path dir) throws Exception {
    // Traced: the goto loop raises $i to 1, 2 and then 3, stopping when $i < 3 fails. add(3, 1)
    // then prints 4. A freshly parsed copy of the edited file would print 5.
    Path file = dir.resolve("cached.yas");
    // documentation and labels are maps in the tree
    Files.writeString(file, """
        @doc "Adds"
        function add($a, $b)
          return $a + $b
        end function
        $i = 0
        label top
        $i++
        if ($i < 3)
          goto top
        end if
        print(add($i, 1))
        """);
    String path = file.toString();
    assertEquals("4\n", YASS.output(rt -> ZPEKit.runOrCacheFile(rt, path, new String[0], 5)));
    // The first run parsed the file and stored its tree under the file's path.
    assertTrue(ZPEPerformanceEnhancedCache.getCache().contains(path));
    // same length and time: only the cached tree still adds 1
    FileTime time = Files.getLastModifiedTime(file);
    // Swapping 1 for 2 keeps the file length unchanged, and the next line puts back the old
    // modification time.
    Files.writeString(file, Files.readString(file).replace("add($i, 1)", "add($i, 2)"));
    Files.setLastModifiedTime(file, time);
    assertEquals("4\n", YASS.output(rt -> ZPEKit.runOrCacheFile(rt, path, new String[0], 5)));
  }
}
