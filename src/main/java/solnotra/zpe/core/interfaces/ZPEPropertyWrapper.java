package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

/**
 * Implement this to get a type ability to store properties. This handles the low-level code for
 * interacting with these variables.
 */
public interface ZPEPropertyWrapper extends ZPECoreType {

    /**
     * Get the value of a property at a given name.
     *
     * @param name The property's name.
     * @return The property's value.
     */
    ZPEType getVariable(String name);

    void setProperty(String name, ZPEType value) throws ZPERuntimeException;

    /**
     * Takes an extra type byte; both forms may throw ZPERuntimeException, so a set can be refused.
     */
    void setProperty(String name, ZPEType value, byte type) throws ZPERuntimeException;

    void removeProperty(String name);
    
    boolean hasVariable(String name);

    /**
     * Returns the ZPEVariable holder rather than only its value, unlike getVariable.
     */
    ZPEVariable getRawVariable(String name);

    ZPEPropertyWrapper getParent();

    ZPEPropertyWrapper getParentObject();
}
