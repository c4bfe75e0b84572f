// Stand-in for the missing ZPE script engine: an error raised by a native method.
package solnotra.zpe.core.exceptions;

public class ZPERuntimeException extends Exception {
  public ZPERuntimeException(String message) {
    super(message);
  }
}
