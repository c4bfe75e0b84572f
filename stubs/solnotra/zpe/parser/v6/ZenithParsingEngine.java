// Stand-in for the missing ZPE script engine: a small tokeniser driven by a symbol table.
package solnotra.zpe.parser.v6;

/**
 * Splits text into symbols (single characters with a code in the table), quoted strings and
 * words. A word, including any quoted parts, has code 0; the end of the text has code -2.
 * Block comments count as whitespace.
 */
public class ZenithParsingEngine {
  /** Gives the code of a symbol character, or 0 for a character that belongs to words. */
  public interface SymbolTable {
    int codeFor(char character);
  }

  private final String text;
  private final SymbolTable table;
  private boolean escapes = true;
  private int position;
  private int line = 1;
  private int tokenLine = 1;
  private int symbol;
  private String word = "";
  private String whitespace = "";

  public ZenithParsingEngine(String text, boolean unused, SymbolTable table) {
    this.text = text;
    this.table = table;
  }

  /** With escapes disabled a backslash and the character after it are kept as written. */
  public void disableEscapeCharacters(boolean disable) {
    escapes = !disable;
  }

  public int getNextSymbol() {
    StringBuilder space = new StringBuilder();
    while (position < text.length()) {
      if (Character.isWhitespace(text.charAt(position))) {
        space.append(next());
      } else if (text.startsWith("/*", position)) {
        int end = text.indexOf("*/", position + 2);
        for (end = end < 0 ? text.length() : end + 2; position < end; ) {
          next();
        }
      } else {
        break;
      }
    }
    whitespace = space.toString();
    tokenLine = line;
    if (position >= text.length()) {
      word = "";
      return symbol = -2;
    }
    int code = table.codeFor(text.charAt(position));
    if (code != 0) {
      word = String.valueOf(next());
      return symbol = code;
    }
    StringBuilder current = new StringBuilder();
    while (position < text.length()) {
      char character = text.charAt(position);
      if (Character.isWhitespace(character) || table.codeFor(character) != 0 || text.startsWith("/*", position)) {
        break;
      }
      current.append(next());
      if (character == '"' || character == '\'') {
        // A quoted string is part of the word up to its closing quote, whitespace and symbols included.
        while (position < text.length() && text.charAt(position) != character) {
          if (text.charAt(position) == '\\' && position + 1 < text.length()) {
            if (escapes) {
              next();
            } else {
              current.append(next());
            }
          }
          current.append(next());
        }
        if (position < text.length()) {
          current.append(next());
        }
      }
    }
    word = current.toString();
    return symbol = 0;
  }

  private char next() {
    char character = text.charAt(position++);
    if (character == '\n') {
      line++;
    }
    return character;
  }

  public int getCurrentSymbol() {
    return symbol;
  }

  public String getCurrentWord(boolean unused) {
    return word;
  }

  public String getWhitespace() {
    return whitespace;
  }

  public int getCurrentLine() {
    return tokenLine;
  }
}
