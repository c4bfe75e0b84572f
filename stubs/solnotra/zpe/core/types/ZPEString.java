// Stand-in for the missing ZPE script engine: a script string, equal by content.
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEString implements ZPEType {
  private final String value;

  public ZPEString(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ZPEString && value.equals(((ZPEString) other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
