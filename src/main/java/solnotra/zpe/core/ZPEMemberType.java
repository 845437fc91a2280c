package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This is a subclass of ZPECoreType. It is used for defining types which are
 * standalone to interpolated variables. They're typically used for objects
 * which are passed by reference or reentrant items. Most of them are sepcialized at run time, 
 * for example the byref variable types generated in the function call operations.
 *
 *
 */
public class ZPEMemberType implements ZPECoreType {

    protected ZPEType returnValue;
    protected ZPERuntimeEnvironment runtimeEnvironment;

    @Override
    public ZPEType copyOfMe() {
        // Returns itself, so "copies" share state with the original, which gives reference
        // semantics.
        return this;
    }

    public ZPEType getReturnValue() {
        return this.returnValue;
    }

    public void setParent(ZPERuntimeEnvironment p) {
        runtimeEnvironment = p;
    }

    @FunctionalInterface
    public interface ZPEStaticRefMethod {

        public ZPEType call(ZPEMemberType owner, ZPEType[] args) throws ZPERuntimeException, ExitHalt, BreakPointHalt;
    }

    private static final Map<String, ZPEStaticRefMethod> methods;

    static {
        // Filled once when the class loads and never changed after that.
        methods = new HashMap<>();

        methods.put("to_string", ZPEMemberType::toString_Command);
    }

    protected static ZPEType toString_Command(ZPEMemberType owner, ZPEType[] args) {
        return new ZPEString(owner.toString());
    }

    protected ZPEMemberType runNative(IAST n, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Only IDENTIFIER nodes are dispatched. Other nodes leave the previous returnValue in
        // place.
        if (n.type == IDENTIFIER) {
            // Only "to_string" is registered. Any other id on such a node prints a warning and
            // yields UNDEFINED.
            ZPEStaticRefMethod fn = methods.get(n.id);
            if (fn != null) {
                this.returnValue = fn.call(this, arguments);
            } else {
                ZPECore.printWarning("The reference function call to `" + n.id + "` led to an undefined path because it is disabled by the system properties.");
                this.returnValue = ZPECore.UNDEFINED;
            }
        }

        // The result is read afterwards with getReturnValue, not from this return value.
        return this;
    }

    public ZPEMemberType copy() {
        return this;
    }
}
