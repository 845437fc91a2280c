/*
 * A script list backed by a private ArrayList, which also implements java.util.List so that Java
 * code can use it directly. Script reference calls such as list.get(i) reach runNative, which
 * looks up the name in the static methods table and stores the result in returnValue. The
 * ZPENumber overloads and getRange apply the base-1 option through toIndex. The int-indexed List
 * methods pass their index unchanged to the ArrayList, so they always count from 0.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * An ordered list of values. Indexes given as ZPENumber follow the base-1 option, like ZPEString.
 */
public class ZPEList extends ZPEMemberType implements List<ZPEType>, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Dispatch table for reference calls like list.get(0).
   */
  private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

  static {
    // The cast picks the ZPENumber overload of get, so the index follows the base-1 option; an
    // argument that is not a number throws ClassCastException.
    methods.put("get", (owner, args) -> ((ZPEList) owner).get((ZPENumber) args[0]));
    // Appends every argument in order, so add(1, 2) grows the list by two items, and then returns
    // the list itself.
    methods.put("add", (owner, args) -> {
      for (ZPEType a : args) {
        ((ZPEList) owner).add(a);
      }
      return owner;
    });
    methods.put("remove", (owner, args) -> {
      ((ZPEList) owner).removeAt((ZPENumber) args[0]);
      return owner;
    });
    // to_string reuses the shared handler from ZPEMemberType.
    methods.put("to_string", ZPEMemberType::toString_Command);
  }

  private final ArrayList<ZPEType> values = new ArrayList<>();

  public ZPEList() {
    super();
  }

  @Override
  protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    // Only identifier nodes are dispatched; any other kind of node leaves returnValue as it was.
    // The list itself is returned in every case, and callers read the result from returnValue.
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

  private static int toIndex(ZPENumber index) {
    // With base-1 on, index 1 maps to slot 0 and index 0 maps to -1, which ArrayList rejects with
    // an exception. With base-1 off, the number is used as it is.
    return ZPEInstance.getOptionBase1Property() ? index.intValue() - 1 : index.intValue();
  }

  public ZPEType get(ZPENumber index) {
    return values.get(toIndex(index));
  }

  public void set(ZPENumber index, ZPEType value) {
    values.set(toIndex(index), value);
  }

  public ZPEType removeAt(ZPENumber index) {
    return values.remove(toIndex(index));
  }

  /**
   * A new list of the elements from start up to, but not including, end.
   */
  public ZPEList getRange(int start, int end) {
    // Under base-1 both ends move down by one, so getRange(2, 4) on [a, b, c, d] gives [b, c].
    // start is then raised to 0 and end lowered to the size, so getRange(0, 99) with base-1 off
    // gives the whole list. If start is still past end after that, subList throws
    // IllegalArgumentException.
    if (ZPEInstance.getOptionBase1Property()) {
      start--;
      end--;
    }
    ZPEList out = new ZPEList();
    // The elements are copied into a new list, so the result is not a view of this one; the
    // element objects themselves are shared, not copied.
    out.values.addAll(values.subList(Math.max(start, 0), Math.min(end, values.size())));
    return out;
  }

  /**
   * Adds every element of the collection; Java strings are wrapped as ZPEString.
   */
  @Override
  @SuppressWarnings({"rawtypes"})
  public boolean addAll(Collection c) {
    // A Java String is wrapped, and any other element is cast. An element that is not a ZPEType
    // throws ClassCastException partway through, and the elements before it stay added. The result
    // is true whenever c is non-empty.
    for (Object o : c) {
      values.add(o instanceof String ? new ZPEString((String) o) : (ZPEType) o);
    }
    return !c.isEmpty();
  }

  @Override
  public ZPEType copyOfMe() {
    ZPEList out = new ZPEList();
    for (ZPEType v : values) {
      // Core types are copied through copyOfMe, which repeats this copy for a nested ZPEList;
      // other values are shared between the two lists.
      out.values.add(v instanceof ZPECoreType ? ((ZPECoreType) v).copyOfMe() : v);
    }
    return out;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        out.append(", ");
      }
      // Each element prints through its own toString, so an empty list prints as [] and two
      // elements print as [x, y].
      out.append(values.get(i));
    }
    return out + "]";
  }

  @Override
  public boolean equals(Object o) {
    // Lists are compared element by element, in order, using each element's equals, which matches
    // hashCode below. Two lists with equal contents therefore act as the same key in a map.
    return o instanceof ZPEList && ((ZPEList) o).values.equals(values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return values.contains(o);
  }

  @Override
  public Iterator<ZPEType> iterator() {
    // The ArrayList iterator fails fast if the list is changed structurally by anything other than
    // the iterator during a loop.
    return values.iterator();
  }

  @Override
  public Object[] toArray() {
    return values.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return values.toArray(a);
  }

  @Override
  public boolean add(ZPEType v) {
    return values.add(v);
  }

  @Override
  public boolean remove(Object o) {
    return values.remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return values.containsAll(c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends ZPEType> c) {
    return values.addAll(index, c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return values.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return values.retainAll(c);
  }

  @Override
  public void clear() {
    values.clear();
  }

  @Override
  public ZPEType get(int index) {
    // Passes straight to the ArrayList and ignores base-1, so get(1) here is always the second
    // element.
    return values.get(index);
  }

  @Override
  public ZPEType set(int index, ZPEType element) {
    return values.set(index, element);
  }

  @Override
  public void add(int index, ZPEType element) {
    values.add(index, element);
  }

  @Override
  public ZPEType remove(int index) {
    return values.remove(index);
  }

  @Override
  public int indexOf(Object o) {
    return values.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return values.lastIndexOf(o);
  }

  @Override
  public ListIterator<ZPEType> listIterator() {
    return values.listIterator();
  }

  @Override
  public ListIterator<ZPEType> listIterator(int index) {
    return values.listIterator(index);
  }

  @Override
  public List<ZPEType> subList(int fromIndex, int toIndex) {
    // Returns a live view of the backing ArrayList, unlike getRange, so changes made through it
    // show up in this list.
    return values.subList(fromIndex, toIndex);
  }
}
