/*
 * Plugin: the example ZPE plugin, a small stand-in for the plugins the ZULE repository serves (not
 * one of them). Built into zpe.lib.example.jar (see the README), it adds to YASS the function
 * reverse_text and the object Counter:
 *
 *   import "zpe.lib.example"
 *   print(reverse_text("abc"))        // cba
 *   $c = new Counter()
 *   $c->increment(2)
 *   print($c->increment(3))           // 5
 */

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

public class Plugin implements ZPELibrary {

  @Override
  public String getName() {
    return "Example";
  }

  @Override
  public String getVersionInfo() {
    return "1.0";
  }

  @Override
  public Map<String, ZPECustomFunction> getFunctions() {
    return Map.of("reverse_text", new ReverseText());
  }

  @Override
  public Map<String, Class<? extends ZPEStructure>> getObjects() {
    return Map.of("Counter", Counter.class);
  }

  @Override
  public Map<String, ZPEModule> getModules() {
    return null;
  }

  @Override
  public boolean supportsWindows() {
    return true;
  }

  @Override
  public boolean supportsMacOs() {
    return true;
  }

  @Override
  public boolean supportsLinux() {
    return true;
  }

  /** reverse_text(text): the text backwards. */
  public static class ReverseText implements ZPECustomFunction {
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getManualHeader() {
      return "reverse_text({string} text)";
    }

    @Override
    public String getManualEntry() {
      return "Gives the text backwards.";
    }

    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    @Override
    public ZPEType MainMethod(HashMap<String, Object> variables, ZPERuntimeEnvironment runtime, ZPEFunction function) {
      return new ZPEString(new StringBuilder(String.valueOf(variables.get("text"))).reverse().toString());
    }

    @Override
    public byte[] getReturnTypes() {
      return new byte[]{119};
    }

    @Override
    public int getMinimumParameters() {
      return 1;
    }
  }

  /** Counter: a count, from 0, that increment(step) raises and gives back. */
  public static class Counter extends ZPEStructure {
    private double count = 0;

    public Counter(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
      super(runtime, parent, "Counter");
      addNativeMethod("increment", new ZPEObjectNativeMethod() {
        @Override
        public String[] getParameterNames() {
          return new String[]{"step"};
        }

        @Override
        public String[] getParameterTypes() {
          return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
          ZPEType step = parameters.get("step");
          count += step instanceof ZPENumber ? ((ZPENumber) step).doubleValue() : 1;
          return new ZPENumber(count);
        }

        @Override
        public int getRequiredPermissionLevel() {
          return 0;
        }

        @Override
        public String getName() {
          return "increment";
        }

        @Override
        public byte[] returnTypes() {
          return new byte[]{120};
        }
      });
    }
  }
}
