/*
 * Models a named script record. Its fields are ZPEVariable objects kept in a map keyed by
 * ZPEString, with a separate list of field names. Fields can be added with addField until lock is
 * called. After that, values can still be read and written through getField and setField, which
 * the script methods get, set, get_id and set_id reach through runNative. Unknown field names read
 * as UNDEFINED and are ignored when written.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEReferenceMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ZPERecord extends ZPEMemberType implements Serializable {

  private static final long serialVersionUID = -7819831393461871698L;
  private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();
  /**
   * Every read casts entries to ZPEVariable, and addField is the only place that inserts.
   */
  private final Map<ZPEString, Object> fields = new HashMap<>();
  /**
   * Field names in the order addField was called; toString does not use this list and prints in
   * map order instead.
   */
  private final ZPEList fieldNames = new ZPEList();
  String name;
  ZPEPropertyWrapper par;
  /**
   * Once true, addField silently ignores new fields, while setField can still change existing
   * values.
   */
  private boolean locked = false;

  static {
    methods.put("get", get_Command::MainMethod);
    methods.put("set", set_Command::MainMethod);
    methods.put("get_id", get_id_Command::MainMethod);
    methods.put("set_id", set_id_Command::MainMethod);
    methods.put("to_string", ZPEMemberType::toString_Command);
  }

  public ZPERecord(ZPEPropertyWrapper parent, String name) {
    this.name = name;
    this.par = parent;
  }

  /**
   * The handler named by node.id runs with this record as owner and leaves its result in
   * returnValue. An unknown name warns and yields UNDEFINED, and this is returned either way.
   */
  @Override
  protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    // Type 3 marks a function reference call on this object
    if (node.type == IDENTIFIER) {
      ZPEStaticRefMethod fn = methods.get(node.id);
      if (fn != null) {
        returnValue = fn.call(this, arguments);
      } else {
        ZPECore.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
        returnValue = ZPECore.UNDEFINED;
      }
    }
    return this;
  }

  public void lock() {
    locked = true;
  }

  public ZPEList getFieldNames() {
    // Returns the result of copyOfMe on the name list, not the field itself.
    return (ZPEList) fieldNames.copyOfMe();
  }

  public boolean hasField(String id) {
    return fields.containsKey(new ZPEString(id));
  }

  /**
   * A repeated id replaces the variable in the map, while fieldNames receives another add.
   */
  public void addField(String id, ZPEVariable value) {
    if (!locked) {
      fields.put(new ZPEString(id), value);
      fieldNames.add(new ZPEString(id));
    }
  }

  /**
   * Writes through the stored ZPEVariable, so anything else holding that variable sees the new
   * value. An unknown id is ignored without error.
   */
  public void setField(String id, ZPEType value) throws ZPERuntimeException {
    if (fields.containsKey(new ZPEString(id))) {
      ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));
      var.setValue(value);
    }
  }

  public ZPEType getField(String id) {
    if (!fields.containsKey(new ZPEString(id))) {
      return ZPECore.UNDEFINED;
    }
    ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));

    return var.getValue();
  }

  @Override
  public String toString() {
    // Prints as record structure Name {T x = 3, T y}. T is the text for each variable's assigned
    // type, and a null value omits the = part.
    StringBuilder out = new StringBuilder("record structure " + name + " {");
    int size = fields.size();
    int i = 0;
    for (ZPEString o : fields.keySet()) {
      ZPEVariable var = (ZPEVariable) fields.get(o);
      if (var.getValue() != null) {
        String valueStr = var.getValue().toString();
        out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType()))
                .append(" ")
                .append(o.toString())
                .append(" = ")
                .append(valueStr);
      } else {
        out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType()))
                .append(" ")
                .append(o.toString());
      }
      if (i < size - 1) {
        out.append(", ");
      }
      i++;
    }
    out.append("}");

    return out.toString();
  }

  @Override
  public ZPEType copyOfMe() {
    // Returns this same object, so every copy shares fields and lock state.
    return this;
  }

  static class get_id_Command implements ZPEReferenceMethod {

    static String id;

    /**
     * Reads the field named by the class-wide static id and ignores the arguments.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      return ((ZPERecord) owner).getField(id);
    }
  }

  static class set_id_Command implements ZPEReferenceMethod {

    static String id;

    /**
     * With an argument, writes it to the field named by the static id and returns the record; with
     * none, acts as a getter for that field.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException {
      if (arguments.length != 0) {
        ZPEType value = arguments[0];

        ((ZPERecord) owner).setField(id, value);
        return owner;
      } else {
        return ((ZPERecord) owner).getField(id);
      }
    }
  }

  static class get_Command implements ZPEReferenceMethod {

    /**
     * Uses the first argument's text as the field name, so any value that prints as the name
     * works; a missing field gives UNDEFINED.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      String identifier = arguments[0].toString();
      return ((ZPERecord) owner).getField(identifier);
    }
  }

  static class set_Command implements ZPEReferenceMethod {

    /**
     * Needs a name and a value. An unknown name leaves the record unchanged, and the record is
     * returned for chaining.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException {
      String identifier = arguments[0].toString();
      ZPEType value = arguments[1];
      ((ZPERecord) owner).setField(identifier, value);
      return owner;
    }
  }
}
