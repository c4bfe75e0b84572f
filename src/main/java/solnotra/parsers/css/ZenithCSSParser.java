/*
 * Converts CSS text into nested maps keyed by selector or at-rule header, and turns such maps back
 * into indented CSS text. Parsing is recursive descent over engine symbols: parseRules loops over
 * parseRule, which reads a header and then either stores a statement at-rule, recurses into a
 * grouping at-rule, or reads declarations into a map shared by every selector of a comma group.
 * The engine sits in an instance field only for the length of one parseCSSToMap call, so one
 * instance must not parse two inputs at once. Encoding walks the map recursively and decides per
 * entry whether to write a nested block, a statement or a declaration list.
 */
package solnotra.parsers.css;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEOrderedMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZenithCSSParser {
    private static final Set<String> NESTED_RULE_AT_RULES = new HashSet<>(Arrays.asList(
        "@media", "@supports", "@container", "@layer", "@scope", "@document", "@starting-style",
        "@keyframes", "@-webkit-keyframes", "@-moz-keyframes"
    ));
    /**
     * Names of at-rules that may end with ';' instead of a block; the encoder writes them in that
     * form when their map is empty.
     */
    private static final Set<String> STATEMENT_AT_RULES = new HashSet<>(Arrays.asList(
        "@charset", "@import", "@namespace", "@custom-media", "@custom-selector"
    ));

  // Symbol codes from the parsing engine: -2 end of input, 1 ':', 2 ';', 3 '{', 4 '}'.
  private ZenithParsingEngine parser;

  /**
   * Public and mutable, so other code can replace or clear the instance that the static helpers
   * use.
   */
  public static ZenithCSSParser liveEncoder = null;
    /**
     * On a MalformedCSSException no map is returned, and the finally block drops the engine either
     * way, so the next call starts with a fresh one.
     */
    public ZPEOrderedMap parseCSSToMap(String css) throws MalformedCSSException {
        ZPEOrderedMap output = new ZPEOrderedMap();
        parser = new ZenithParsingEngine(css, false, new ZenithCSSParserByteCodes());
    parser.disableEscapeCharacters(true);

    try {
      // Primes the first symbol; every read method expects the current symbol to be the next one
      // to consume.
      parser.getNextSymbol();
      // nested=false makes a stray top-level '}' an error rather than the end of a block.
      parseRules(output, false);
      return output;
    } finally {
      parser = null;
    }
  }

  public String cssEncode(ZPEMap cssMap) {
        StringBuilder output = new StringBuilder();
        encodeRules(cssMap, output, 0);
        return output.toString();
    }

    /**
     * Writes only map-valued entries, so plain values at this level are dropped. Each rule already
     * ends with a newline, so the extra newline leaves a blank line between consecutive rules.
     */
    private void encodeRules(ZPEMap rules, StringBuilder output, int depth) {
        int ruleIndex = 0;
        for (ZPEType key : rules.keySet()) {
            ZPEType value = rules.get(key);
            if (!(value instanceof ZPEMap)) {
                continue;
            }

            if (ruleIndex > 0) {
                output.append('\n');
            }

            encodeRule(key.toString(), (ZPEMap) value, output, depth);
            ruleIndex++;
    }
  }

    private void encodeRule(String rule, ZPEMap contents, StringBuilder output, int depth) {
        indent(output, depth);
        output.append(rule);

        if (isStatementAtRule(rule) && contents.isEmpty()) {
            output.append(';').append('\n');
            return;
        }

        output.append(" {").append('\n');

        // A known grouping at-rule, or any block whose entries are all maps, is written as nested
        // rules. Anything else is written as declarations, and any map-valued entries in it are
        // skipped.
        if (isNestedRuleAtRule(rule) || containsOnlyRuleMaps(contents)) {
            encodeRules(contents, output, depth + 1);
        } else {
            encodeDeclarations(contents, output, depth + 1);
        }

        indent(output, depth);
        output.append('}').append('\n');
    }

    private void encodeDeclarations(ZPEMap declarations, StringBuilder output, int depth) {
        for (ZPEType property : declarations.keySet()) {
            ZPEType value = declarations.get(property);
      if (value == null || value instanceof ZPEMap) {
        continue;
      }

            indent(output, depth);
            output.append(property).append(": ").append(value).append(';').append('\n');
    }
  }

    /**
     * An empty map counts as declarations, so a rule with no entries prints as an empty block, not
     * as nested rules.
     */
    private boolean containsOnlyRuleMaps(ZPEMap contents) {
        if (contents.isEmpty()) {
            return false;
        }

        for (ZPEType key : contents.keySet()) {
            if (!(contents.get(key) instanceof ZPEMap)) {
                return false;
            }
        }

        return true;
    }

    private boolean isStatementAtRule(String rule) {
        if (!rule.startsWith("@")) {
            return false;
        }

        // The name ends at the first space, so '@import url(x)' yields '@import'. A tab or newline
        // after the name would be kept inside the name.
        int end = rule.indexOf(' ');
        String name = (end < 0 ? rule : rule.substring(0, end)).toLowerCase();
        return STATEMENT_AT_RULES.contains(name);
    }

    private void indent(StringBuilder output, int depth) {
        for (int index = 0; index < depth; index++) {
            output.append("  ");
    }
  }

  private void parseRules(ZPEMap output, boolean nested) throws MalformedCSSException {
    while (parser.getCurrentSymbol() != -2
        && parser.getCurrentSymbol() != 4) {
      parseRule(output);
    }

    if (nested) {
      if (parser.getCurrentSymbol() != 4) {
        throw error("Expected '}' after at-rule");
      }
      parser.getNextSymbol();
    } else if (parser.getCurrentSymbol() == 4) {
      throw error("Unexpected '}'");
    }
  }

  private void parseRule(ZPEMap output) throws MalformedCSSException {
        // The header runs up to '{' or ';', so it may contain ':' as in 'a:hover'.
        String selectorText = readRuleHeader().trim();
    if (selectorText.isEmpty()) {
        throw error("Expected a selector");
    }

        // A header ended by ';' is accepted for any at-rule, not only those listed in
        // STATEMENT_AT_RULES, and is stored as an empty map, e.g. '@charset "utf-8";'.
        if (parser.getCurrentSymbol() == 2) {
            if (!selectorText.startsWith("@")) {
                throw error("Expected '{' after selector '" + selectorText + "'");
            }

            getOrCreateMap(output, selectorText);
            parser.getNextSymbol();
            return;
        }

        if (parser.getCurrentSymbol() != 3) {
        throw error("Expected '{' after selector '" + selectorText + "'");
    }

        // The '{' is consumed before recursing. A header seen twice reuses its map, so two '@media
        // print' blocks merge.
        if (isNestedRuleAtRule(selectorText)) {
          parser.getNextSymbol();
      ZPEMap nestedRules = getOrCreateMap(output, selectorText);
      parseRules(nestedRules, true);
            return;
        }

        ZPEMap declarations = new ZPEMap();
        // The group is split while its '{' is current, so an error in it names the selector's line.
        List<String> selectors = selectorText.startsWith("@") ? null : splitSelectors(selectorText);

        parser.getNextSymbol();

        while (parser.getCurrentSymbol() != 4) {
      if (parser.getCurrentSymbol() == -2) {
                throw error("Expected '}' after selector '" + selectorText + "'");
      }

      // Stray semicolons between declarations are skipped.
      if (parser.getCurrentSymbol() == 2) {
        parser.getNextSymbol();
        continue;
      }

            String property = readDeclarationProperty().trim();
            // A missing property name or a missing ':' drops only this declaration, and parsing of
            // the block continues.
            if (property.isEmpty() || parser.getCurrentSymbol() != 1) {
                recoverMalformedDeclaration();
                continue;
            }

      parser.getNextSymbol();
            String value = readDeclarationValue().trim();
      // A declaration with an empty value, such as 'color: ;', is not stored.
      if (!value.isEmpty()) {
        declarations.put(new ZPEString(property), new ZPEString(value));
      }

      if (parser.getCurrentSymbol() == 2) {
        parser.getNextSymbol();
      }
    }

    // Consumes the block's closing '}'.
    parser.getNextSymbol();

        // Non-grouping at-rules such as '@font-face' keep their declarations under the whole
        // header text.
        if (selectorText.startsWith("@")) {
            getOrCreateMap(output, selectorText).putAll(declarations);
      return;
    }

        // For 'a, b { color: red }' both 'a' and 'b' receive color: red, added to any map either
        // selector already had.
        for (String selector : selectors) {
            getOrCreateMap(output, selector).putAll(declarations);
        }
    }

    private boolean isNestedRuleAtRule(String rule) {
        if (!rule.startsWith("@")) {
            return false;
        }

        int end = rule.indexOf(' ');
        String name = (end < 0 ? rule : rule.substring(0, end)).toLowerCase();
        return NESTED_RULE_AT_RULES.contains(name);
    }

    /**
     * Reuses an existing map value for the key; a non-map value under that key is replaced by a
     * new empty map.
     */
    private ZPEMap getOrCreateMap(ZPEMap output, String keyText) {
        ZPEString key = new ZPEString(keyText);
        if (output.get(key) instanceof ZPEMap) {
            return (ZPEMap) output.get(key);
        }

        ZPEMap value = new ZPEMap();
        output.put(key, value);
        return value;
    }

    /**
     * Stops at any structural symbol, so the caller can tell from the current symbol whether ':'
     * followed the name.
     */
    private String readDeclarationProperty() {
        StringBuilder property = new StringBuilder();
        while (parser.getCurrentSymbol() != -2
                && parser.getCurrentSymbol() != 1
                && parser.getCurrentSymbol() != 2
                && parser.getCurrentSymbol() != 3
                && parser.getCurrentSymbol() != 4) {
            appendCurrent(property);
            parser.getNextSymbol();
        }
        return property.toString();
    }

    /**
     * At ';' it skips just that symbol. At ':' it skips the value up to ';' or '}' and then the
     * ';'. At '{' it skips the whole nested block. At '}' or end of input it does nothing, leaving
     * the block loop to close or report.
     */
    private void recoverMalformedDeclaration() {
        if (parser.getCurrentSymbol() == 2) {
            parser.getNextSymbol();
        } else if (parser.getCurrentSymbol() == 1) {
            parser.getNextSymbol();
            while (parser.getCurrentSymbol() != -2
                    && parser.getCurrentSymbol() != 2
                    && parser.getCurrentSymbol() != 4) {
                parser.getNextSymbol();
            }

            if (parser.getCurrentSymbol() == 2) {
                parser.getNextSymbol();
            }
        } else if (parser.getCurrentSymbol() == 3) {
            skipMalformedBlock();
        }
    }

    /**
     * Starts on '{', so depth becomes 1 at once; for '{ x { } }' depth goes 1, 2, 1, 0, and the
     * final '}' is consumed. End of input ends the skip without an error.
     */
    private void skipMalformedBlock() {
        int depth = 0;
        while (parser.getCurrentSymbol() != -2) {
            if (parser.getCurrentSymbol() == 3) {
                depth++;
            } else if (parser.getCurrentSymbol() == 4) {
                depth--;
                if (depth == 0) {
                    parser.getNextSymbol();
                    return;
                }
            }
            parser.getNextSymbol();
    }
  }

  /**
   * Braces inside a value are copied together with any ';' inside them; only a ';' or '}' at depth
   * zero ends the value. For example, '--x: { a; b }' keeps '{ a; b }'.
   */
  private String readDeclarationValue() throws MalformedCSSException {
    StringBuilder value = new StringBuilder();
    int braceDepth = 0;

    while (parser.getCurrentSymbol() != -2) {
      int symbol = parser.getCurrentSymbol();
            if (braceDepth == 0 && (symbol == 2
                    || symbol == 4)) {
        break;
      }

      if (symbol == 3) {
        braceDepth++;
      } else if (symbol == 4) {
        if (braceDepth == 0) {
          break;
        }
        braceDepth--;
      }

      appendCurrent(value);
      parser.getNextSymbol();
    }

    // Running out of input inside an open brace is an error rather than a truncated value.
    if (braceDepth != 0) {
      throw error("Unclosed block in property value");
    }

        return value.toString();
    }

    private String readRuleHeader() {
        StringBuilder value = new StringBuilder();
        while (parser.getCurrentSymbol() != -2
                && parser.getCurrentSymbol() != 3
                && parser.getCurrentSymbol() != 2) {
            appendCurrent(value);
            parser.getNextSymbol();
    }
        return value.toString();
  }

  /**
   * Collects symbols until the given code or end of input, leaving the terminal as the current
   * symbol.
   */
  private String readUntil(byte terminal) {
    StringBuilder value = new StringBuilder();

    while (parser.getCurrentSymbol() != -2
        && parser.getCurrentSymbol() != terminal) {
      appendCurrent(value);
      parser.getNextSymbol();
    }

    return value.toString();
  }

  /**
   * Puts getWhitespace() in front of each word, so spacing inside selectors and values follows the
   * input; callers trim the ends.
   */
  private void appendCurrent(StringBuilder output) {
    output.append(parser.getWhitespace());
    output.append(parser.getCurrentWord(false));
  }

  /**
   * Splits only on commas outside quotes, parentheses and brackets: 'a:is(b, c), d[x=","]' gives
   * 'a:is(b, c)' and 'd[x=","]'. Inside quotes a backslash makes the next character ordinary.
   */
  private List<String> splitSelectors(String selectorText) throws MalformedCSSException {
    List<String> selectors = new ArrayList<>();
    int parentheses = 0;
    int brackets = 0;
    char quote = 0;
    boolean escaped = false;
    int start = 0;

    for (int index = 0; index < selectorText.length(); index++) {
      char character = selectorText.charAt(index);

      if (quote != 0) {
        if (escaped) {
          escaped = false;
        } else if (character == '\\') {
          escaped = true;
        } else if (character == quote) {
          quote = 0;
        }
        continue;
      }

      if (character == '\'' || character == '"') {
        quote = character;
        continue;
      }

      if (character == '(') {
        parentheses++;
      } else if (character == ')') {
        parentheses--;
      } else if (character == '[') {
        brackets++;
      } else if (character == ']') {
        brackets--;
      } else if (character == ',' && parentheses == 0 && brackets == 0) {
        addSelector(selectors, selectorText.substring(start, index));
        start = index + 1;
      }
    }

    // An unclosed quote or unbalanced brackets make the whole group an error.
    if (quote != 0 || parentheses != 0 || brackets != 0) {
      throw error("Unbalanced selector '" + selectorText + "'");
    }

    addSelector(selectors, selectorText.substring(start));
    return selectors;
  }

  /**
   * A doubled comma, as in 'a,,b', or a leading or trailing comma yields an empty part and fails.
   */
  private void addSelector(List<String> selectors, String selector) throws MalformedCSSException {
    String trimmed = selector.trim();
    if (trimmed.isEmpty()) {
      throw error("Empty selector in selector group");
    }
    selectors.add(trimmed);
  }

  /**
   * Reads the line from the engine, so it can only be used while parseCSSToMap holds a parser.
   */
  private MalformedCSSException error(String message) {
    return new MalformedCSSException(
        "ZenithCSSParser: " + message + " at line " + parser.getCurrentLine() + "."
    );
  }

    /**
     * Both static helpers share one instance, created lazily on first use. decode is synchronized,
     * because parsing keeps its state in that instance.
     */
    public static synchronized ZPEMap decode(String css) throws MalformedCSSException {
    if (liveEncoder == null) {
      liveEncoder = new ZenithCSSParser();
    }
    return liveEncoder.parseCSSToMap(css);
  }

  /**
   * Not synchronized; cssEncode reads only its argument and local variables, not the parser field.
   */
  public static String encode(ZPEMap cssMap) {
    if (liveEncoder == null) {
      liveEncoder = new ZenithCSSParser();
    }
    return liveEncoder.cssEncode(cssMap);
  }
}
