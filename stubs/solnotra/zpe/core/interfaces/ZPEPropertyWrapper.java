// Stand-in for the missing ZPE script engine: something that can be the parent of a script object.
package solnotra.zpe.core.interfaces;

public interface ZPEPropertyWrapper {
}
