package solnotra.zpe.core.interfaces;

/**
 * Implement any other type that can be accessed using an index operand.
 */
public interface ZPEIndexableElement {
    /**
     * The key type is left open, so implementations must check what they receive.
     */
    public Object getIndex(Object key);
}
