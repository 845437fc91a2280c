package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;

import java.util.Iterator;

/**
 * The values of a return statement that gives more than one value. As an argument it becomes a
 * list, and it can be taken apart by a deconstructing assignment.
 */
public class ZPEMultipleReturnArray implements ZPEType, Iterable<ZPEType> {

  /**
   * Only code in this package adds values. Iteration and toString both go straight to this list.
   */
  private final ZPEList values = new ZPEList();

  void add(ZPEType value) {
    values.add(value);
  }

  public ZPEType toList() {
    return values.copyOfMe();
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return values.iterator();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
