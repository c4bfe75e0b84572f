package solnotra.parsers.css;

import solnotra.zpe.parser.v6.ZenithParsingEngine;

/**
 * Symbol codes that ZenithCSSParser reads from the parsing engine: 1 ':', 2 ';', 3 '{', 4 '}'.
 * Every other character is part of a word.
 */
public class ZenithCSSParserByteCodes implements ZenithParsingEngine.SymbolTable {

  @Override
  public int codeFor(char character) {
    switch (character) {
      case ':':
        return 1;
      case ';':
        return 2;
      case '{':
        return 3;
      case '}':
        return 4;
      default:
        return 0;
    }
  }

}
