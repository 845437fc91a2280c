package solnotra.zpe.zpe_pm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENWebParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ZPE-PM on loopback, as `zpe -p PORT -v 2` and `zpe -l FILE -p PORT` run it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZPEPMTest {

  private static String stream(int port, Path file) throws Exception {
    StringBuilder got = new StringBuilder();
    ZPEPMClient.ZPEPMStreamListener listener = new ZPEPMClient.ZPEPMStreamListener() {
      @Override
      public void onStdout(String data) {
        got.append(data);
      }

      @Override
      public void onStderr(String data) {
        got.append("stderr:").append(data);
      }

      @Override
      public void onEnd(boolean ok, String error, long execMs) {
        got.append(ok ? "|ok" : "|failed: " + error);
      }
    };
    for (int i = 0; ; i++) {
      try {
        new ZPEPMClient().streamFile("localhost", port, file.toString(), listener);
        return got.toString();
      } catch (ConnectException e) {
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @Test
  void streamsTheOutputOfEachFileTypeAndLogsRepliesWithoutIt(@TempDir Path dir) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Thread server = new Thread(() -> {
      try {
        ZPEPMServer.start(port, 2);
      } catch (Exception ignored) {
      }
    });
    server.setDaemon(true);

    Path yas = Files.writeString(dir.resolve("a.yas"), "print(\"yas \" + 6 * 7)\nprint(\"two\")");
    Path yex = dir.resolve("b.yex");
    ZPEKit.compile("print(\"yex\")", yex.toString(), "b", "tester", true);
    Path ywp = Files.writeString(dir.resolve("c.ywp"), "<p><?ywp print(\"ywp\") ywp?></p>");
    Path yep = dir.resolve("d.yep");
    YASSExecutablePage.save(new YASSExecutablePage(new ZENWebParser(5).parseToIAST("<i><?ywp print(\"yep\") ywp?></i>")), yep.toString());

    PrintStream stdout = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      server.start();
      assertEquals("yas 42\ntwo\n|ok", stream(port, yas));
      assertEquals("yex\n|ok", stream(port, yex));
      assertEquals("<p>ywp\n</p>|ok", stream(port, ywp));
      assertEquals("<i>yep\n</i>|ok", stream(port, yep));
    } finally {
      System.setOut(stdout);
    }
    // At -v 2 each reply is logged without its output.
    assertTrue(log.toString().contains("\"exec_ms\""), log.toString());
    assertFalse(log.toString().contains("yas 42"), log.toString());
  }
}
