package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZENAuthenticationException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * This class allows for a remote host to be connected to hosted on a remote server.
 *
 *
 */
public class ZENClient {

  BufferedReader in;
  PrintWriter out;
  Socket kkSocket;
  String password = null;
  String command_string = "zpe > ";
  String host_name = "";
  int port_number;

  /**
   * instance of the ZPERunTimeEnvironment in which this instance of ZENClient is being hosted. This is not where
   * the server is being contacted, but where this library is being used and allows access to variables etc
   */
  ZPERuntimeEnvironment zx;

  ArrayList<String> serverCommands = new ArrayList<String>();

  Terminal terminal = null;

  LineReader reader = null;
  byte[] passcode_bytes;

  /**
   *
   * @param s The string to be padded out to the correct length
   * @return The padded string
   */
  private String pad(String s){
    return HelperFunctions.padString(s, 16);
  }

  /**
   * The constructor for this class. The host name should probably be a domain name or IP address.
   *
   * @param host The host to connect to.
   * @param port The port to use for connection.
   */
  public ZENClient(String host, int port, ZPERuntimeEnvironment z){
    this(host, null, port, z);
  }

  /**
   * The constructor for this class. The host name should probably be a domain name or IP address.
   *
   * This constructor is typical when encryption is to be used.
   * @param host The host to connect to.
   * @param pwd The password to use for connection..
   * @param port The port to use for connection.
   */
  public ZENClient(String host, String pwd, int port, ZPERuntimeEnvironment z){
    host_name = host;
    port_number = port;
    zx = z;
    // Every password is brought to length 16 by the helper; the padded form is what is hashed and
    // turned into key bytes.
    password = pad(pwd);

    //this block deals with extracting a secret key from the password so that this can be used as a bytecode array for encryption
    try{
      // UTF-8 is always supported, so any exception here leaves passcode_bytes unset until a
      // password is typed in openConnection.
      passcode_bytes = password.getBytes("UTF-8");
    }catch (Exception e){

    }
  }

  /**
   * Falls back to plain text when no password is set or when encryption throws.
   */
  private void send(String data, boolean encrypt){
    try{

      if(encrypt){
        if(password != null) {
          out.println(HelperFunctions.encrypt(passcode_bytes, passcode_bytes, data));
        }else{
          out.println(data);
        }
      } else{
        out.println(data);
      }
    }catch(Exception e){
      out.println(data);
    }
  }

  /**
   * Opens a persistent connection with the specified server.
   */
  public void openPersistentConnection(){
    try {
      openConnection();
      maintainConnection();
      closeConnection();
      ZPECore.print("Connection has been terminated.");
    }catch (UnknownHostException e){
      ZPECore.print("Unknown host error. Check that host is actively running a ZENServer instance.");
    }catch (Exception e){
      ZPECore.print(e.getMessage());
    }
  }

  public void closeConnection(){
    send("clt:close_connection", true);
    try {
      kkSocket.close();
    } catch (IOException e) {

    }
    System.out.println("Disconnected from the server. Server says `bye`.");
  }

  /**
   * Opens a connection between client and specified host. You would use this by itself when you want to open one connection, send several commands and items and then close the connection.
   */
  public void openConnection() throws UnknownHostException, IOException, ZENAuthenticationException{

    kkSocket = new Socket(host_name, port_number);

    out = new PrintWriter(kkSocket.getOutputStream(), true);
    in = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
    String fullSipFromServer;

    // Sent unencrypted, since the handshake is plain text.
    send("clt:open_connection", false);
    terminal = TerminalBuilder.terminal();
    reader = LineReaderBuilder.builder().terminal(terminal).build();

    //To handle readline history
    try {
       ZPEHelperFunctions.readHistory(reader, "client-history.txt");
    } catch (Exception e){
      e.printStackTrace();
    }

    while ((fullSipFromServer = in.readLine()) != null) {
      // Handshake lines are read without processText, so the server must send them unencrypted,
      // and each must be at least four characters or substring throws.
      String cmd = fullSipFromServer.substring(0, 4);
      String content = fullSipFromServer.substring(4);

      if (cmd.equals("svr:")) {
        if(content.equals("welcome")){
          ZPECore.print("Connection to server succeeded on port number " + port_number);
        }else if(content.equals("welcome_message")){
          String message = "";
          while((fullSipFromServer = in.readLine()) != null){
            if(fullSipFromServer.equals("svr:welcome_message_ends"))break;
            message += fullSipFromServer + System.lineSeparator();
          }
          System.out.println(message);
        }else if (content.equals("ready")) {
          break;
        } else if (content.equals("get_password")) {

          if(password == null){
            //read password
            ZPECore.print("Enter the password for the server now.", false);
            // System.console() is null when no console is attached, so prompting here needs an
            // interactive terminal.
            password = pad(String.valueOf(System.console().readPassword()));
            try{
              passcode_bytes = password.getBytes("UTF-8");
            }catch (Exception e){

            }
          }

          //Hash the password and send it
          String salt = BCrypt.gensalt();
          String s = BCrypt.hashpw(password, salt);
          // The hash is sent unencrypted, like the rest of the handshake.
          send("pwd:" + s, false);
        } else if(content.equals("password_incorrect")){
          System.out.println("Incorrect password");
          throw new ZENAuthenticationException("Connection refused.");
        }else if(content.equals("server_command_list")){

          while((fullSipFromServer = in.readLine()) != null){
            if(fullSipFromServer.equals("svr:server_command_list_ends"))break;
            serverCommands.add(fullSipFromServer);
          }

        } else if (content.equals("close")) {
          ZPECore.print("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
          kkSocket.close();
          // Ends the whole JVM, not just this connection.
          System.exit(0);
        }
      } else if (cmd.equals("msg:"))
        ZPECore.print(content);

    }
  }

  public void maintainConnection() throws Exception{

    getInput();

    String fullSipFromServer = "";
    // Ends only when the server closes the stream.
    while (true) {
      if((fullSipFromServer = in.readLine()) != null) {
        processLine(fullSipFromServer);
      } else {
        break;
      }
    }
  }

  public ZPEType sendZPECommand(String cmd) throws Exception{

    ZPECore.print("`" + cmd + "` -> " + host_name + "[" + port_number + "]");
    send("zpe:" + cmd, true);
    String fromServer;
    ZPEType returnValue = null;

    while ((fromServer = in.readLine()) != null) {
      fromServer = processText(fromServer);
      // The last msg: line becomes the return value; the result is null if none arrives before
      // svr:done.
      if (fromServer.startsWith("msg:")) {
        String msg = fromServer.substring(4, fromServer.length());
        System.out.println(msg);
        returnValue = new ZPEString(msg);
      }else if(fromServer.startsWith("svr:done")){
        break;
      }else if(fromServer.startsWith("svr:not-accepted")){
        System.out.println("This command is not accepted");
        break;
      }else if(!fromServer.equals("svr:ready")){
        System.out.println(fromServer);
      }
    }


    return returnValue;

  }

  public void sendCommand(String cmd) throws Exception{

    send("cmd:" + cmd, true);


    String fromServer;
    Object returnValue = null;

    while ((fromServer = in.readLine()) != null) {
      fromServer = processText(fromServer);
      if (fromServer.startsWith("msg:")) {
        String msg = fromServer.substring(4);
        System.out.println(msg);
      }else if(fromServer.startsWith("svr:done")){
        break;
      }else if(fromServer.startsWith("svr:not-accepted")){
        // Unlike sendZPECommand, a refusal does not end the loop; it still waits for svr:done.
        System.out.println("This command is not accepted");
      }else if(fromServer.startsWith("svr:close")) {
        ZPECore.print("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
        kkSocket.close();
        System.exit(0);
      }else{
        System.out.println(fromServer);
      }
    }

  }

  public void sendData(String f, String newFileName, byte[] allBytes) throws Exception{

    try {
      //put:length announces the data, the raw bytes follow once the server sends svr:ready,
      //then put:done and put:file: with the target file name
      String fromServer;

      if(password != null) {
        try {
          allBytes = HelperFunctions.writeEncryptedObject(allBytes, passcode_bytes);
        } catch (Exception e) {

        }
      }
      // The announced length is taken after encryption, so it matches the bytes actually written;
      // if encryption throws, the plain bytes and their length are sent.
      send("put:" + allBytes.length, true);
      while ((fromServer = in.readLine()) != null) {
        fromServer = processText(fromServer);

        if (fromServer.startsWith("svr:ready")) {
          // The raw bytes go straight to the socket stream, bypassing the PrintWriter and send, so
          // they carry no line framing; the receiver must read exactly the announced length.
          kkSocket.getOutputStream().write(allBytes);

          break;
        }
      }

      send("put:done", true);
      send("put:file:" + newFileName, true);


    } catch (IOException e1) {
      e1.printStackTrace();
    }

  }

  /**
   * Counterpart of send: when a password is set, every line is decrypted with the same byte array.
   */
  String processText(String rawText) throws Exception{
    if(password != null){
      return HelperFunctions.decrypt(passcode_bytes, passcode_bytes, rawText);
    }
    return rawText;
  }

  private void processLine(String fullSipFromServer) throws Exception{

    boolean ready = false;
    fullSipFromServer = processText(fullSipFromServer);

    if(fullSipFromServer.length() < 4){
      System.out.println(fullSipFromServer);
      return;
    }
    String cmd = fullSipFromServer.substring(0, 4);
    String content = fullSipFromServer.substring(4);

    if(cmd.equals("svr:")){
      if(content.equals("bye")){
        ZPECore.print("The server closed the connection.");
        return;
      }
      if(content.equals("ready")){
        ready = true;
      }

    }else if(cmd.equals("put:")){
      // Tells the sender to start streaming the raw bytes announced by put:length.
      send("svr:ready", true);

      int len = HelperFunctions.stringToInteger(content);

      // Reads exactly len bytes one at a time; len must be at least 1, because bytes[len - 1] is
      // always written.
      byte bytes[] = new byte[len];
      int readContent = kkSocket.getInputStream().read();

      //reads the bytes from the stream into a byte array
      for(int i = 0; i < len - 1; i++) {

        bytes[i] = (byte)readContent;
        readContent = kkSocket.getInputStream().read();
      }
      //reads final byte in the stream
      bytes[len - 1] = (byte) readContent;


      String fname = "out.txt";
      while ((fullSipFromServer = in.readLine()) != null) {
        fullSipFromServer = processText(fullSipFromServer);
        if (fullSipFromServer.contentEquals("put:done")) {
          // Only the line straight after put:done is taken as the file name line; otherwise the
          // loop keeps reading.
          fullSipFromServer = processText(in.readLine());
          if (fullSipFromServer.startsWith("put:file:")) {
            String name = fullSipFromServer.substring(9);
            // A name that resolves inside the working directory is kept, else only its last path
            // element is tried, so "../x.txt" becomes "x.txt"; if both fail, "out.txt" stays.
            if (isInsideWorkingDirectory(name)) {
              fname = name;
            } else if (isInsideWorkingDirectory(new File(name).getName())) {
              fname = new File(name).getName();
            }
            break;
          }
        }
      }

      if(password != null){
        bytes = (byte[]) HelperFunctions.readEncryptedObject(bytes, passcode_bytes);
      }

      FileHelperFunctions.writeByteFile(fname, bytes);
      ready = true;
      ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(command_string), true);

    }else if(cmd.equals("msg:")){
      ZPECore.print(content);
    }

    // After each server "ready" or a finished transfer, the next prompt is shown from here, so the
    // prompt loop nests through processLine and getInput.
    if(ready){
      getInput();
    }
  }

  private boolean isInsideWorkingDirectory(String name){
    try {
      Path base = new File("").getAbsoluteFile().toPath().normalize();
      Path target = base.resolve(name).normalize();
      // The directory itself is excluded, so an empty name or "." is rejected.
      return target.startsWith(base) && !target.equals(base);
    } catch (Exception e) {
      return false;
    }
  }

  private void getInput() throws IOException{

    BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
    String lineinput = "";
    if(reader != null){
      lineinput = reader.readLine(command_string);
      //Save readline history
      ZPEHelperFunctions.saveHistory(reader, "client-history.txt");
    } else{
      ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(command_string), true);
      lineinput = stdIn.readLine();
     }


    if(lineinput.startsWith("put ")){

      String fullCommand = lineinput.substring(4);
      String f = fullCommand;
      String newFileName = new File(f).getName();
      // "put a.txt b.txt" sends a.txt as b.txt; "put a.txt" keeps the name a.txt. Only the first
      // two space-separated parts are used.
      if(fullCommand.contains(" ")){
        f = fullCommand.split(" ")[0];
        newFileName = fullCommand.split(" ")[1];
      }

      if(new File(f).exists()){
        System.out.println(f + " -> " + host_name + "[" + port_number + "]");
        byte[] allBytes = FileHelperFunctions.readFile(f);

        try{
          sendData(f, newFileName, allBytes);
        }catch (Exception e){
          System.err.println("Data could not be transmitted.");
        }

      }else{
        System.out.println("File " + f + " not found.");
      }

    } else if(lineinput.startsWith("get ")){

      String f = lineinput.substring(4);
      send("get:" + f, true);

    } else if(lineinput.startsWith("lls")){

      String dir = "";
      if(lineinput.length() > 3) {
        dir = lineinput.substring(3);
      }
      StringBuilder fileList = new StringBuilder();
      File f = new File(dir);
      f = new File(f.getAbsoluteFile().toString());
      if(f.exists() && f.isDirectory()){
        for(File fi : f.listFiles()){
          fileList.append(fi.getAbsolutePath()).append(System.lineSeparator());
        }
        System.out.println(fileList);
      }else{
        System.out.println("This is not a directory to search.");
      }
      // lls is handled locally and no svr:ready will come back, so the prompt is re-entered
      // directly.
      getInput();
      return;
    }else if(serverCommands.contains(lineinput.split(" ")[0])){
      try {
        sendCommand(lineinput);
      } catch (Exception e) {}

    }else if(lineinput.startsWith("bye")){
      closeConnection();
      System.exit(0);
    }else{
      try {
        sendZPECommand(lineinput);
      } catch (Exception e) {
        System.err.println("Failed to execute ZPE remote command.");
      }


    }
  }

}
