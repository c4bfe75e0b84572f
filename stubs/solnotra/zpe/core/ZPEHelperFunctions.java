// Stand-in for the missing ZPE script engine: console effects and JSON fetching.
package solnotra.zpe.core;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ZPEHelperFunctions {
  public static String setConsoleEffectToCyan(String text) {
    return "\u001B[36m" + text + "\u001B[0m";
  }

  public static String setConsoleEffectToItalic(String text) {
    return "\u001B[3m" + text + "\u001B[0m";
  }

  /** Reads a file: or http(s): URL and decodes its text as JSON. */
  public static ZPEType urlToJson(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return new ZenithJSONParser().jsonDecode(new String(in.readAllBytes(), StandardCharsets.UTF_8), false);
    }
  }
}
