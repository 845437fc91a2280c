/*
 * Mutable wrapper around a Java Number that serves as the script number type. Comparison, equality
 * and hashing all go through the double value, so Integer and Double contents mix freely as map
 * keys. increment, decrement and negate replace the held Number with a Double in place.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;

public class ZPENumber implements Comparable<ZPENumber>, ZPECoreType, java.io.Serializable {

    /**
     * May be any Number subtype, but becomes a Double after any arithmetic below; for example,
     * Integer 2 incremented by 3 holds Double 5.0.
     */
    Number n;

    public ZPENumber(Number n) {
        this.n = n;
    }

    public ZPENumber(ZPENumber n) {
        this.n = n.n;
    }

    @Override
    public int compareTo(ZPENumber o) {
        return Double.compare(n.doubleValue(), o.doubleValue());
    }

    public Number currentValue() {
        return n;
    }

    @Override
    public String toString() {
        // Drops a trailing .0 by printing the long value, so 3.0 prints 3 while 2.5 prints 2.5.
        // 1.0E10 does not end in .0 and prints unchanged.
        if (("" + this.currentValue()).endsWith(".0")) {
            return "" + this.longValue();
        } else {
            return "" + this.currentValue();
        }
    }

    public int intValue() {
        return n.intValue();
    }

    public long longValue() {
        return n.longValue();
    }

    public float floatValue() {
        return n.floatValue();
    }

    public double doubleValue() {
        return n.doubleValue();
    }

    public void increment(Number val) {
        this.n = this.n.doubleValue() + val.doubleValue();
    }

    public void increment(ZPENumber val) {
        this.n = this.n.doubleValue() + val.doubleValue();
    }

    public void decrement(Number val) {
        this.n = this.n.doubleValue() - val.doubleValue();
    }

    public void decrement(ZPENumber val) {
        this.n = this.n.doubleValue() - val.doubleValue();
    }

    public void setValue(Number n) {
        this.n = n;
    }

    /**
     * Changes this number in place and returns it, so every holder of the same object sees the
     * negation.
     */
    public ZPENumber negate() {
        this.setValue(0 - this.doubleValue());
        return this;
    }

    @Override
    public ZPENumber copyOfMe() {
        // The copy shares the same Number object, but every mutator here replaces the field rather
        // than changing that object, so later changes to one copy do not reach the other.
        return new ZPENumber(n);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ZPENumber) {
            // Compares by numeric value, so Integer 2 and Double 2.0 are equal, as for compareTo.
            // Map keys depend on this.
            return Double.compare(((ZPENumber) o).n.doubleValue(), n.doubleValue()) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same double that equals compares, so equal numbers such as Integer 2 and
        // Double 2.0 get the same hash.
        return Double.hashCode(n.doubleValue());
    }
}
