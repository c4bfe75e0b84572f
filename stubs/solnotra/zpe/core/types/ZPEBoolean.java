// Stand-in for the missing ZPE script engine: a script boolean.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEBoolean implements ZPEType {
  private final boolean value;

  public ZPEBoolean(boolean value) {
    this.value = value;
  }

  public static ZPEBoolean TRUE() {
    return new ZPEBoolean(true);
  }

  public boolean toBoolean() {
    return value;
  }

  @Override
  public String toString() {
    return Boolean.toString(value);
  }
}
