/*
 * Registers a module named "CLI" whose two methods write text or control characters straight to
 * standard output and then report boolean true. The constructor binds each method object under the
 * name scripts call it by. Both require permission level 0 and declare a single boolean return
 * type.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import static solnotra.zpe.core.YASSByteCodes.*;

public class CLIModule extends ZPEModule {

    public CLIModule() {
        super("CLI");
        // Each name registered here matches the one shown in that method's manualHeader.
        addMethod(this, "overwrite", new overwrite());
        addMethod(this, "bell", new bell());
    }

    @Override
    public String getModuleDescription() {
        return "Provides access to tools that are useful for interacting with the command line interface.";
    }

    static class overwrite implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
            // Only the first argument is read, converted with toString.
            String text = arguments[0].toString();
            // Return to the line start and clear the rest of the line
            System.out.print("\r" + "\033[K" + text);
            // Flushing matters because no newline is printed, so the rewritten line might
            // otherwise stay in the buffer.
            System.out.flush();

            // Success is reported unconditionally; how the terminal handles the escape codes is
            // not checked.
            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "overwrite ({string} text)";
        }

        @Override
        public String manualEntry() {
            return "Overwrites the current line with the specified text.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class bell implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] arguments) throws ZPERuntimeException {
            // Prints the BEL control character, code 7, which terminals treat as an alert rather
            // than a visible glyph.
            System.out.print('\007');
            System.out.flush();

            return ZPEBoolean.TRUE();
        }

        @Override
        public String manualHeader() {
            return "bell ()";
        }

        @Override
        public String manualEntry() {
            return "Rings the bell in the console or terminal";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }

        @Override
        public String version() {
            return "1.0";
        }
    }
}
