package solnotra.zpe.core.objects;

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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This is the sequential file object supplied to the user
 */
public class SequentialFileObject extends ZPEStructure {


    private static final long serialVersionUID = 258448201218703335L;
    /**
     * The buffered reader
     */
    BufferedReader br = null;
    /**
     * The next unread line
     */
    String current = null;
    /**
     * The line read_line returned last
     */
    String lastRead = null;

    /**
     * Creates an instance of SequentialFileObject
     * @param rt The runtime environment
     * @param p The parent object
     * @throws ZPERuntimeException if an error occurs
     */
    public SequentialFileObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper p) throws ZPERuntimeException {
        super(rt, p, "SequentialFileObject");

        addNativeMethod("open", new open_Command());
        addNativeMethod("has_next", new has_next_Command());
        addNativeMethod("read_line", new read_line_Command());
        addNativeMethod("get_current", new get_current_Command());
    }


    /**
     * Reads the next line into current, or null if there is none
     */
    private void getNext() {
        // current always holds the next unread line. Any exception, including br still being null
        // before open, ends the sequence quietly with current set to null.
        try {
            current = br.readLine();
        } catch (Exception e) {
            current = null;
        }
        if (current == null) {
            closeReader();
        }
    }

    /**
     * Closes the reader, if one is open
     */
    private void closeReader() {
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                // nothing more to do
            }
            br = null;
        }
    }

    /**
     * Opens a file to be read
     * @param file The file to open and read
     * @throws FileNotFoundException if the file is not found
     * @return Whether the file was opened
     */
    public boolean open(String file) throws FileNotFoundException {
        // current and lastRead are cleared first, so if FileReader throws, has_next reports false
        // while the previous reader has already been closed, and get_current no longer shows its last line.
        current = null;
        lastRead = null;
        closeReader();
        // FileReader decodes with the platform default charset.
        br = new BufferedReader(new FileReader(file));
        // Reads the first line ahead, so an empty file gives has_next false straight away.
        getNext();
        return true;
    }


    /**
     * This command is able to open and set the file to read from
     */
    class open_Command implements ZPEObjectNativeMethod{


        @Override
        public String[] getParameterNames() {
            return new String[]{"file"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Uses the argument's string form as the path.
            String file = (parameters.get("file").toString());
            try {
                return new ZPEBoolean(open(file));
            } catch (Exception e) {
                // Only the exception message is logged, and the script just receives false.
                ZPECore.log(e.getMessage());
                return new ZPEBoolean(false);
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            // Opening a file needs level 4; reading lines afterwards needs 0.
            return 4;
        }

        @Override
        public String getName() {
            return "open";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Returns true if there is another line to read, otherwise false
     */
    class has_next_Command implements ZPEObjectNativeMethod {


        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // An empty line is "" and counts as present; only null, meaning end of file or nothing
            // opened, gives false.
            return new ZPEBoolean(current != null);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "has_next";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Reads a line from the file
     */
    class read_line_Command implements ZPEObjectNativeMethod {


        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Returns the read-ahead line, then fetches the next one. With lines "a","b":
            // read_line gives "a", and current becomes "b". At the end of the file it returns a
            // ZPEString wrapping null.
            lastRead = current;
            getNext();
            return new ZPEString(lastRead);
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

    /**
     * Returns the current line
     */
    class get_current_Command implements ZPEObjectNativeMethod {


        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

            // Does not advance. After a read_line it shows the line just returned.
            return new ZPEString(lastRead);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_current";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }
}
