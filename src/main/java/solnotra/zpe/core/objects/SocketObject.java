/*
 * Wraps one TCP client socket for scripts, with a line reader and an auto-flushing writer built
 * over it, both using UTF-8. connect fills the three shared fields. send and read_line use only
 * the writer and the reader, and close closes the socket and clears all three fields. send and
 * read_line check their own stream for null, so calling them before connect gives false or
 * undefined instead of an exception.
 */
package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serial;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The Socket object: a TCP client that sends and reads lines of UTF-8 text.
 */
public class SocketObject extends ZPEStructure {

  @Serial private static final long serialVersionUID = 4735090781256130368L;

  /**
   * The socket and both streams are transient, so a serialised object reads back as not connected.
   */
  transient Socket socket = null;
  transient BufferedReader in = null;
  transient PrintWriter out = null;

  public SocketObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(rt, parent, "Socket");
    addNativeMethod("connect", new connect_Command());
    addNativeMethod("send", new send_Command());
    addNativeMethod("read_line", new read_line_Command());
    addNativeMethod("close", new close_Command());
  }

  class connect_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"host", "port"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "number"};
    }

    /**
     * Connects to the host and port, closing any earlier connection. A failure gives a warning and
     * false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      String host = parameters.get("host").toString();
      // The port arrives as a script value and is read from its text by
      // HelperFunctions.stringToInteger.
      int port = HelperFunctions.stringToInteger(parameters.get("port").toString());
      try {
        // Any earlier socket is closed before the new one is made. new Socket resolves the host
        // and connects, blocking until it succeeds or fails.
        if (socket != null) {
          socket.close();
        }
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        return new ZPEBoolean(true);
      } catch (IOException e) {
        // Only the socket field is reset here, so close reports false after a failed connect.
        socket = null;
        ZPECore.printWarning("Could not connect to " + host + ":" + port + ": " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      // connect asks for permission level 4, while send, read_line and close ask for 0.
      return 4;
    }

    @Override
    public String getName() {
      return "connect";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class send_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * Sends the text followed by a line break; false when not connected or the send failed.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (out == null) {
        return new ZPEBoolean(false);
      }
      // println adds the platform line separator, so the other side receives "hi\r\n" from Windows
      // and "hi\n" from other systems.
      out.println(parameters.get("text").toString());
      // PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only way a
      // failed write shows up here.
      return new ZPEBoolean(!out.checkError());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "send";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class read_line_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    /**
     * Waits for and gives the next line; undefined when not connected or the other side has
     * closed the connection.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (in == null) {
        return ZPECore.UNDEFINED;
      }
      try {
        // readLine blocks until a line ending arrives and strips it. It gives null at the end of
        // the stream, which is returned as undefined, the same as for an unconnected socket.
        String line = in.readLine();
        return line == null ? ZPECore.UNDEFINED : new ZPEString(line);
      } catch (IOException e) {
        ZPECore.printWarning("Could not read from the socket: " + e.getMessage());
        return ZPECore.UNDEFINED;
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "read_line";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }
  }

  class close_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    /**
     * Closes the connection; false if none was open.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (socket == null) {
        return new ZPEBoolean(false);
      }
      try {
        // A failing close is only logged; the fields are still cleared and true is returned.
        socket.close();
      } catch (IOException e) {
        ZPECore.log(e.getMessage());
      }
      // Clearing the streams as well makes send and read_line report "not connected" after close.
      socket = null;
      in = null;
      out = null;
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "close";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }
}
