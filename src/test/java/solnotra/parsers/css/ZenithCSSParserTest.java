/*
 * Checks that ZenithCSSParser.decode turns CSS text into a ZPEMap of rules and that encode writes
 * that map back as text which decodes to the same map. It also checks that malformed CSS throws
 * MalformedCSSException with a message that names the source line. Finally, it runs decode on many
 * threads at once and compares each result with the single-threaded one.
 */
package solnotra.parsers.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import solnotra.zpe.core.types.ZPEMap;

class ZenithCSSParserTest {

    // Job 80
    @Test
    void decodesAndEncodesRulesAndNamesTheLineOfMalformedCss() throws Exception {
        String css = "@import url(\"base.css\");\nh1, h2 { color: red; margin: 0 auto }\n"
                + "@media screen and (max-width: 600px) {\n  h1 { font-size: 12px; }\n}\n";
        ZPEMap rules = ZenithCSSParser.decode(css);
        // Selector group "h1, h2" becomes two keys with equal declarations, @import is kept as a
        // key with an empty map, @media nests a map, and "0 auto" needs no closing semicolon.
        assertEquals("{@import url(\"base.css\")={}, h1={color=red, margin=0 auto}, h2={color=red, margin=0 auto}, "
                + "@media screen and (max-width: 600px)={h1={font-size=12px}}}", rules.toString());

        String written = ZenithCSSParser.encode(rules);
        // Encoding ends every declaration with a semicolon, indents each nesting level two more
        // spaces and puts a blank line between top-level rules.
        assertEquals("@import url(\"base.css\");\n\nh1 {\n  color: red;\n  margin: 0 auto;\n}\n\nh2 {\n  color: red;\n  margin: 0 auto;\n}\n\n"
                + "@media screen and (max-width: 600px) {\n  h1 {\n    font-size: 12px;\n  }\n}\n", written);
        assertEquals(rules.toString(), ZenithCSSParser.decode(written).toString());

        MalformedCSSException e = assertThrows(MalformedCSSException.class, () -> ZenithCSSParser.decode("p { color: red; }\n\nh1 color: blue; }"));
        assertEquals("ZenithCSSParser: Expected '{' after selector 'h1 color: blue' at line 3.", e.getMessage());
        e = assertThrows(MalformedCSSException.class, () -> ZenithCSSParser.decode("em, , strong { color: red; }\n\n\n\np { }"));
        assertEquals("ZenithCSSParser: Empty selector in selector group at line 1.", e.getMessage());

        // Issue 28 find 20: decode called from several threads at once gives each its own rules.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        // 400 decodes over 4 threads must each equal the single-threaded result.
        for (int i = 0; i < 400; i++) {
            results.add(pool.submit(() -> ZenithCSSParser.decode(css).toString()));
        }
        for (Future<String> result : results) {
            assertEquals(rules.toString(), result.get());
        }
        pool.shutdown();
    }
}
