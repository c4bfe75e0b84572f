// Stand-in for the missing ZPE script engine.
package solnotra.zpe.core.exceptions;

public class IncorrectDataTypeException extends Exception {
}
