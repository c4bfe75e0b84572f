// Stand-in for the missing ZPE script engine: a script number; whole numbers print without ".0".
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPENumber implements ZPEType {
  private final double value;

  public ZPENumber(double value) {
    this.value = value;
  }

  public double doubleValue() {
    return value;
  }

  @Override
  public String toString() {
    return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
  }
}
