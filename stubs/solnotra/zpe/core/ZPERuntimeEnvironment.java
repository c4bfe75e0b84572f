// Stand-in for the missing ZPE script engine: the structures and global function of one script runtime.
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ZPERuntimeEnvironment {
  final Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> structures = new LinkedHashMap<>();
  final ZPEFunction global = new ZPEFunction(this, null);

  public ZPERuntimeEnvironment() {
  }

  /** Permission levels are not modelled by this stand-in. */
  public ZPERuntimeEnvironment(int permissionLevel) {
  }

  /** Scripts can then build one with "new name()". */
  public void addStructure(String name, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject> factory) {
    structures.put(name, factory);
  }
}
