/*
 * Abstract checked exception base offering empty and message-carrying constructors to subclasses.
 */
package solnotra.zpe.core.interfaces;

public abstract class ZPEException extends Exception{
    public ZPEException(){
        super();
    }

    public ZPEException(String msg){
        super(msg);
    }
}
