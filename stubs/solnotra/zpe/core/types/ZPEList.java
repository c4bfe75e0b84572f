// Stand-in for the missing ZPE script engine: a script list.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZPEList implements ZPEType, Iterable<ZPEType> {
  private final List<ZPEType> items = new ArrayList<>();

  public void add(ZPEType item) {
    items.add(item);
  }

  public ZPEType get(int index) {
    return items.get(index);
  }

  public int size() {
    return items.size();
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return items.iterator();
  }

  @Override
  public String toString() {
    return items.toString();
  }
}
