/*
 * Registers a module named "Cryptography" with four methods. Two transform a string through
 * HelperFunctions.encrypt or decrypt; the other two read a whole file, pass its bytes through
 * HelperFunctions.writeEncryptedObject or readEncryptedObject and write the result to a second
 * path. Every method returns null when given a null argument array. The password or key is padded
 * before use: the file methods always pad to 16, the string methods to 16 or 32 depending on its
 * length. File methods need permission level 4 and report numeric status, while string methods
 * need level 0 and return an empty string on failure.
 */
package solnotra.zpe.core.modules;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This module allows certain cryptogrphy.<br/>
 * <br/>
 * A module that contains some useful cryptography tools such as file encryption with ZPE's AES algorithm and decryption.
 */
public class CryptographyModule extends ZPEModule {
    public CryptographyModule() {
        super("Cryptography");
        // Script-visible names are bound here; each matches the name in that command's
        // manualHeader.
        addMethod(this, "aes_encrypt", new aes_encrypt_Command());
        addMethod(this, "aes_decrypt", new aes_decrypt_Command());
        addMethod(this, "file_encrypt", new file_encrypt_Command());
        addMethod(this, "file_decrypt", new file_decrypt_Command());
    }

    @Override
    public String getModuleDescription() {
        return "This module provides functions to encrypt and decrypt files and strings as well as other general cryptography functions.";
    }

    static class file_encrypt_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
            // A null argument array yields null rather than a numeric status.
            if (parameters == null) {
                return null;
            }

            String path = parameters[0].toString();
            String path2 = parameters[1].toString();
            String password = parameters[2].toString();
            // The password is padded with HelperFunctions.padString to a target of 16 before it
            // becomes the key.
            password = HelperFunctions.padString(password, 16);
            File f = new File(path);

            // A missing source file returns -1 before any read, so callers can tell it apart from
            // a failed read, encryption or write, which returns 0.
            if (!f.exists()) {
                return new ZPENumber(-1);
            }

            try {
                // The whole file is read into memory and encrypted as one object before anything
                // is written to path2.
                byte[] content = FileHelperFunctions.readFile(f.getAbsolutePath());
                byte[] encrypted = HelperFunctions.writeEncryptedObject(content, password);
                FileHelperFunctions.writeByteFile(path2, encrypted);
            } catch (Exception e) {
                // Any exception from reading, encrypting or writing becomes 0, and the exception
                // itself is discarded.
                return new ZPENumber(0);
            }
            return new ZPENumber(1);
        }

        @Override
        public String manualHeader() {
            return "file_encrypt ({string} filepath, {string} new_path, {string} password)";
        }

        @Override
        public String manualEntry() {
            return "Encrypts a file, __filepath__ using ZPE-based encryption and saves it at __new_path__. -1 means that the file doesn't exist, 0 means there was a non-specified error and 1 means success.";
        }

        @Override
        public int permissionLevel() {
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{NUMBER_TYPE};
        }

        public int MinimumParameters() {
            return 3;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    static class file_decrypt_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
            if (parameters == null) {
                return null;
            }

            String path = parameters[0].toString();
            String path2 = parameters[1].toString();
            String password = parameters[2].toString();
            // Pads the password exactly as file_encrypt does, so the same password text yields the
            // same key.
            password = HelperFunctions.padString(password, 16);
            File f = new File(path);

            // Unlike file_encrypt, a missing source raises ZPERuntimeException instead of
            // returning -1.
            if (!f.exists()) {
                throw new ZPERuntimeException("File does not exist.");
            }

            try {
                byte[] content = FileHelperFunctions.readFile(f.getAbsolutePath());
                // The decrypted object is cast to byte[]; a ClassCastException for any other
                // stored type is caught below and reported as 0.
                byte[] decrypted = (byte[]) HelperFunctions.readEncryptedObject(content, password);
                FileHelperFunctions.writeByteFile(path2, decrypted);
            } catch (Exception e) {
                return new ZPENumber(0);
            }
            return new ZPENumber(1);
        }

        @Override
        public String manualHeader() {
            return "file_decrypt ({string} filepath, {string} new_path, {string} password)";
        }

        @Override
        public String manualEntry() {
            return "Decrypts a file, __filepath__, that was encrypted using ZPE-based encryption and saves it to __new_path__.";
        }

        @Override
        public int permissionLevel() {
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{NUMBER_TYPE};
        }

        public int MinimumParameters() {
            return 3;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    /**
     * Non-static inner class, unlike the file commands, so each instance holds a reference to the
     * enclosing CryptographyModule.
     */
    class aes_encrypt_Command implements ZPEModuleMethod {

        @Override
        public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
            if (parameters == null) {
                return null;
            }

            String s = parameters[0].toString();
            String cipher = parameters[1].toString();
            // Rounds default to 0, which selects the encrypt overload without a round count; a
            // third argument selects the other overload only when it converts to a value above 0.
            int rounds = 0;
            if (parameters.length > 2) {
                rounds = HelperFunctions.stringToInteger(parameters[2].toString());
            }

            // Lengths under 16 are padded to 16 and lengths 17 to 31 to 32, while exactly 16 or 32
            // and longer pass unchanged. Example: a 20-character cipher goes to padString with
            // target 32.
            if (cipher.length() < 16) {
                cipher = HelperFunctions.padString(cipher, 16);
            }

            if (cipher.length() > 16 && cipher.length() < 32) {
                cipher = HelperFunctions.padString(cipher, 32);
            }

            try {
                if (rounds > 0) {
                    // The same cipher string is passed as both of the first two arguments to
                    // HelperFunctions.encrypt.
                    return ZPEString.newStr(HelperFunctions.encrypt(cipher, cipher, s, rounds));
                } else {
                    return ZPEString.newStr(HelperFunctions.encrypt(cipher, cipher, s));
                }
            } catch (Exception e) {
                // Any exception yields an empty string instead of propagating.
                return ZPEString.newStr("");
            }
        }
        @Override
        public String manualHeader() {
            return "aes_encrypt ({string} message, {string} cipher_text)";
        }
        @Override
        public String manualEntry() {
            return "Returns an AES encrypted message.";
        }
        @Override
        public int permissionLevel() {
            return 0;
        }
        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }

        /**
         * Two arguments are required; an optional third supplies the round count.
         */
        public int MinimumParameters() {
            return 2;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }

    class aes_decrypt_Command implements ZPEModuleMethod {
        @Override
        public ZPEType call(ZPEType[] parameters) throws ZPERuntimeException {
            if (parameters == null) {
                return null;
            }

            String s = parameters[0].toString();
            String cipher = parameters[1].toString();
            int rounds = 0;

            if (parameters.length > 2) {
                rounds = HelperFunctions.stringToInteger(parameters[2].toString());
            }

            // Same key normalisation as aes_encrypt, so a key padded on encryption is padded
            // identically here.
            if (cipher.length() < 16) {
                cipher = HelperFunctions.padString(cipher, 16);
            }
            if (cipher.length() > 16 && cipher.length() < 32) {
                cipher = HelperFunctions.padString(cipher, 32);
            }

            try {
                if (rounds > 0) {
                    return ZPEString.newStr(HelperFunctions.decrypt(cipher, cipher, s, rounds));
                } else {
                    // As in aes_encrypt, the cipher serves as both of the first two arguments.
                    return ZPEString.newStr(HelperFunctions.decrypt(cipher, cipher, s));
                }
            } catch (Exception e) {
                // Exceptions again collapse to an empty string.
                return ZPEString.newStr("");
            }
        }

        @Override
        public String manualHeader() {
            return "aes_decrypt ({string} message, {string} cipher_text)";
        }

        @Override
        public String manualEntry() {
            return "Returns an decrypted AES message.";
        }

        @Override
        public int permissionLevel() {
            return 0;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }

        public int MinimumParameters() {
            return 2;
        }

        @Override
        public String version() {
            return "1.0";
        }
    }
}
