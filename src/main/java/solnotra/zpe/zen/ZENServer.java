package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * The ZENServer class is the core part of the server-client architecture for the ZPE. This class creates a ZEN server
 * that can accept incoming connections.
 */
public class ZENServer implements Runnable {

    /** The ZEN version this class supports */
    public static final String ZEN_VERSION = "20";
    volatile boolean running = true;
    private volatile ServerSocket listener = null;
    int port_number = 0;
    int permission_level = 0;
    String password = null;
    byte[] passcode_bytes;
    ArrayList<String> serverCommands;

    String prepend = null;

    /**
     * Creates a new instance of ZENServer
     */
    public ZENServer(){
        serverCommands = new ArrayList<String>();
        serverCommands.add("ls");
        serverCommands.add("cd");
        serverCommands.add("pwd");
        serverCommands.add("cat");
        serverCommands.add("mkdir");
        serverCommands.add("rm");
        serverCommands.add("supports");
        serverCommands.add("say");
        serverCommands.add("exit");
    }

    /**
     * The password goes through padString with a width of 16 before becoming key bytes.
     */
    private String pad(String s){
        return HelperFunctions.padString(s, 16);
    }

    /**
     * The start method is used to start the ZEN server.
     *
     * @param portNumber       The port number the ZEN server will listen on
     * @param permissionLevel  The permission level the ZEN server will have - see ZPE for details
     */
    public void Start(int portNumber, int permissionLevel) {
        Start(portNumber, permissionLevel, null, null);
    }

    /**
     * The start method is used to start the ZEN server.
     * @param portNumber The port number the ZEN server will listen on
     * @param permissionLevel The permission level the ZEN server will have - see ZPE for details
     * @param pass The password for the server - clients must be able to provide the same password to be allowed in
     * @param prependFile A file containing ZPE code that is prepended to every executed command - allows for classes to be added.
     */
    public void Start(int portNumber, int permissionLevel, String pass, String prependFile) {
        if(prependFile !=null){
            try {
                // If the file cannot be read, prepend stays null and commands run without it.
                prepend = FileHelperFunctions.readFileAsString(prependFile);
            } catch (Exception e) {}
        }

        port_number = portNumber;
        permission_level = permissionLevel;
        // Every later choice between encrypted and plain text tests password against null, so this
        // assignment sets the mode for all sessions.
        password = pad(pass);

        try {
            // If password is null this throws and passcode_bytes stays null; every use of
            // passcode_bytes is guarded by a password null check.
            passcode_bytes = password.getBytes("UTF-8");
        } catch (Exception e) {
        }

        ZPEInstance.setToInteractive(true);

        // run is called directly, so Start blocks its caller until the accept loop ends.
        run();

    }

    String processText(String line) throws Exception {
        if (password != null) {
            // The same key bytes go in both argument positions; the client must use the padded
            // password the same way.
            return HelperFunctions.decrypt(passcode_bytes, passcode_bytes, line);
        } else {
            return line;
        }
    }

    private ZPEType execute(String content, PrintWriter out, ZPERuntimeEnvironment runtime) {
        if(prepend != null){
            // Joined with no separator, so the command text follows the file's last character
            // directly.
            content = prepend + content;
        }
        
        try {
            return ZPEKit.runCode(runtime, content, null);
        } catch (Exception e) {
            // A failure comes back as a string result, so the client sees its message as ordinary
            // msg: output.
            return new ZPEString(e.getMessage());
        }
    }

    void send(PrintWriter out, String s, boolean encrypted) {
        try {
            if (encrypted) {
                if (password != null) {
                    out.println(HelperFunctions.encrypt(passcode_bytes, passcode_bytes, s));
                } else {
                    out.println(s);
                }
            } else {
                out.println(s);
            }
        } catch (Exception e) {
            // If encryption throws, the same text is sent unencrypted.
            out.println(s);
        }
    }

    /**
     * This method can be called to end the ZEN server
     */
    public void Stop() {
        running = false;
        ServerSocket s = listener;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }

    }

    ArrayList<Socket> openSocks = new ArrayList<Socket>();

    HashMap<String, String> keys = new HashMap<String, String>();

    @Override
    public void run() {
        ServerSocket serverSocket = null;

        running = true;

        while (running) {
            try {
                try {
                    // On the first pass serverSocket is still null; the exception is swallowed.
                    serverSocket.close();
                } catch (Exception e) {
                }

                // A new ServerSocket is bound on every pass, with the previous one closed first,
                // so one connection is accepted per bind and the port is briefly unbound between
                // clients.
                serverSocket = new ServerSocket(port_number);
                // Published through the volatile field so Stop can close it from another thread;
                // accept then throws and the loop sees running as false.
                listener = serverSocket;
                Socket clientSocket = serverSocket.accept();
                ZENServer.ServerThread s = new ServerThread(clientSocket, this);
                s.start();

            } catch (Exception e) {
                System.out.println(e);

                try {
                    serverSocket.close();
                } catch (Exception ex) {
                }

                // Only a bind failure with this message text ends the loop; any other error
                // retries at once.
                if (e.getMessage().contains("Address already in use")) {
                    System.out.println("Server address already in use. Use a different port.");
                    break;
                }
            }

        }

        try {
            serverSocket.close();
        } catch (Exception e) {
        }
    }

    private class ServerThread extends Thread {

        Socket clientSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;

        /**
         * One runtime per connection, reused by every zpe: command on it, at the server's
         * permission level.
         */
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(permission_level);

        ZENServer parent;

        private ServerThread(Socket s, ZENServer parent) {
            clientSocket = s;
            this.parent = parent;

            systemRoots = new ArrayList<String>();

            for (File f : File.listRoots()) {
                systemRoots.add(f.getAbsolutePath());
            }

            // Each connection starts in the process working directory and keeps its own root_path.
            root_path = new File("").getAbsolutePath();

            try {
                out = new PrintWriter(clientSocket.getOutputStream(), true);
                in = new BufferedReader(
                        new InputStreamReader(
                                clientSocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String root_path = "";

        /**
         * Joins f onto root_path with one separator, e.g. "/home/u" and "docs" give
         * "/home/u/docs"; an empty f gives root_path itself.
         */
        private String addRoot(String f) {
            if (root_path.endsWith(System.getProperty("file.separator"))) {
                return new File(root_path + f).getAbsolutePath();
            } else {
                return new File(root_path + System.getProperty("file.separator") + f).getAbsolutePath();
            }
        }

        ArrayList<String> systemRoots;

        private boolean containsRoot(String f) {
            for (String s : systemRoots) {
                if (f.startsWith(s)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A path starting with a filesystem root replaces root_path; any other path is resolved
         * under it.
         */
        private void changeRoot(String f) {
            if (containsRoot(f)) {
                root_path = new File(f).getAbsolutePath();
            } else {
                root_path = new File(addRoot(f)).getAbsolutePath();
            }
        }

        public void sendData(String f, byte[] data) throws Exception {
            try {

                try {
                    if (password != null) {
                        data = HelperFunctions.writeEncryptedObject(data, passcode_bytes);
                    }
                } catch (Exception e) {
                }
                // The announced length is that of the bytes after encryption, which is what the
                // receiver must read.
                send(out, "put:" + data.length, true);

                String line = "";

                while ((line = in.readLine()) != null) {
                    line = processText(line);
                    if (line.startsWith("svr:ready")) {
                        // Raw bytes bypass out; the text lines before them are already flushed
                        // because out auto-flushes on println.
                        clientSocket.getOutputStream().write(data);
                        break;
                    }
                }

                send(out, "put:done", true);
                // Only the file name is sent, not its directory. This line ends a successful get;
                // no svr:ready follows it.
                send(out, "put:file:" + new File(f).getName(), true);

            } catch (IOException e) {
                ZPECore.log(e.getMessage());
                System.err.println(e.getMessage());

            }

        }

        private File createCannonicalDir(String dir) {
            String repDir = addRoot(dir);

            // Each ".." is collapsed by taking the parent of what precedes it, e.g. "/a/b/../c"
            // becomes "/a" + "/c" = "/a/c".
            while (repDir.contains("..")) {
                int i = repDir.indexOf("..") + 2;
                String end = repDir.substring(i);
                String start = repDir.substring(0, i - 2);

                repDir = new File(start).getParent() + end;

            }

            return new File(repDir);
        }

        private void sendReady(boolean encrypt) {
            send(out, "svr:ready", encrypt);
        }

        private void ls(String content) {
            String dir = "";
            StringBuilder output = new StringBuilder();

            if (content.length() > 3) {
                dir = content.substring(3);
            }

            File directory = createCannonicalDir(dir);

            directory = new File(directory.getAbsoluteFile().toString());

            if (directory.exists() && directory.isDirectory()) {
                // listFiles returns null on an I/O error; requireNonNull then throws and the
                // connection closes.
                for (File f : Objects.requireNonNull(directory.listFiles())) {
                    output.append(f.getAbsolutePath()).append(System.lineSeparator());
                }
            }

            send(out, "msg:" + output, true);
        }

        private void cd(String content) {
            String dir = "";
            // "cd" or "cd " keeps the current root. A missing or non-directory target leaves
            // root_path unchanged, yet the reply still reports it.
            if (content.length() > 2) {
                dir = content.substring(3);
            }

            File directory = createCannonicalDir(dir);

            directory = new File(directory.getAbsoluteFile().toString());

            if (directory.exists() && directory.isDirectory()) {
                changeRoot(directory.getAbsolutePath());
            }

            String output = "Changed directory to " + root_path;
            send(out, "msg:" + output, true);
        }

        private void pwd(String content) {
            send(out, "msg:" + root_path, true);
        }

        private void cat(String content) {

            String file = "";
            // A bare "cat" sends no msg: reply; the caller still sends svr:done and svr:ready.
            if (content.length() > 3) {
                file = content.substring(4);
                File f = createCannonicalDir(file);
                if (f.isDirectory()) {
                    send(out, "msg:The file " + f.getAbsolutePath() + " is a directory.", true);
                } else {
                    try {
                        send(out, "msg:" + FileHelperFunctions.readFileAsString(f.getAbsolutePath()), true);
                    } catch (IOException ex) {
                        send(out, "msg:The file " + f.getAbsolutePath() + " could not be read.", true);

                    }
                }
            }
        }

        private void mv(String content) {
            //TODO
        }

        private void rm(String content) {
            String file = "";

            // A bare "rm" is shorter than three characters, so substring throws and the outer
            // catch closes the connection. File.delete removes a directory only when it is empty.
            file = content.substring(3);
            File f = createCannonicalDir(file);

            String output = "";
            if (f.exists()) {
                if (f.delete()) {
                    output = "Deleted path " + f.getAbsolutePath();
                } else {
                    output = "The path " + f.getAbsolutePath() + " could not be deleted.";
                }
            } else {
                output = "The path " + f.getAbsolutePath() + " could not be deleted because it does not exist.";
            }

            send(out, "msg:" + output, true);
        }

        private void mkdir(String content) {
            String file = "";

            // A bare "mkdir" throws the same way. The reply reports creation even if the directory
            // existed or mkdirs failed.
            file = content.substring(6);
            File f = createCannonicalDir(file);
            if (!f.exists()) {
                f.mkdirs();

            }

            String output = "Created directory " + f.getAbsolutePath();

            send(out, "msg:" + output, true);
        }

        private void supports(String content) {
            StringBuilder output = new StringBuilder();

            // Each name is followed by a semicolon, e.g. "msg:ls;cd;...;exit;". mv is dispatched
            // below but not listed.
            for (String s : serverCommands) {
                output.append(s).append(";");
            }

            send(out, "msg:" + output, true);
        }

        @Override
        public void run() {

            try {

                /*
                 * Firstly wait for handshake
                 */
                boolean connected = false;
                String line = "";
                // The welcome is sent whether this loop ended on clt:open_connection or on end of
                // stream; connected records which.
                while ((line = in.readLine()) != null && parent.running) {
                    if (line.equals("clt:open_connection")) {

                        connected = true;
                        break;
                    }

                }

                /*
                 * Send welcome message
                 */
                
                send(out, "svr:welcome", false);
                send(out, "svr:welcome_message", false);
                
                if(!"".equals(ZPEInstance.getServerMessageProperty())){
                    send(out, ZPEInstance.getServerMessageProperty(), false);
                    
                } else {
                    send(out, "Welcome to ZPE Remote.", false);
                }
                
                send(out, "svr:welcome_message_ends", false);

                // The greeting and command list go out unencrypted, so a client can read them
                // before the password exchange.
                send(out, "svr:server_command_list", false);

                for (String s : serverCommands) {
                    send(out, s, false);
                }

                send(out, "svr:server_command_list_ends", false);

                boolean authenticated = true;
                if (password != null) {

                    authenticated = false;

                    // Password lines are read unencrypted; lines without the "pwd:" tag are
                    // ignored.
                    send(out, "svr:get_password", false);

                    while ((line = in.readLine()) != null && parent.running) {

                        String cmd = line.substring(0, 4);
                        String content = line.substring(4);

                        if (cmd.equals("pwd:")) {
                            // BCrypt.checkpw takes the plain value first and a hash second, so the
                            // client must send "pwd:" followed by a BCrypt hash of the padded
                            // password, never the password itself.
                            if (BCrypt.checkpw(password, content)) {
                                authenticated = true;

                                ZPECore.print("Successful authentication");
                                break;
                            } else {
                                send(out, "svr:password_incorrect", false);

                                // After a wrong password the socket is closed, so the next
                                // readLine throws and the outer catch ends this thread.
                                clientSocket.close();

                            }
                        }
                    }
                }

                if (authenticated) {
                    // The last plain-text message; afterwards replies are encrypted through send
                    // and incoming lines pass through processText.
                    sendReady(false);

                    /*
                     * Date format used when logging connections
                     */
                    DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

                    Date dateobj = null;

                    String ip_address = "";

                    ip_address = clientSocket.getInetAddress().toString();
                    if (ip_address.startsWith("/")) {
                        ip_address = ip_address.substring(1);
                    }

                    while (parent.running) {

                        // readLine blocks, so running is only rechecked after a line arrives; open
                        // connections outlive Stop until then.
                        if ((line = in.readLine()) != null) {

                            // With a password set, every command line must arrive encrypted; a
                            // line that fails to decrypt throws and the outer catch closes the
                            // connection.
                            line = processText(line);

                            // Every command starts with a four-character tag such as "zpe:" or
                            // "cmd:"; a shorter line throws and the connection closes.
                            String cmd = line.substring(0, 4);
                            String content = line.substring(4);

                            switch (cmd) {
                                case "clt:":

                                    if (content.equals("close_connection")) {
                                        ZPECore.print("Connection terminated");

                                        // openSocks only holds sockets that sent
                                        // clt:open_connection after authentication, not during the
                                        // handshake.
                                        openSocks.remove(clientSocket);

                                        clientSocket.close();

                                        return;
                                    } else if (content.equals("open_connection")) {
                                        connected = true;

                                        dateobj = new Date();
                                        openSocks.add(clientSocket);

                                        ZPECore.print(ip_address + " connected at " + df.format(dateobj));
                                    }
                                    break;
                                case "zpe:":

                                    String output = "";

                                    ZPECore.print("Executing ZPE/YASS command for " + ip_address + " : " + content);

                                    Object result = execute(content, out, runtime);

                                    if (result != null && !result.toString().isEmpty()) {
                                        output += result.toString();
                                    }

                                    send(out, "msg:" + output, true);

                                    // An empty result still sends a bare "msg:"; "null" appears
                                    // only in the log.
                                    if (output.isEmpty()) {
                                        output = "null";
                                    }
                                    ZPECore.print("Result: " + output);

                                    send(out, "svr:done", true);

                                    sendReady(true);
                                    break;
                                case "put:":

                                    if (ZPEInstance.getAllowServerCommandsProperty()) {
                                        ZPECore.print("Incoming data transfer from " + ip_address + ".");

                                        sendReady(true);
                                        // The client sends the byte count after "put:"; a count of
                                        // zero makes bytes[len - 1] throw and closes the
                                        // connection.
                                        int len = HelperFunctions.stringToInteger(content);

                                        byte[] bytes = new byte[len];

                                        // After svr:ready the client sends exactly len raw bytes,
                                        // then the lines "put:done" and "put:file:<name>". The
                                        // bytes are read one at a time from the socket stream, not
                                        // through in.
                                        int readContent = clientSocket.getInputStream().read();
                                        for (int i = 0; i < len - 1; i++) {
                                            bytes[i] = (byte) readContent;
                                            readContent = clientSocket.getInputStream().read();
                                        }
                                        bytes[len - 1] = (byte) readContent;

                                        String fname = "out.txt";

                                        while ((line = in.readLine()) != null && parent.running) {
                                            line = processText(line);
                                            if (line.contentEquals("put:done")) {
                                                line = processText(in.readLine());
                                                if (line.startsWith("put:file:")) {
                                                    fname = line.substring(9);
                                                    break;
                                                }
                                            }

                                        }

                                        if (password != null) {
                                            // With a password set, the received bytes must decode
                                            // to a byte[] object or the cast throws.
                                            bytes = (byte[]) HelperFunctions.readEncryptedObject(bytes, passcode_bytes);
                                        }

                                        // fname is used as sent, without addRoot, so it ignores
                                        // this connection's cd; if no put:file: line arrives it
                                        // stays "out.txt".
                                        FileHelperFunctions.writeByteFile(fname, bytes);

                                        ZPECore.print("File transfer from " + ip_address + " complete. The file is located at " + fname);
                                    } else {
                                        send(out, "msg:Not accepted", true);
                                    }
                                    sendReady(true);
                                    break;
                                case "get:":

                                    if (ZPEInstance.getAllowServerCommandsProperty()) {

                                        // content is used as given, so a relative name resolves
                                        // against the process working directory, not root_path.
                                        if (new File(content).exists()) {
                                            System.out.println(content + " -> " + ip_address + "[" + port_number + "]");

                                            byte[] data = FileHelperFunctions.readFile(content);

                                            try {
                                                sendData(content, data);
                                            } catch (Exception e) {
                                                ZPECore.printError("Data could not be transmitted.");
                                            }
                                        } else {
                                            send(out, "msg:File not found", true);
                                            sendReady(true);
                                        }
                                    } else {
                                        send(out, "msg:Not accepted", true);
                                        sendReady(true);
                                    }
                                    break;
                                case "cmd:":

                                    String command = content.split(" ")[0];

                                    if (ZPEInstance.getAllowServerCommandsProperty()) {

                                        if (!command.equals("say")) {
                                            ZPECore.print("Attempting to execute command " + content + " for " + ip_address);
                                        }

                                        // A command with no case here gets no msg:, only svr:done
                                        // and svr:ready.
                                        switch (command) {
                                            case "ls":
                                                ls(content);
                                                break;
                                            case "cd":
                                                cd(content);

                                                break;
                                            case "pwd":
                                                pwd(content);

                                                break;
                                            case "cat":
                                                cat(content);
                                                break;
                                            case "mv":
                                                mv(content);

                                                break;
                                            case "mkdir":
                                                mkdir(content);

                                                break;
                                            case "rm":
                                                rm(content);

                                                break;
                                            case "supports":
                                                supports(content);

                                                break;
                                            case "exit":
                                                ZPECore.print("EXIT COMMAND ISSUED. THE CLIENT HAS CLOSED THE SOCKET.");
                                                send(out, "svr:close", true);

                                                // After the close, the svr:done and svr:ready below
                                                // go to a closed stream without error, as
                                                // PrintWriter reports none; the next readLine throws
                                                // and ends the thread.
                                                clientSocket.close();
                                                break;
                                            case "say":
                                                // "say hello" prints "hello"; a bare "say" prints
                                                // nothing but still replies "msg:Spoken".
                                                if (content.length() > 4) {
                                                    ZPECore.print(content.substring(4));
                                                }
                                                send(out, "msg:Spoken", true);

                                                break;
                                            }
                                        send(out, "svr:done", true);
                                        sendReady(true);
                                    } else {
                                        
                                        // With server commands disabled, exit is the only cmd:
                                        // still honoured.
                                        if (command.equals("exit")) {
                                            ZPECore.print("EXIT COMMAND ISSUED. THE CLIENT HAS CLOSED THE SOCKET.");
                                            send(out, "svr:close", true);

                                            clientSocket.close();
                                        } else {
                                            send(out, "svr:not-accepted", true);
 
                                        }

                                        send(out, "svr:done", true);
                                        sendReady(true);

                                    }
                                    break;
                            }

                            // A connection that skipped clt:open_connection in the handshake is
                            // closed after its first command.
                            if (!connected) {
                                clientSocket.close();
                                return;
                            }

                        } else {
                            openSocks.remove(clientSocket);
                            clientSocket.close();
                            return;
                        }
                    }

                }

            } catch (Exception e) {
                try {
                    System.out.println(e.getMessage());
                    in.close();
                    out.close();
                    this.clientSocket.close();
                } catch (Exception ex) {
                }

            }

        }

    }

}
