package solnotra.zpe.core.interfaces;

/**
 * All core types must implement this interface.
 */
public interface ZPECoreType extends ZPEType {
    /**
     * Usually this should just be a simple return ~ new Object(this~oldObj).
     * 
     * @return a copy of this object
     */
    ZPEType copyOfMe();
}
