/*
 * Wraps a parsed IAST so it can be written to a file and read back with Java object serialization.
 * save writes one page to the given path, replacing any existing file, and load reads it back. The
 * IAST and everything it references must therefore be Serializable.
 */
package solnotra.zpe.zen;

import solnotra.zpe.core.IAST;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class YASSExecutablePage implements Serializable {
    IAST structure;

    public YASSExecutablePage(IAST structure) {
        this.structure = structure;
    }

    public static void save(YASSExecutablePage page, String file) throws Exception {
        try (ObjectOutputStream out =
                     new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(page);
        }
    }

    public static YASSExecutablePage load(String file) throws Exception {
        try (ObjectInputStream in =
                     new ObjectInputStream(new FileInputStream(file))) {
            // The cast throws ClassCastException if the file holds some other serialized type.
            return (YASSExecutablePage) in.readObject();
        }
    }

    public IAST getStructure() {
        return structure;
    }

}
