/*
 * Keeps a map's entries together with a list of keys in first-insertion order, so printing and
 * keys() follow the order in which entries were added. The parent's values map still holds the
 * data. put, putAll, remove and clear keep the list and that map in step, and put appends a key
 * only the first time it is seen.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Set;

public class ZPEOrderedAssociativeArray extends ZPEMap {

    private static final long serialVersionUID = 9107496415773122898L;
    
    /**
     * Keys in insertion order. A re-put key keeps its first position, and lookups here use equals,
     * so ZPENumber 2 and 2.0 count as one key.
     */
    private final ArrayList<Object> keys = new ArrayList<>();

    public ZPEOrderedAssociativeArray() {
        super();
    }

    public ZPEOrderedAssociativeArray(ZPEOrderedAssociativeArray c) {

        // Rebuilds the order by replaying c's keys through put. A raw Number or String key is
        // wrapped in a ZPE type first, while ZPEType keys pass through unchanged; keys and values
        // are shared, not copied.
        for (Object key : c.keys()) {
            Object value = c.get(key);
            if (key instanceof Number) {
                key = new ZPENumber((Number) key);
            }
            if (key instanceof String) {
                key = new ZPEString((String) key);
            }
            put((ZPEType) key, (ZPEType) value);
        }
    }

    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        if (key != null) {
            // contains is a linear scan, so each put costs time proportional to the number of
            // keys.
            if (!keys.contains(key)) {
                keys.add(key);
            }
            return values.put(key, value);
        }
        if (!keys.contains(null)) {
            keys.add(null);
        }
        return values.put(null, value);
    }

    @Override
    public void putAll(ZPEMap x) {
        // Routes each entry through put so new keys are appended to the order list, in the order
        // of x's key set.
        for (ZPEType key : x.keySet()) {
            put(key, x.get(key));
        }
    }

    public Object[] keys() {
        return keys.toArray();
    }

    @Override
    public Set<ZPEType> keySet() {
        return super.keySet();
    }

    @Override
    public String toString() {
        // Prints in key-list order, so putting b=>1 and then a=>2 prints [b=>1, a=>2]; an empty
        // map prints as [=>], as in the parent.
        StringBuilder out = new StringBuilder("[");

        int i = 0;
        int count = values.keySet().size();

        if (count > 0) {
            for (Object x : keys) {

                if (i == count - 1) {
                    out.append(x)
                            .append("=>")
                            .append(values.get(x));
                } else {
                    out.append(x)
                            .append("=>")
                            .append(values.get(x))
                            .append(", ");
                }
                i++;
            }
        } else {
            out.append("=>");
        }
        return out + "]";
    }

    @Override
    public ZPEType remove(Object key) {
        // Removes the key from the order list first, then from the map; put never stores
        // duplicates, so one list removal suffices.
        keys.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        keys.clear();
        // Clearing the parent's live values view empties the backing map as well.
        values().clear();
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEOrderedAssociativeArray(this);
    }
}
