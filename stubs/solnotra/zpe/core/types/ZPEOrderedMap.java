// Stand-in for the missing ZPE script engine: ZPEMap already keeps insertion order.
package solnotra.zpe.core.types;

public class ZPEOrderedMap extends ZPEMap {
}
