/*
 * Exposes the current web request to scripts as an object whose native methods read data kept on
 * the runtime's global function under @@REQUEST_HEADERS, @@SESSION, @@POST, @@GET, @@POST_RAW and
 * @@SERVER. Given a name, each method looks that key up as a ZPEString in the matching map and
 * returns ZPECore.UNDEFINED when it is absent. Without a name it returns the whole stored value,
 * or a new empty map if the variable was never set (post_raw returns UNDEFINED instead).
 * RequestObject puts no request values into these maps itself. It only stores empty maps, and
 * ResponseObject.set_session_variable fills the same @@SESSION map that session reads.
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
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * An object used for storing information about a web request
 */
public class RequestObject extends ZPEStructure{

    /**
     * Runtime whose global function holds every variable the commands read; the inner command
     * classes reach it through this field.
     */
    ZPERuntimeEnvironment runtime;
    ZPEObject _this;

    /**
     * Each registered name matches the getName of its command, and that name is the method name
     * scripts call.
     */
    public RequestObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) {
        super(z, parent, "RequestObject");
        runtime = z;
        _this = this;
        addNativeMethod("get_header", new get_header_Command());
        addNativeMethod("session", new session_Command());
        addNativeMethod("post", new post_Command());
        addNativeMethod("get", new get_Command());
        addNativeMethod("post_raw", new post_raw_Command());
        addNativeMethod("server_data", new server_data_Command());
    }




    /**
     * Reads one request header by name, or the whole header map when no header argument is passed.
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

                // A named lookup stores an empty map when none exists, so the cast and containsKey
                // below always work on a map. For example, get_header("Host") with no headers
                // stored leaves an empty @@REQUEST_HEADERS behind and returns UNDEFINED.
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@REQUEST_HEADERS")) {
                    ZPEKit.getGlobalFunction(runtime).setProperty("@@REQUEST_HEADERS", new ZPEMap());
                }

                ZPEMap headers = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@REQUEST_HEADERS");

                // The name is wrapped in a ZPEString because the map is keyed by ZPEString values,
                // not Java strings.
                if (headers.containsKey(new ZPEString(header))) {
                    return headers.get(new ZPEString(header));
                } else {
                    // An unknown header returns UNDEFINED, like post, get and session.
                    return ZPECore.UNDEFINED;
                }

            } else {

                // Unlike the named branch, this branch stores nothing, so the empty map returned
                // when no headers exist is not kept.
                if (ZPEKit.getGlobalFunction(runtime).hasVariable("@@REQUEST_HEADERS")) {
                    return ZPEKit.getGlobalFunction(runtime).getVariable("@@REQUEST_HEADERS");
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

    /**
     * Reads the session map that ResponseObject.set_session_variable writes into.
     */
    public class session_Command implements ZPEObjectNativeMethod {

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
            // This runs before the name check, so any call, even one without a name, leaves
            // @@SESSION bound to a map.
            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@SESSION")) {
                ZPEKit.getGlobalFunction(runtime).setProperty("@@SESSION", new ZPEMap());
            }

            ZPEMap sessionVar = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@SESSION");

            // Example: after set_session_variable("user", "ann"), session("user") returns "ann",
            // session("other") returns UNDEFINED, and session() returns the whole map.
            if (parameters.containsKey("name")) {
                if (!sessionVar.containsKey(new ZPEString(parameters.get("name").toString()))) {
                    return ZPECore.UNDEFINED;
                }
                return sessionVar.get(parameters.get("name"));
            }

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@SESSION")) {
                return new ZPEMap();
            }

            return ZPEKit.getGlobalFunction(runtime).getVariable("@@SESSION");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "session";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{MIXED_TYPE, MAP_TYPE, BOOLEAN_TYPE};
        }
    }

    public class post_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            if (parameters.containsKey("name")) {
                // With no @@POST stored, a named read gives UNDEFINED, while a read without a name
                // falls through to the empty-map branch below.
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@POST")) {
                    return ZPECore.UNDEFINED;
                }

                // The cast expects whatever stored @@POST to have stored a ZPEMap.
                ZPEMap postData = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@POST");

                if (!postData.containsKey(new ZPEString(parameters.get("name").toString()))) {
                    return ZPECore.UNDEFINED;
                }

                return postData.get(new ZPEString(parameters.get("name").toString()));
            }

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@POST")) {
                return new ZPEMap();
            }

            return ZPEKit.getGlobalFunction(runtime).getVariable("@@POST");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "post";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{MIXED_TYPE, MAP_TYPE};
        }
    }

    public class get_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // Example: with @@GET holding {"id": "7"}, get("id") returns "7", get("page") returns
            // UNDEFINED, and get() returns the whole map.
            if (parameters.containsKey("name")) {
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@GET")) {
                    return ZPECore.UNDEFINED;
                }

                ZPEMap getData = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@GET");

                if (!getData.containsKey(new ZPEString(parameters.get("name").toString()))) {
                    return ZPECore.UNDEFINED;
                }

                return getData.get(new ZPEString(parameters.get("name").toString()));
            }

            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@GET")) {
                return new ZPEMap();
            }

            return ZPEKit.getGlobalFunction(runtime).getVariable("@@GET");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{MIXED_TYPE, MAP_TYPE};
        }
    }

    public class post_raw_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            if (parameters.containsKey("name")) {
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@POST_RAW")) {
                    return ZPECore.UNDEFINED;
                }

                // The raw body is usually a string, which has no named fields.
                ZPEType rawPost = ZPEKit.getGlobalFunction(runtime).getVariable("@@POST_RAW");

                // The instanceof test runs first, so a body that is not a map short-circuits to
                // UNDEFINED before any cast is tried.
                if (!(rawPost instanceof ZPEMap) || !((ZPEMap) rawPost).containsKey(new ZPEString(parameters.get("name").toString()))) {
                    return ZPECore.UNDEFINED;
                }

                return ((ZPEMap) rawPost).get(new ZPEString(parameters.get("name").toString()));
            }

            // Unlike post and get, a missing body gives UNDEFINED rather than an empty map.
            if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@POST_RAW")) {
                return ZPECore.UNDEFINED;
            }

            return ZPEKit.getGlobalFunction(runtime).getVariable("@@POST_RAW");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "post_raw";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{MIXED_TYPE, MAP_TYPE};
        }
    }




    class server_data_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            if (parameters.containsKey("name")) {
                String name = parameters.get("name").toString();

                // Creating the map here means a named lookup on a runtime with no server data
                // stores an empty @@SERVER and returns UNDEFINED.
                if (!ZPEKit.getGlobalFunction(runtime).hasVariable("@@SERVER")) {
                    ZPEKit.getGlobalFunction(runtime).setProperty("@@SERVER", new ZPEMap());
                }

                ZPEMap serverData = (ZPEMap) ZPEKit.getGlobalFunction(runtime).getVariable("@@SERVER");

                if (serverData.containsKey(new ZPEString(name))) {
                    return serverData.get(new ZPEString(name));
                } else {
                    return ZPECore.UNDEFINED;
                }

            } else {

                // The whole-map read returns the stored value without creating it; the fallback
                // empty map is not stored.
                if (ZPEKit.getGlobalFunction(runtime).hasVariable("@@SERVER")) {
                    return ZPEKit.getGlobalFunction(runtime).getVariable("@@SERVER");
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
            return "server_data";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }


}
