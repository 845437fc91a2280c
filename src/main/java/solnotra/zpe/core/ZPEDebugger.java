/*
 * Links a running program to a debug front end over TCP, one JSON object per line. The constructor
 * marks the runtime as debugging and connects with retries; onBreakpoint then sends the current
 * variables and blocks until a command arrives, returning 0 for continue, 1 for step or 2 for
 * stop. On the front-end side, respond accepts one connection on a background thread, decodes each
 * breakpoint_hit event and passes it, with a BreakPoint whose actions write commands back on that
 * socket, to every listener in a static list shared by all instances.
 */
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ZPEDebugger {

  private Socket debugSocket;
  private BufferedReader debugIn;
  private PrintWriter debugOut;
  private ZPERuntimeEnvironment env;

  @FunctionalInterface
  public interface BreakPointStopAction {
    void stop();
  }

  @FunctionalInterface
  public interface BreakPointResumeAction {
    void resume();
  }

  @FunctionalInterface
  public interface BreakPointStepAction {
    void step();
  }

  public interface BreakPointReachedListener {
    void onBreakPointReached(BreakPoint breakPoint, ZPEMap vars);
  }

  /**
   * Listeners are called on the respond thread, in the order they were added.
   */
  private static final ArrayList<BreakPointReachedListener> breakPointReachedListeners = new ArrayList<>();

  public static class BreakPoint {
    private final BreakPointResumeAction resume;
    private final BreakPointStopAction stop;
    private final BreakPointStepAction step;

    /**
     * The JSON line exactly as received, before decoding.
     */
    private final String rawEventLine;

    public BreakPoint(
        BreakPointResumeAction resume,
        BreakPointStopAction stop,
        BreakPointStepAction step, String rawEventLine
    ) {
      this.resume = resume;
      this.stop = stop;
      this.step = step;
      this.rawEventLine = rawEventLine;
    }

    public void stopExecution() {
      ZPECore.log("Stopping breakpoint");
      stop.stop();
    }

    public void stepOver() {
      ZPECore.log("Step over breakpoint");
      step.step();
    }

    public void resume() {
      ZPECore.log("Resuming breakpoint");
      resume.resume();
    }

    public String getRawEventLine() {
      return rawEventLine;
    }
  }

  public static void addBreakPointReachedListener(BreakPointReachedListener listener) {
    breakPointReachedListeners.add(listener);
  }

  ZPEDebugger(ZPERuntimeEnvironment env, String host, int port) throws IOException {
    this.env = env;
    // These flags are set before connecting, so they stay set even when the connection attempt
    // throws.
    env.isDebugging = true;
    env.useZPEEvents = true;
    connectToDebugger(host, port);
  }

  private void connectToDebugger(String host, int port) throws IOException {
    IOException last = null;
    // Up to 20 attempts 100 ms apart, about two seconds in all; each failure is kept in last, so
    // the final one is rethrown. An interrupted sleep does not end the loop.
    for (int i = 0; i < 20; i++) {
      try {
        debugSocket = new Socket(host, port);
        debugIn = new BufferedReader(new InputStreamReader(debugSocket.getInputStream()));
        debugOut = new PrintWriter(debugSocket.getOutputStream(), true);
        sendDebugEvent("connected", "\"status\":\"ok\"");
        return;
      } catch (IOException e) {
        last = e;
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {

        }
      }
    }
    throw last != null ? last : new IOException("Could not connect to debugger");
  }

  /**
   * Runs the debugger at a park point in execution.
   *
   */
  int onBreakpoint(ZPEMap vars) throws MalformedJSONException {
    ZenithJSONParser parser = new ZenithJSONParser();
    ZPEMap map = new ZPEMap();
    map.put("event", "breakpoint_hit");
    // The line field is always sent as the fixed string "0".
    map.put("line", "0");
    map.put("vars", vars);

    String varData = parser.jsonEncode(map);

    ZPECore.log(varData);
    // debugOut was created with auto-flush, so the event is sent before this thread blocks waiting
    // for a reply.
    debugOut.println(varData);
    return waitForDebuggerCommand();
  }

  /**
   * Lines with no command word are skipped. The checks are ordered substring matches, so a line
   * holding both "continue" and "stop" returns 0. End of stream returns -1, and a read error
   * returns 2, the same as stop.
   */
  private int waitForDebuggerCommand() {
    try {
      String line;
      while ((line = debugIn.readLine()) != null) {
        if (line.contains("continue")) return 0;
        if (line.contains("step")) return 1;
        if (line.contains("stop")) return 2;
      }
      return -1;
    } catch (IOException e) {
      return 2;
    }
  }

  /**
   * The payload is inserted unescaped, so it must already be valid JSON members:
   * "\"status\":\"ok\"" gives {"event":"connected","status":"ok"}. Nothing is sent before a
   * connection exists.
   */
  public void sendDebugEvent(String event, String payload) {
    if (debugOut != null) {
      debugOut.println("{\"event\":\"" + event + "\"," + payload + "}");
    }
  }

  private String escapeJson(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Runs the thread that listens and responds to commands.
   * A callback is run on the parsed command.
   *
   * @param debugServer the server to read from
   */
  public static void respond(ServerSocket debugServer) {
    ZenithJSONParser parser = new ZenithJSONParser();
    ServerSocket finalDebugServer = debugServer;
    new Thread(() -> {
      try {
        Socket s = finalDebugServer.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        String line;
        boolean loop = true;
        // readLine runs before loop is tested, so after done or failure one more line is read
        // before the loop ends.
        while ((line = in.readLine()) != null && loop) {
          try {
            // Each line must decode to a map with an event key; unknown events are ignored.
            ZPEMap pline = ((ZPEMap) parser.jsonDecode(line, false));
            String event = pline.get("event").toString();
            switch (event) {
              case "breakpoint_hit":
                Object varsObject = pline.get("vars");
                ZPEMap vars = (ZPEMap) varsObject;

                // Each action writes one command word and a newline, matching the substring checks
                // in waitForDebuggerCommand.
                BreakPoint breakPoint = new BreakPoint(
                    () -> {
                      out.write("continue\n");
                      out.flush();
                    },
                    () -> {
                      out.write("stop\n");
                      out.flush();
                    },
                    () -> {
                      out.write("step\n");
                      out.flush();
                    },
                    line
                );
                for (BreakPointReachedListener listener : breakPointReachedListeners) {
                  listener.onBreakPointReached(breakPoint, vars);
                }
                break;
              case "done":
                loop = false;
                break;
              case "failure":
                System.out.println("failure");
                loop = false;
                break;

            }
          } catch (MalformedJSONException e) {
            // Malformed JSON ends this thread by escaping as an unchecked exception.
            throw new RuntimeException(e);
          }

        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }, "zpe-debug-accept").start();
  }

}
