// Stand-in for the missing ZPE script engine: a script object with a name, living in a runtime.
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEObject implements ZPEType, ZPEPropertyWrapper {
  private final ZPERuntimeEnvironment runtime;
  private final String name;

  protected ZPEObject(ZPERuntimeEnvironment runtime, String name) {
    this.runtime = runtime;
    this.name = name;
  }

  public ZPERuntimeEnvironment getRuntime() {
    return runtime;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
