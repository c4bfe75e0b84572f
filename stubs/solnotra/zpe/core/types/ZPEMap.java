// Stand-in for the missing ZPE script engine: a script map in insertion order; iterating it gives the keys.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ZPEMap implements ZPEType, Iterable<ZPEType> {
  private final Map<ZPEType, ZPEType> entries = new LinkedHashMap<>();

  public ZPEType get(ZPEType key) {
    return entries.get(key);
  }

  public void put(ZPEType key, ZPEType value) {
    entries.put(key, value);
  }

  public void putAll(ZPEMap other) {
    entries.putAll(other.entries);
  }

  public boolean containsKey(ZPEType key) {
    return entries.containsKey(key);
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public int size() {
    return entries.size();
  }

  public Set<ZPEType> keySet() {
    return entries.keySet();
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return entries.keySet().iterator();
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
