/*
 * Holds a name and a value as one serializable ZPEType pair, and renders them as "name => value".
 */
package solnotra.generic;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

@SuppressWarnings("CanBeFinal")
public class JBPair implements Serializable, ZPEType {

    private static final long serialVersionUID = 8457939051691234204L;
    Object n;
    Object v;

    public JBPair(Object name, Object value){
        n = name;
        v = value;
    }

    public Object getValue(){ return v; }
    public Object getName(){ return n; }

    @Override
    public String toString(){
        // A null name prints as "null" through concatenation, but a null value makes v.toString()
        // throw NullPointerException.
        return n + " => " + v.toString();
    }
}
