// Stand-in for the missing ZPE script engine: base of the Java objects scripts see (Table, Database, ...).
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public abstract class ZPEStructure extends ZPEObject {
  private String id;

  protected ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
    super(runtime, name);
  }

  /** Keyed by each method's getName(); scripts call them as object.name(...). */
  protected static Map<String, ZPEVariable> createNativeMethods(ZPEObjectNativeMethod... methods) {
    Map<String, ZPEVariable> table = new LinkedHashMap<>();
    for (ZPEObjectNativeMethod method : methods) {
      table.put(method.getName(), new ZPEVariable(method));
    }
    return table;
  }

  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return Map.of();
  }

  /** Properties built by their factory each time a script reads them. */
  public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
    return Map.of();
  }

  public void setId(String id) {
    this.id = id;
  }
}
