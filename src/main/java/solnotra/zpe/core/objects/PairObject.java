/*
 * Holds a key and a value as two script-visible properties. The _construct method fills them from
 * its arguments, and the _output method renders them as "[key : value]" through toString. The two
 * properties start out null, and toString reads them from the shared property map, so the text
 * always reflects the latest setProperty call.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

public class PairObject extends ZPEStructure {

  public PairObject(ZPERuntimeEnvironment rootEnv, ZPEPropertyWrapper caller) {
    super(rootEnv, caller, "Pair");
    addProperty("key", null, 2);
    addProperty("value", null, 2);
    addNativeMethod("_construct", new _construct_Command());
    addNativeMethod("_output", new _output_Command());
  }

  @Override
  public String toString() {
    // The text is built from each property's own string form, placed between square brackets with
    // " : " separating them.
    return "[" + properties.get("key") + " : " + properties.get("value") + "]";
  }

  public String myOut() {
    return this.toString();
  }

  class _construct_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"key", "value"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string", "string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject caller) {
      // Both arguments are stored exactly as given. The result is always true, not the pair
      // itself.
      setProperty("key", parameters.get("key"));
      setProperty("value", parameters.get("value"));
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "_construct";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class _output_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject caller) {
      // Wraps the same text that toString builds in a script string.
      return new ZPEString(myOut());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "_construct";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }
  }

}
