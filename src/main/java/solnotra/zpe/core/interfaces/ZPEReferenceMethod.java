package solnotra.zpe.core.interfaces;

/**
 * Implement this interface to enable advanced features such as passing by reference to a
 * custom method.
 */
public interface ZPEReferenceMethod {

}
