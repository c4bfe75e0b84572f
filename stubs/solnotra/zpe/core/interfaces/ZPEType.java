// Stand-in for the missing ZPE script engine: root type of script values; toString() gives the plain text.
package solnotra.zpe.core.interfaces;

public interface ZPEType {
}
