/*
 * Provides the script-level Exception structure, which holds a message that script code sets
 * through the native _construct method and reads through get_message. Static helpers raise Java
 * exceptions for interpreter, argument and permission errors. Both constructors register the same
 * two native methods; the second one sets the message before doing so.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ArgumentException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ExceptionObject extends ZPEStructure {
    private static final long serialVersionUID = 825077236238620239L;

    /**
     * Kept when neither the message constructor nor _construct has supplied a message.
     */
    String message = "No Exception specified.";

    public ExceptionObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "Exception");
        
        this.addNativeMethod("_construct", new _construct_Command());
        this.addNativeMethod("get_message", new get_message_Command());
        
    }

    public ExceptionObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String message) throws ZPERuntimeException{
        super(z, parent, "Exception");

        this.message = message;

        this.addNativeMethod("_construct", new _construct_Command());
        this.addNativeMethod("get_message", new get_message_Command());
    }
    public static void ThrowInterpreterError(String s) throws ZPERuntimeException {
        throw new ZPERuntimeException(s);
    }

    public static void ThrowArgumentError(String name, String count) throws ArgumentException {
        throw new ArgumentException(name, count);
    }

    /**
     * Unlike the other two helpers it throws an unchecked RuntimeException, so callers need no
     * throws clause; e.g. name "x" and level "2" give "The command x cannot be executed as it
     * requires permission level 2.".
     */
    public static void ThrowPermissionError(String name, String level) {
        throw new RuntimeException("The command "+name+ " cannot be executed as it requires permission level "+level+".");
    }

    /**
     * An inner class, so that run writes straight into the enclosing object's message field.
     */
    class _construct_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Any argument value is turned into text with toString, and the new message is also
            // returned.
            message = parameters.get("message").toString();

            return new ZPEString(message);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }

    class get_message_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Reads the enclosing message at call time, so it reflects the latest _construct call.
            return new ZPEString(message);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_message";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * Returns a fixed label rather than the message; getMessage gives the text.
     */
    public String toString(){
        return "ZPEExceptionObject";
    }
}
