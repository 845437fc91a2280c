/*
 * Exposes a Java byte array to scripts as an object with three read-only native methods:
 * print_list, length and get. Java code supplies the array through set and reads it back through
 * get. All three script methods read the shared bytes field, so set must be called first.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;

import java.io.Serial;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ByteListObject extends ZPEStructure {
  @Serial
  private static final long serialVersionUID = 2487731374086322133L;
  /**
   * set stores the caller's array reference as it is, so later changes the caller makes to that
   * array show up here, and get returns this same array.
   */
  private byte[] bytes = null;

  public ByteListObject(
      ZPERuntimeEnvironment z,
      ZPEPropertyWrapper parent
      ) throws ZPERuntimeException
  {
    super(z, parent, "ByteListObject");
    addNativeMethod("print_list", new print_list_Command());
    addNativeMethod("length", new length_Command());
    addNativeMethod("get", new get_Command());
  }

  public void set(byte[] input) {
    bytes = input;
  }

  public byte[] get() {
    return bytes;
  }

  class print_list_Command implements ZPEObjectNativeMethod {
    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ZPEList l = new ZPEList();
      // Java bytes are signed, so a stored 0xFF comes out as -1; elements always fall between -128
      // and 127.
      for (byte b : bytes) {
        l.add(new ZPENumber(b));
      }
      return l;
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "print_list";
    }

    public byte[] returnTypes() {
      return new byte[]{LIST_TYPE};
    }
  }

  class length_Command implements ZPEObjectNativeMethod {
    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // An empty array gives 0.
      return new ZPENumber(bytes.length);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "length";
    }

    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  class get_Command implements ZPEObjectNativeMethod {
    public String[] getParameterNames() {
      return new String[]{"index"};
    }

    public String[] getParameterTypes() {
      return new String[]{"number"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // The index number is truncated by intValue, so 2.9 reads element 2; an index below 0 or at
      // or past the length throws ArrayIndexOutOfBoundsException.
      return new ZPENumber(bytes[((ZPENumber) parameters.get("index")).intValue()]);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "get";
    }

    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }
}
