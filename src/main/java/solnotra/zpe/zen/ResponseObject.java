/*
 * Lets scripts build the response by writing response headers, the HTTP status and session values
 * into maps held as @@RESPONSE_HEADERS and @@SESSION on the runtime's global function. Each writer
 * creates its map if absent, puts one ZPEString-keyed entry and stores the map back. The status
 * goes into the header map under the key http_status, so get_header("http_status") returns it and
 * a whole-map read lists it beside the real headers. set_header and set_http_response return this
 * object, which allows chained calls. set_session_variable returns true.
 */
package solnotra.zpe.zen;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * No response state lives in the instance; all of it sits on the global function, so every
 * ResponseObject on one runtime shares the same headers and session.
 */
public class ResponseObject extends ZPEStructure{

    ZPERuntimeEnvironment runtime;
    ZPEObject _this;

    /**
     * _this is stored so the inner command classes can return this object from their run methods.
     */
    public ResponseObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) {
        super(z, parent, "ResponseObject");
        runtime = z;
        _this = this;
        addNativeMethod("set_header", new set_header_Command());
        addNativeMethod("set_http_response", new set_http_response_Command());
        addNativeMethod("get_header", new get_header_Command());
        addNativeMethod("set_session_variable", new set_session_variable_Command());
    }

    /**
     * Sets or replaces one response header; a repeated name overwrites the earlier value because
     * the map holds one value per key.
     */
    class set_header_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"header", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Both arguments are needed here, since toString is called on each without the
            // presence check the getters make.
            String header = parameters.get("header").toString();
            String value = parameters.get("value").toString();

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@RESPONSE_HEADERS")) {
                // @@RESPONSE_HEADERS is a ZPEMap of header name to value, as set_http_response and
                // get_header use it.
                ZPEKit.getGlobalFunction(runtime).setProperty("@@RESPONSE_HEADERS", new ZPEMap());
            }

            ZPEMap headerMap = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@RESPONSE_HEADERS");

            // The value is converted with toString and stored as a ZPEString, whatever type the
            // script passed.
            headerMap.put(new ZPEString(header), new ZPEString(value));

            // Writes the map back under the same name; after the put this keeps the variable
            // bound to the map that was changed.
            ZPEKit.getGlobalFunction(runtime).setProperty("@@RESPONSE_HEADERS", headerMap);

            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_header";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Records the response status in the shared header map rather than in a variable of its own.
     */
    class set_http_response_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"status"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZPEString value = new ZPEString(parameters.get("status").toString());

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@RESPONSE_HEADERS")) {
                ZPEKit.getGlobalFunction(runtime).setProperty("@@RESPONSE_HEADERS", new ZPEMap());
            }

            ZPEMap headers = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@RESPONSE_HEADERS");

            // Example: set_http_response("404") stores "404" under http_status, and a later call
            // replaces it.
            headers.put(new ZPEString("http_status"), value);

            ZPEKit.getGlobalFunction(runtime).setProperty("@@RESPONSE_HEADERS", headers);

            return _this;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_http_response";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    /**
     * Reads back what set_header and set_http_response stored, including the http_status entry.
     */
    class get_header_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"header"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            if (parameters.containsKey("header")) {
                String header = parameters.get("header").toString();

                // As in RequestObject.get_header, a named lookup leaves an empty
                // @@RESPONSE_HEADERS stored when none existed.
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@RESPONSE_HEADERS")) {
                    ZPEKit.getGlobalFunction(runtime).setProperty("@@RESPONSE_HEADERS", new ZPEMap());
                }

                ZPEMap headers = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@RESPONSE_HEADERS");

                if (headers.containsKey(new ZPEString(header))) {
                    return headers.get(new ZPEString(header));
                } else {
                    // An unknown key returns UNDEFINED.
                    return ZPECore.UNDEFINED;
                }

            } else {

                // A whole-map read creates nothing; the empty fallback map is not stored.
                if (ZPEKit.getGlobalFunction(runtime).hasVariable("@@RESPONSE_HEADERS")) {
                    return ZPEKit.getGlobalFunction(runtime).getVariable("@@RESPONSE_HEADERS");
                }

                return new ZPEMap();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_header";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }

    public class set_session_variable_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@SESSION")) {
                ZPEKit.getGlobalFunction(runtime).setProperty("@@SESSION", new ZPEMap());
            }

            ZPEMap sessionVar = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@SESSION");

            // Unlike set_header, the value is stored as the script passed it, not turned into a
            // string. A repeated name replaces the earlier value.
            sessionVar.put(new ZPEString(parameters.get("name").toString()), parameters.get("value"));

            ZPEKit.getGlobalFunction(runtime).setProperty("@@SESSION", sessionVar);

            // TRUE is returned whatever the name or value was, because this step has no failing
            // branch.
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_session_variable";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{MIXED_TYPE, MAP_TYPE, BOOLEAN_TYPE};
        }
    }


}
