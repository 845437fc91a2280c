/*
 * Lets a script drive a ZENClient. connect builds a client and opens it, send passes code text to
 * it and returns the reply, and close ends the session. The client field is shared by the three
 * commands and is set only after a connection opens, so send and close treat null as "not
 * connected". Each exception from the client is caught as a general Exception and turned into a
 * warning and false.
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
import solnotra.zpe.zen.ZENClient;

import java.io.Serial;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ZENClient object: connects a script to a ZEN server, runs YASS code on it and closes the
 * connection.
 */
public class ZENClientObject extends ZPEStructure {

  @Serial private static final long serialVersionUID = -1967468309131733582L;

  /**
   * Because the field is transient, a serialised object reads back with no client.
   */
  transient ZENClient client = null;

  public ZENClientObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(rt, parent, "ZENClient");
    addNativeMethod("connect", new connect_Command());
    addNativeMethod("send", new send_Command());
    addNativeMethod("close", new close_Command());
  }

  class connect_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"host", "port", "password"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "number", "string"};
    }

    /**
     * Connects to the ZEN server, with the password when the server asks for one. A refused or
     * failed connection gives a warning and false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      String host = parameters.get("host").toString();
      // The port is read from the text of the script value by stringToInteger.
      int port = HelperFunctions.stringToInteger(parameters.get("port").toString());
      ZPEType password = parameters.get("password");
      // A password that is absent from the parameter map is passed to the client as null. The
      // client also receives this object's runtime through getRuntime.
      ZENClient c = new ZENClient(host, password == null ? null : password.toString(), port, getRuntime());
      try {
        // client is assigned only after openConnection returns, so a failed attempt leaves any
        // earlier client in place and unchanged.
        c.openConnection();
        client = c;
        return new ZPEBoolean(true);
      } catch (Exception e) {
        ZPECore.printWarning("Could not connect to the ZEN server " + host + ":" + port + ": " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      // connect asks for permission level 4, while send and close ask for 0.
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
      return new String[]{"code"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * Runs the YASS code on the server and gives the server's reply; false when not connected or
     * the server did not accept the code.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (client == null) {
        return new ZPEBoolean(false);
      }
      try {
        // The code is sent as text. A null reply becomes false, and any other reply goes back to
        // the script exactly as the client returned it, whatever its type.
        ZPEType reply = client.sendZPECommand(parameters.get("code").toString());
        return reply == null ? new ZPEBoolean(false) : reply;
      } catch (Exception e) {
        ZPECore.printWarning("The ZEN server did not answer: " + e.getMessage());
        return new ZPEBoolean(false);
      }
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
     * Ends the session with the server; false if none was open.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      if (client == null) {
        return new ZPEBoolean(false);
      }
      // The field is cleared straight after closeConnection, so a second close gives false.
      client.closeConnection();
      client = null;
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
