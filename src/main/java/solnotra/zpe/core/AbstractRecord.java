/*
 * Stores a name, a syntax tree and an access value; the constructor leaves module at its default
 * of zero.
 */
package solnotra.zpe.core;

import java.io.Serializable;

class AbstractRecord implements Serializable {
    private static final long serialVersionUID = 4408064178506526528L;

    String name;
    IAST code;
    int access;
    int module;

    public AbstractRecord(String name, IAST code, int access) {
        this.name = name;
        this.access = access;

        this.code = code;
    }
}
