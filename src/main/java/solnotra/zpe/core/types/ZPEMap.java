/*
 * Wraps a HashMap from script values to script values so the interpreter can use it both as a
 * standard Java Map and as a script object with callable methods. Script calls reach runNative. It
 * looks up the called name in a static table of get, put, remove, to_string and where handlers,
 * and leaves the handler's result in returnValue. Equality, hashing and comparison all work on the
 * entries. Helpers turn the entries into text or into plain string maps. Most operations delegate
 * to the single backing field values, which subclasses read and write directly.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEArrowExpression;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEReferenceMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ZPEMap extends ZPEMemberType implements java.lang.Iterable<ZPEType>, java.io.Serializable, Map<ZPEType, ZPEType>, ZPEIndexableElement, Comparable {

    private static final long serialVersionUID = 332479554659616391L;
    /**
     * Maps each script-visible method name to its static handler. It is filled once in the static
     * block and shared by every instance, so adding a script method means adding an entry here.
     */
    private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

    static {
        methods.put("get", get_Command::MainMethod);
        methods.put("put", put_Command::MainMethod);
        methods.put("remove", remove_Command::MainMethod);
        methods.put("to_string", ZPEMemberType::toString_Command);
        methods.put("where", where_Command::MainMethod);
    }

    /**
     * Backing store for all entries, package-visible so subclasses write it directly. flip and
     * fromMap replace it rather than clear it, so a reference taken earlier through toMap stops
     * reflecting this map after those calls.
     */
    HashMap<ZPEType, ZPEType> values = new HashMap<>();

    public ZPEMap() {
        super();
    }

    /**
     * Shallow copy: the new map holds the same key and value objects as other. Mutating a value
     * object is visible through both maps, while adding or removing entries is not.
     */
    public ZPEMap(ZPEMap other) {
        super();
        for (ZPEType ele : other.keySet()) {
            this.put(ele, other.get(ele));
        }
    }

    /**
     * Dispatches a script method call by node.id. A known name runs its handler with this map as
     * owner; an unknown one prints a warning and yields UNDEFINED. Either way the result travels
     * in returnValue and the method returns this. Node types other than IDENTIFIER leave
     * returnValue untouched.
     */
    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Type 3 marks a function reference call on this object
        if (node.type == IDENTIFIER) {
            ZPEStaticRefMethod fn = methods.get(node.id);
            if (fn != null) {
                returnValue = fn.call(this, arguments);
            } else {
                ZPECore.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
                returnValue = ZPECore.UNDEFINED;
            }
        }
        return this;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEMap(this);
    }

    /**
     * Hashes the printed text of the backing map, so the hash changes whenever an entry is added,
     * removed or changed. A ZPEMap stored as a key elsewhere must not be mutated while it is
     * stored.
     */
    @Override
    public int hashCode() {
        return values.toString().hashCode();
    }

    @Override
    public Set<ZPEType> keySet() {
        // Returns a fresh snapshot set. Adding to it or removing from it leaves the map unchanged,
        // and later map changes do not show in it.
        Set<ZPEType> o = new HashSet<>();

        for (ZPEType k : values.keySet()) {
            o.add(k);
        }
        return o;
    }

    @Override
    public Set<Entry<ZPEType, ZPEType>> entrySet() {
        // A new set holding the map's current entries; adding or removing members of this set does
        // not change the map.
        return new HashSet<>(values.entrySet());
    }

    /**
     * Copies x's entries straight into the backing map, bypassing put, so for a key present in
     * both the value from x wins.
     */
    public void putAll(ZPEMap x) {
        values.putAll(x.values);
    }

    /**
     * Swaps keys and values into a new map. When two keys share a value only one survives, because
     * a later put overwrites the earlier. For example, {a=>1, b=>1} flips to a single entry with
     * key 1 and either a or b as its value, depending on iteration order.
     */
    public void flip() {
        HashMap<ZPEType, ZPEType> out = new HashMap<>();
        for (ZPEType s : values.keySet()) {
            ZPEType val = values.get(s);
            out.put(val, s);
        }
        values = out;
    }

    /**
     * Joins entries as key=value pairs separated by &, using each key's and value's toString with
     * no escaping. For example, {x=>1, y=>2} gives x=1&y=2 or y=2&x=1, depending on set order.
     */
    public String stringify() {
        StringBuilder out = new StringBuilder();
        for (ZPEType o : this.keySet()) {
            // The separator goes only before the second and later pairs. After the first pair, out
            // always contains at least =, so it is never empty again.
            if (!out.toString().isEmpty()) {
                out.append("&");
            }
            out.append(o.toString())
                    .append("=")
                    .append(this.get(o).toString());
        }

        return out.toString();
    }

    @Override
    public boolean containsKey(Object key) {
        // Non-ZPEType arguments, and null, answer false without touching the map.
        if (key instanceof ZPEType) {
            return values.containsKey(key);
        }
        return false;
    }

    /**
     * Wraps the Java string in a ZPEString for the lookup, so it finds only entries keyed by a
     * ZPEString equal to it.
     */
    public boolean containsKey(String key) {
        return values.containsKey(new ZPEString(key));
    }

    public boolean containsKey(ZPEType key) {
        return values.containsKey(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Returns null both for a missing key and for a non-ZPEType argument; the script-facing get
     * handler turns that null into UNDEFINED.
     */
    @Override
    public ZPEType get(Object key) {
        if (key instanceof ZPEType) {
            return values.get((ZPEType) key);
        }
        return null;
    }

    public ZPEType get(String key) {
        return values.get(ZPEString.newStr(key));
    }

    public ZPEType get(ZPEType key) {
        return values.get(key);
    }

    /**
     * Adopts m itself as the backing map, so later changes through m and through this map affect
     * the same entries.
     */
    public void fromMap(HashMap<ZPEType, ZPEType> m) {
        values = m;
    }

    /**
     * Prints as [k=>v, k=>v] in the backing map's iteration order. Comparing i against count
     * leaves the comma off the last entry. An empty map prints as [=>].
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");

        int i = 0;
        int count = values.size();
        if (count > 0) {
            for (Entry<ZPEType, ZPEType> e : values.entrySet()) {
                if (i == count - 1) {
                    out.append(e.getKey())
                            .append("=>")
                            .append(e.getValue());
                } else {
                    out.append(e.getKey())
                            .append("=>")
                            .append(e.getValue())
                            .append(", ");
                }
                i++;
            }
        } else {
            out.append("=>");
        }

        return out + "]";
    }

    /**
     * Iterates the live key set, so removing through this iterator removes the entry from the map.
     */
    @Override
    public java.util.Iterator<ZPEType> iterator() {
        return values.keySet().iterator();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        if (value instanceof ZPEType) {
            return values.containsValue(value);
        }
        return false;
    }

    public boolean containsValue(ZPEType value) {
        return values.containsValue(value);
    }

    /**
     * These convenience overloads wrap the Java key in a ZPEString and the value in the matching
     * ZPE type. All of them end in put(ZPEType, ZPEType), so a subclass override of that method
     * also sees these calls.
     */
    public ZPEType put(String key, ZPEType value) {
        return put(ZPEString.newStr(key), value);
    }

    public ZPEType put(String key, boolean value) {
        return this.put(key, new ZPEBoolean(value));
    }

    public ZPEType put(String key, int value) {
        return this.put(key, new ZPENumber(value));
    }

    public ZPEType put(String key, double value) {
        return this.put(key, new ZPENumber(value));
    }

    public ZPEType put(String key, char value) {
        return this.put(key, new ZPEString(value));
    }

    public ZPEType put(String key, String value) {
        return this.put(key, new ZPEString(value));
    }

    /**
     * A null key is stored as HashMap's single null-key entry. Both branches return the value
     * previously held for the key, or null.
     */
    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        if (key != null) {
            return values.put(key, value);
        }
        return values.put(null, value);
    }

    @Override
    public ZPEType remove(Object key) {
        // Non-ZPEType arguments remove nothing and return null.
        if (key instanceof ZPEType) {
            return values.remove(key);
        }
        return null;
    }

    public ZPEType remove(ZPEType key) {
        return values.remove(key);
    }

    @Override
    public void putAll(Map m) {
        values.putAll(m);
    }

    @Override
    public void clear() {
        values.clear();
    }

    /**
     * Returns the backing map's live value view, so clearing or removing through it changes this
     * map.
     */
    @Override
    public Collection values() {
        return values.values();
    }

    @Override
    public Object getIndex(Object i) {
        // Gives null when i is not a ZPEType or is absent, and otherwise the stored value.
        if (i instanceof ZPEType) {
            if (values.containsKey((ZPEType) i)) {
                return values.get((ZPEType) i);
            }
        }
        return null;
    }

    public Object getIndex(ZPEType i) {
        if (values.containsKey(i)) {
            return values.get(i);
        }
        return null;
    }

    /**
     * Hands out the backing map itself, not a copy, until flip or fromMap replaces it.
     */
    public Map<?, ?> toMap() {
        return values;
    }

    /**
     * Flattens keys and values to their toString text. Distinct keys that print the same, such as
     * two keys that both print as 2, collapse into one entry, and the last one iterated wins.
     */
    public HashMap<String, String> toMapString() {
        HashMap<String, String> out = new HashMap<>();
        for (ZPEType k : keySet()) {
            out.put(k.toString(), this.get(k).toString());
        }
        return out;
    }

    /**
     * Equal sizes plus every key of this map present in o with an equal value means both hold the
     * same entries. For example, {1=>a} against {1=>a} is true, but against {1=>a, 2=>b} it fails
     * at the size check.
     */
    public boolean containsEverything(ZPEMap o) {
        if (o.size() != this.values.size()) {
            return false;
        }
        for (ZPEType key : this.values.keySet()) {
            if (!o.containsKey(key)) {
                return false;
            }
            if (!o.get(key).equals(this.values.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches only ZPEMap instances with the same entries. An ordered subclass holding the same
     * entries in another order also counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZPEMap)) {
            return false;
        }
        return containsEverything((ZPEMap) o);
    }

    public boolean equals(ZPEMap o) {
        return containsEverything(o);
    }

    /**
     * Returns 1 when o is a ZPEMap with the same entries, and -1 when only the reverse check from
     * o passes. It returns 0 for non-maps and for maps with different entries.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof ZPEMap)) {
            return 0;
        }
        if (containsEverything((ZPEMap) o)) {
            return 1;
        }

        if (((ZPEMap) o).containsEverything(this)) {
            return -1;
        }
        return 0;
    }

    static class get_Command implements ZPEReferenceMethod {

        /**
         * A missing key gives UNDEFINED instead of null; arguments must hold at least the key.
         */
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            ZPEType value = ((ZPEMap) owner).get(arguments[0]);
            if (value == null) {
                return ZPECore.UNDEFINED;
            }
            return value;
        }
    }

    static class put_Command implements ZPEReferenceMethod {

        /**
         * Stores arguments[1] under arguments[0] and returns the map itself so script calls can be
         * chained.
         */
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            ((ZPEMap) owner).put(arguments[0], arguments[1]);
            return owner;
        }
    }

    static class remove_Command implements ZPEReferenceMethod {

        /**
         * Removes the entry keyed by arguments[0] and returns the map itself for chaining; a
         * missing key changes nothing.
         */
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            ((ZPEMap) owner).remove(arguments[0]);
            return owner;
        }
    }

    static class where_Command implements ZPEReferenceMethod {

        /**
         * Builds a new map holding only the entries for which a single predicate argument, an
         * arrow expression or a function, returns a ZPEBoolean true. For example, on {1=>a, 2=>b}
         * a predicate true only for key 2 yields {2=>b}. Non-ZPEBoolean results drop the entry,
         * and any other argument count or type returns an empty map. The owner map is not changed.
         */
        public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
            ZPEMap newList = new ZPEMap();
            if (arguments.length == 1) {
                if (arguments[0] instanceof ZPEArrowExpression) {
                    ZPEArrowExpression arrow = (ZPEArrowExpression) arguments[0];
                    ZPEMap map = (ZPEMap) owner;
                    // The arrow's parameters are set before every run, the key via setParameter
                    // and the value at index 1, so each evaluation sees the current entry.
                    for (ZPEType key : map.keySet()) {
                        arrow.setParameter(key);
                        arrow.setParameter(1, map.get(key));
                        ZPEType res = arrow.run();

                        if (res instanceof ZPEBoolean) {
                            if (((ZPEBoolean) res).getValue()) {
                                newList.put(key, map.get(key));
                            }
                        }
                    }
                } else if (arguments[0] instanceof ZPEFunction) {
                    ZPEFunction function = (ZPEFunction) arguments[0];
                    ZPEMap map = (ZPEMap) owner;
                    // The function's first parameter receives the key and its second the value.
                    for (ZPEType key : map.keySet()) {
                        function.bindArguments(new ZPEType[]{key, map.get(key)});
                        ZPEType res = function.run();

                        if (res instanceof ZPEBoolean) {
                            if (((ZPEBoolean) res).getValue()) {
                                newList.put(key, map.get(key));
                            }
                        }
                    }

                }

            }

            return newList;
        }
    }
}
