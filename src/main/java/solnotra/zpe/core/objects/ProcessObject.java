/*
 * Wraps a Java Process so a script can forcibly stop it or read a map of its command, arguments,
 * user and total CPU time. setProcess must be called before stop or info, since both work on the
 * stored process.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.Arrays;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ProcessObject, wraps a running process so it can be stopped or inspected
 */
public class ProcessObject extends ZPEStructure {


    /**
     * Stays null until setProcess is called.
     */
    Process _process;

    /**
     * Creates an instance of ProcessObject
     *
     * @param environment The runtime environment
     * @param parent      The parent object
     */
    public ProcessObject(ZPERuntimeEnvironment environment, ZPEPropertyWrapper parent) {
        super(environment, parent, "ProcessObject");

        addNativeMethod("stop", new stop_Command());
        addNativeMethod("info", new info_Command());
    }

    /**
     * Replaces any process stored earlier; later stop and info calls act only on this one.
     */
    public void setProcess(Process p) {
        _process = p;
    }


    class stop_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // destroyForcibly does not wait for the process to exit, so true is returned at once.
            _process.destroyForcibly();
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "stop";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{BOOLEAN_TYPE};
        }
    }

    class info_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

            // Every value is the toString of an Optional, so a present value reads like
            // "Optional[...]" and an absent one like "Optional.empty".
            ZPEMap info = new ZPEMap();

            String cmd = _process.info().command().toString();
            // Arrays::toString turns the argument array into text such as "[-l, /tmp]" inside the
            // Optional.
            String args = _process.info().arguments().map(Arrays::toString).toString();
            String cpu = _process.info().totalCpuDuration().toString();

            info.put(new ZPEString("command"), new ZPEString(cmd));
            info.put(new ZPEString("arguments"), new ZPEString(args));
            // User is taken inline here, while command, arguments and CPU time were converted into
            // locals above.
            info.put(new ZPEString("user"), new ZPEString(_process.info().user().toString()));
            info.put(new ZPEString("cpu_duration"), new ZPEString(cpu));

            return info;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "info";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{STRING_TYPE};
        }
    }

}
