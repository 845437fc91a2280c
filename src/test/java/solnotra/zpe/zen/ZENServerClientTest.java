package solnotra.zpe.zen;

import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZENAuthenticationException;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZEN remote shell on loopback, as `zpe -n PORT [-k key]` and `zpe -n PORT -h localhost [-k key] [-r code]`
 * run it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZENServerClientTest {

  private static int startServer(String password) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Thread server = new Thread(() -> new ZENServer().Start(port, 5, password, null));
    server.setDaemon(true);
    server.start();
    return port;
  }

  /** The server re-opens its socket around each accept, so a first connection may be refused. */
  private static void connect(ZENClient client) throws Exception {
    for (int i = 0; ; i++) {
      try {
        client.openConnection();
        return;
      } catch (ConnectException e) {
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  private static void allowServerCommands(boolean allow) throws Exception {
    Field f = ZPEInstance.class.getDeclaredField("ALLOW_SERVER_COMMANDS");
    f.setAccessible(true);
    f.setBoolean(null, allow);
  }

  @Test
  void oneShotCodeRunsOnTheServerOverThePasswordProtectedLink() throws Exception {
    int port = startServer("open sesame");
    ZENClient client = new ZENClient("localhost", "open sesame", port, new ZPERuntimeEnvironment(5));
    connect(client);

    assertEquals("42", String.valueOf(client.sendZPECommand("$x = 6\n$y = $x * 7\nreturn $y")));
  }

  @Test
  void serverClosesTheLinkOfAClientThatLeavesWithoutClosing() throws Exception {
    ZENClient client = new ZENClient("localhost", startServer(null), null);
    connect(client);
    client.kkSocket.shutdownOutput();
    client.kkSocket.setSoTimeout(5000);
    assertNull(client.in.readLine());
  }

  @Test
  void wrongPasswordAndDisallowedCommandsAreRefused() throws Exception {
    int port = startServer("right");
    assertThrows(ZENAuthenticationException.class, () -> connect(new ZENClient("localhost", "wrong", port, null)));

    ZENClient client = new ZENClient("localhost", "right", port, null);
    connect(client);
    PrintStream stdout = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    System.setOut(new PrintStream(seen, true));
    try {
      allowServerCommands(false);
      client.sendCommand("ls");
    } finally {
      System.setOut(stdout);
    }
    assertTrue(seen.toString().contains("This command is not accepted"), seen.toString());
  }

  @Test
  void shellPutsRunsAndGetsFiles(@TempDir Path dir) throws Exception {
    Path src = Files.writeString(dir.resolve("src.txt"), "put me");
    // Server commands take paths relative to the server's working directory.
    Path dest = Path.of("zen-put-" + System.nanoTime() + ".txt");
    Path served = Files.writeString(dir.resolve("zen-get-" + System.nanoTime() + ".txt"), "got me");
    Path received = Path.of(served.getFileName().toString());
    String installPath = ZPEInstance.INSTALL_PATH;
    PrintStream stdout = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    PipedOutputStream keys = new PipedOutputStream();
    try {
      ZPEInstance.INSTALL_PATH = dir + "/";
      allowServerCommands(true);
      int port = startServer(null);
      ZENClient client = new ZENClient("localhost", port, null);
      connect(client);
      client.reader = LineReaderBuilder.builder().terminal(new DumbTerminal(new PipedInputStream(keys), new ByteArrayOutputStream())).build();
      System.setOut(new PrintStream(seen, true));
      Thread shell = new Thread(() -> {
        try {
          client.maintainConnection();
        } catch (Exception ignored) {
        }
      });
      shell.setDaemon(true);
      shell.start();

      PrintStream typed = new PrintStream(keys, true);
      typed.println("put " + src + " " + dest);
      typed.println("return 40 + 2");
      typed.println("cat " + dest);
      typed.println("get " + dir.resolve("missing.txt"));
      typed.println("get " + served);
      for (int i = 0; i < 100 && !(Files.exists(received) && Files.size(received) > 0); i++) {
        Thread.sleep(100);
      }
      System.setOut(stdout);

      assertEquals("put me", Files.readString(dest));
      assertEquals("got me", Files.readString(received));
      // The client prints each reply on a line of its own; the server logs only "Result: 42".
      assertTrue(seen.toString().lines().anyMatch("42"::equals), seen.toString());
      assertTrue(seen.toString().lines().anyMatch("put me"::equals), seen.toString());
    } finally {
      System.setOut(stdout);
      ZPEInstance.INSTALL_PATH = installPath;
      allowServerCommands(false);
      keys.close();
      Files.deleteIfExists(received);
      Files.deleteIfExists(dest);
    }
  }
}
