package solnotra.zpe.core.interfaces;

/**
 * All core ZPE types must implement this interface.
 */
public interface ZPEType {

}
