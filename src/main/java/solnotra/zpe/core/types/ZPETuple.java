/*
 * Stores a fixed-length sequence of values whose slot types are set by byte codes given at
 * construction. Each slot gets a wrapper chosen from its byte code. The typed wrappers cast on
 * assignment, so a value of the wrong kind fails when it is stored, while unmatched codes get a
 * wrapper that takes any value. The hasBeenInstantiated flag switches toString between listing
 * slot types and listing stored values. Reads by index and iteration go straight to the wrappers
 * using zero-based positions.
 */
package solnotra.zpe.core.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A tuple type collection for uses such as the tuple return type.
 *
 */
public class ZPETuple implements Iterable<ZPEType>, Serializable, ZPEIndexableElement, ZPECoreType {


    /**
     * Slot type byte codes, copied from the constructor argument so later changes to the caller's
     * array do not alter the tuple.
     */
    byte[] types;
    /**
     * One wrapper per slot, in the same order and of the same length as types.
     */
    ValueWrapper[] values;
    private boolean hasBeenInstantiated = false;

    public ZPETuple(byte[] types) {
        this.types = new byte[types.length];
        this.values = new ValueWrapper[types.length];
        for (int i = 0; i < types.length; i++) {
            this.types[i] = types[i];
            // byte codes of string, number, boolean, list, map, object and record types
            if (types[i] == STRING_TYPE) {
                this.values[i] = new StringWrapper();
            } else if (types[i] == NUMBER_TYPE) {
                this.values[i] = new NumberWrapper();
            } else if (types[i] == BOOLEAN_TYPE) {
                this.values[i] = new BooleanWrapper();
            } else if (types[i] == LIST_TYPE) {
                this.values[i] = new ListWrapper();
            } else if (types[i] == MAP_TYPE) {
                this.values[i] = new MapWrapper();
            } else if (types[i] == OBJECT_TYPE) {
                this.values[i] = new ObjectWrapper();
            } else if (types[i] == RECORD) {
                this.values[i] = new RecordWrapper();
            } else {
                // Any code not matched above gets a MixedWrapper, which stores values without a
                // cast.
                this.values[i] = new MixedWrapper();
            }
        }
    }

    /**
     * Builds the same wrappers as the other constructor and fills each slot from values by
     * position, so values needs at least as many entries as types; a mismatched value throws
     * ClassCastException here, because this path does not convert it as setValue does.
     */
    public ZPETuple(byte[] types, ZPEType[] values) {
        this.types = new byte[types.length];
        this.values = new ValueWrapper[types.length];
        for (int i = 0; i < types.length; i++) {
            this.types[i] = types[i];
            if (types[i] == STRING_TYPE) {
                this.values[i] = new StringWrapper();
            } else if (types[i] == NUMBER_TYPE) {
                this.values[i] = new NumberWrapper();
            } else if (types[i] == BOOLEAN_TYPE) {
                this.values[i] = new BooleanWrapper();
            } else if (types[i] == LIST_TYPE) {
                this.values[i] = new ListWrapper();
            } else if (types[i] == MAP_TYPE) {
                this.values[i] = new MapWrapper();
            } else if (types[i] == OBJECT_TYPE) {
                this.values[i] = new ObjectWrapper();
            } else if (types[i] == RECORD) {
                this.values[i] = new RecordWrapper();
            } else {
                this.values[i] = new MixedWrapper();
            }

            this.values[i].setValue(values[i]);

        }
        this.hasBeenInstantiated = true;
    }

    public void setValue(ZPEType data, int i) {
        // Only the upper bound is checked here: a three-slot tuple rejects index 3 with a
        // ZPERuntimeException.
        if (i > types.length - 1) {
            throw new ZPERuntimeException("Tuple value instantiation is too large for tuple.");
        }

        try {
            this.values[i].setValue(data);
        } catch (ClassCastException e) {
            throw new ZPERuntimeException("Tuple value instantiation value of incorrect type.");
        }
        // One successful store switches toString to values for the whole tuple, and unset slots
        // then print as null: a (string, number) tuple with only slot 0 set to "a" prints "(a,
        // null)".
        this.hasBeenInstantiated = true;
    }

    public void setValue(ZPEType data, ZPENumber i) {
        // Same checks as the int version, with the position taken from intValue.
        if (i.intValue() > types.length - 1) {
            throw new ZPERuntimeException("Tuple value instantiation is too large for tuple.");
        }

        try {
            this.values[i.intValue()].setValue(data);
        } catch (ClassCastException e) {
            throw new ZPERuntimeException("Tuple value instantiation value of incorrect type.");
        }
        this.hasBeenInstantiated = true;
    }

    @Override
    public Object getIndex(Object i) {
        // Parses the index from its text and reads it zero-based; tuples have no base-1 shift,
        // unlike ZPEString.charAt.
        return values[HelperFunctions.stringToInteger(i.toString())].getValue();
    }

    public Object getIndex(ZPENumber i) {
        return values[i.intValue()].getValue();
    }


    /**
     * Yields null for slots never set, since it returns whatever each wrapper holds.
     */
    @Override
    public Iterator<ZPEType> iterator() {
        // Goes through the values the wrapper objects hold.
        return Arrays.stream(values).map(ValueWrapper::getValue).iterator();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (!hasBeenInstantiated) {
            // Until a value is stored, each slot's byte code is printed as its type name from
            // symbolToString.
            YASSByteCodes y = new YASSByteCodes();
            // Stops one short of the end so the last item is added without a trailing separator;
            // an empty tuple prints "()".
            for (int i = 0; i < types.length - 1; i++) {
                out.append(y.symbolToString(types[i])).append(", ");
            }

            if (types.length > 0) {
                out.append(y.symbolToString(types[types.length - 1]));
            }
        } else {
            for (int i = 0; i < types.length - 1; i++) {
                out.append(values[i].getValue()).append(", ");
            }

            if (types.length > 0) {
                out.append(values[types.length - 1].getValue());
            }
        }

        return "(" + out + ")";
    }

    interface ValueWrapper extends ZPEType {

        void setValue(ZPEType data);

        ZPEType getValue();
    }

    @Override
    public ZPEType copyOfMe() {
        // Returns the same instance, so a copy and its source share slots and a store through
        // either shows in both.
        return this;
    }

    static class MixedWrapper implements ValueWrapper {
        ZPEType value;

        @Override
        public void setValue(ZPEType v) {
            this.value = v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    /**
     * Casts in setValue, so a value of another class throws ClassCastException when it is stored;
     * the number, boolean, list, map, object and record wrappers below follow the same pattern.
     */
    static class StringWrapper implements ValueWrapper {
        ZPEString value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPEString) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    static class NumberWrapper implements ValueWrapper {
        ZPENumber value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPENumber) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }

    }

    static class BooleanWrapper implements ValueWrapper {
        ZPEBoolean value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPEBoolean) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    static class ListWrapper implements ValueWrapper {
        ZPEList value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPEList) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    static class MapWrapper implements ValueWrapper {
        ZPEMap value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPEMap) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    static class ObjectWrapper implements ValueWrapper {
        ZPEObject value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPEObject) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }

    static class RecordWrapper implements ValueWrapper {
        ZPERecord value;

        @Override
        public void setValue(ZPEType v) {
            this.value = (ZPERecord) v;
        }

        @Override
        public ZPEType getValue() {
            return this.value;
        }
    }
}
