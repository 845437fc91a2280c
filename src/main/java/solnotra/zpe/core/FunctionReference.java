/*
 * Wraps a callable as a script object. setRef binds either a user ZPEFunction or a predefined
 * function by name. execute evaluates the argument nodes in the owning runtime, then calls
 * whichever function is bound. Two native methods let script code read the bound function's
 * documentation and, for user functions, an explained listing of its code.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

class FunctionReference extends ZPEStructure {
    /**
     * At most one of fun and internalFun is non-null, since each setRef overload clears the other.
     */
    ZPEFunction fun = null;
    ZPEPredefinedFunction internalFun = null;

    /**
     * Used as the lookup key for predefined functions and as the label in descriptions.
     */
    String functionName = "";

    public FunctionReference(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "FunctionReference");

        addMethods();
    }

    public void setRef(String name, ZPEFunction f){
        functionName = name;
        fun = f;
        internalFun = null;
    }

    public void setRef(String name, ZPEPredefinedFunction s){
        functionName = name;
        internalFun = s;
        fun = null;
    }

    /**
     * With nothing bound, the arguments are not evaluated and UNDEFINED is returned.
     */
    public ZPEType execute(IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if(fun != null){
            return ownerRuntime.runFunction(fun, ownerRuntime.generateArguments(parameters));
        }else if(internalFun != null){
            // A fresh instance is fetched by functionName, so the stored internalFun only selects
            // this branch and its own state is not used.
            ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(functionName);
            return f.call(ownerRuntime.generateArguments(parameters), ownerRuntime);
        }else{
            return ZPECore.UNDEFINED;
        }
    }


    /**
     * Called from the constructor, so both methods exist before any reference is set.
     */
    private void addMethods() throws ZPERuntimeException {
        this.addNativeMethod("get_description", new get_description_Command());
        this.addNativeMethod("describe_code", new describe_code_Command());
    }

    class get_description_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            if(internalFun != null){
                ZPEPredefinedFunction f = YASSPredefinedFunctions.getInternalFunctionInstance(functionName);
                assert f != null;
                // Prefixes the name and a colon. The text comes from the predefined function's
                // manual entry or, below, from the user function's documentation.
                return new ZPEString(functionName+" : "+f.manualEntry());
            }else if(fun !=null){
                return new ZPEString(functionName+" : "+fun.documentation);
            }else{
                // Returns an empty string rather than UNDEFINED when nothing is bound.
                return new ZPEString("");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_description";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }

    class describe_code_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        /**
         * Native code cannot be shown, so it yields a placeholder string; user code is explained
         * into a list of entries.
         */
        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            if(internalFun != null){
                return new ZPEString("{native code}");
            }else if(fun != null){
                try {
                    YASSUnfold u = new YASSUnfold();
                    ZPEList l = new ZPEList();
                    l.addAll(u.explain(fun.code));
                    return l;
                }catch(Exception e){
                    return new ZPEString("");
                }
            }else{
                return new ZPEString("");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "describe_code";
        }

        @Override
        public byte[] returnTypes() {
            // Lists both types because run can return either a string or a list.
            return new byte[]{STRING_TYPE, LIST_TYPE};
        }
    }
}
