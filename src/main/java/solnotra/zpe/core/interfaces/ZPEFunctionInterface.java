/*
 * Empty marker interface; implementers have no methods to provide.
 */
package solnotra.zpe.core.interfaces;

public interface ZPEFunctionInterface {

}
