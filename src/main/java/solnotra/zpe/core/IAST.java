/*
 * Defines the syntax tree node used across the interpreter. Each node has a type byte, an id, a
 * value of any type and three child links, and next chains siblings into lists. Static helpers
 * find a chain's tail, deep-copy a tree and append one chain to another. toBytes and fromBytes
 * convert a whole tree to and from a binary form, writing each node's fields and then recursing
 * into left, middle and next, so both directions must stay in step.
 */
package solnotra.zpe.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class IAST implements Serializable {
    private static final long serialVersionUID = 1L;

    public IAST left;
    public Object value;
    public String id;
    public IAST middle;
    public IAST next;
    public byte type;
    public int programStart = 0;
    public int programEnd = 0;
    byte scope;
    byte[] returnTypes = null;

    public IAST() {
        super();
        this.left = null;
        this.middle = null;
        this.next = null;
        this.scope = 0;
        this.value = null;
        this.id = "";
        this.type = -1;
        this.returnTypes = null;
    }

    @Override
    public String toString() {
        // A fresh YASSByteCodes is created on each call to turn the type byte into its symbol
        // name.
        return " " + new YASSByteCodes().symbolToString(type) + " ";
    }

    /**
     * Follows next links to the last sibling; t must not be null, and a single node returns
     * itself.
     */
    public static IAST getLast(IAST t) {
        IAST current = t;
        while (current.next != null) {
            current = current.next;
        }

        return current;
    }

    /**
     * Copies recursively through value, left, middle and next, so the whole reachable tree and its
     * sibling chain are duplicated. Values that are not nodes, such as strings or maps, are shared
     * rather than copied.
     */
    public static IAST copy(IAST m) {
        IAST s = new IAST();

        if (m.value != null) {
            if (m.value instanceof IAST)
                s.value = copy((IAST) m.value);
            else
                s.value = m.value;
        }

        s.type = m.type;
        s.id = m.id;
        s.scope = m.scope;
        s.programStart = m.programStart;
        s.programEnd = m.programEnd;

        if (m.returnTypes != null) {
            // The array is cloned, so edits to one tree's return types do not reach the other.
            s.returnTypes = m.returnTypes.clone();
        }

        if (m.left != null)
            s.left = copy(m.left);

        if (m.middle != null)
            s.middle = copy(m.middle);

        if (m.next != null)
            s.next = copy(m.next);

        return s;
    }

    /**
     * Mutates ast1 in place by hanging ast2 off its last node, then returns ast1; ast2 is linked,
     * not copied, and ast1 must not be null.
     */
    static IAST join(IAST ast1, IAST ast2) {
        IAST current = ast1;

        while (current.next != null)
            current = current.next;

        current.next = ast2;

        return ast1;
    }


    public byte[] toBytes() throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            writeNode(out, this);
            out.flush();
            return baos.toByteArray();
        }
    }

    /**
     * Expects bytes produced by toBytes; truncated input ends in an IOException such as
     * EOFException.
     */
    public static IAST fromBytes(byte[] data) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             DataInputStream in = new DataInputStream(bais)) {
            return readNode(in);
        }
    }

    /**
     * Layout per node: a presence flag, id, type, start, end, scope, return types and value, then
     * left, middle and next, each either a nested node or a false flag.
     */
    private static void writeNode(DataOutputStream out, IAST node) throws IOException {
        if (node == null) {
            out.writeBoolean(false);
            return;
        }

        out.writeBoolean(true);

        // A null id is written as an empty string, so it reads back as empty, not null; writeUTF
        // also rejects text over 65535 encoded bytes.
        out.writeUTF(node.id != null ? node.id : "");
        out.writeByte(node.type);
        out.writeInt(node.programStart);
        out.writeInt(node.programEnd);
        out.writeByte(node.scope);

        if (node.returnTypes != null) {
            out.writeInt(node.returnTypes.length);
            out.write(node.returnTypes);
        } else {
            // Minus one marks a null array, which keeps it apart from an empty array written as
            // length zero.
            out.writeInt(-1);
        }

        writeValue(out, node.value);

        writeNode(out, node.left);
        writeNode(out, node.middle);
        writeNode(out, node.next);
    }

    /**
     * Reads the fields in exactly the order writeNode writes them; a false flag yields a null
     * child.
     */
    private static IAST readNode(DataInputStream in) throws IOException {
        boolean exists = in.readBoolean();
        if (!exists) {
            return null;
        }

        IAST node = new IAST();
        node.id = in.readUTF();
        node.type = in.readByte();
        node.programStart = in.readInt();
        node.programEnd = in.readInt();
        node.scope = in.readByte();

        int returnTypesLength = in.readInt();
        // A length of zero gives an empty array, while minus one leaves returnTypes null.
        if (returnTypesLength >= 0) {
            node.returnTypes = new byte[returnTypesLength];
            in.readFully(node.returnTypes);
        }

        node.value = readValue(in);

        node.left = readNode(in);
        node.middle = readNode(in);
        node.next = readNode(in);

        return node;
    }

    /**
     * Tag bytes 0 to 11 must match the cases in readValue, so a new value type needs a branch in
     * both.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) value);
        } else if (value instanceof Double) {
            out.writeByte(2);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte(3);
            out.writeUTF((String) value);
        } else if (value instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Long) {
            out.writeByte(5);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(6);
            out.writeFloat((Float) value);
        } else if (value instanceof Short) {
            out.writeByte(7);
            out.writeShort((Short) value);
        } else if (value instanceof Byte) {
            out.writeByte(8);
            out.writeByte((Byte) value);
        } else if (value instanceof Character) {
            out.writeByte(9);
            out.writeChar((Character) value);
        } else if (value instanceof IAST) {
            out.writeByte(10);
            writeNode(out, (IAST) value);
        } else if (value instanceof java.util.Map) {
            // documentation and label maps, keyed by name
            out.writeByte(11);
            // Keys are written with String.valueOf, so any key type reads back as a String in a
            // HashMap; e.g. an Integer key 3 returns as "3".
            out.writeInt(((java.util.Map<?, ?>) value).size());
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                out.writeUTF(String.valueOf(e.getKey()));
                writeValue(out, e.getValue());
            }
        } else {
            // Any other value class, such as a list, cannot be written and aborts the whole
            // toBytes call.
            throw new IOException("Unsupported IAST value type: " + value.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();

        switch (type) {
            case 0:
                return null;
            case 1:
                return in.readInt();
            case 2:
                return in.readDouble();
            case 3:
                return in.readUTF();
            case 4:
                return in.readBoolean();
            case 5:
                return in.readLong();
            case 6:
                return in.readFloat();
            case 7:
                return in.readShort();
            case 8:
                return in.readByte();
            case 9:
                return in.readChar();
            case 10:
                return readNode(in);
            case 11: {
                java.util.HashMap<String, Object> map = new java.util.HashMap<>();
                // Counts down from the stored size; a size of zero or less gives an empty map.
                for (int i = in.readInt(); i > 0; i--) {
                    map.put(in.readUTF(), readValue(in));
                }
                return map;
            }
            default:
                throw new IOException("Unknown IAST value type id: " + type);
        }
    }
}
