// Stand-in for the missing ZPE script engine: an entry of a structure's method table.
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;

public class ZPEVariable {
  final ZPEObjectNativeMethod method;

  ZPEVariable(ZPEObjectNativeMethod method) {
    this.method = method;
  }
}
