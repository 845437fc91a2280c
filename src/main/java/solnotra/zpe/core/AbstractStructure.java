/*
 * Builds a structure record from a chain of syntax nodes. Each STATIC node on that chain is
 * wrapped as a ZPEFunction and stored under the node's id, so callers can look it up by name.
 */
package solnotra.zpe.core;

import java.io.Serializable;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

class AbstractStructure implements Serializable {
    private static final long serialVersionUID = 4408064178506526528L;

    String name;
    IAST code;
    int access;
    /**
     * Starts at minus one, whereas AbstractRecord's module starts at zero.
     */
    int module = -1;
    String inherits;

    private final HashMap<String, ZPEFunction> staticMethods;

    public AbstractStructure(ZPERuntimeEnvironment runtime, String name, IAST code, int access, String inherits) {
        this.name = name;
        this.access = access;
        this.inherits = inherits;
        this.staticMethods = new HashMap<>();

        // Collect static function declarations (STATIC nodes)
        IAST current = code;
        // Only the next links are followed, so STATIC nodes nested under left or middle are not
        // collected.
        while(current != null){
            if(current.type == STATIC) {
                ZPEFunction f = new ZPEFunction(runtime, current.id, current.left, true);
                for (IAST p = (IAST) current.value; p != null; p = p.next) {
                    // A TYPED_PARAMETER node holds its name in left.id; a plain parameter node
                    // holds it in its own id.
                    f.addParameter(p.type == TYPED_PARAMETER ? p.left.id : p.id);
                }
                // A later STATIC node with the same id replaces the earlier one.
                this.staticMethods.put(current.id, f);
            }
            current = current.next;
        }

        this.code = code;
    }

    public boolean hasStaticFunction(String s){
        return this.staticMethods.containsKey(s);
    }

    public ZPEFunction getStaticFunction(String id) {
        return this.staticMethods.get(id);
    }
}
