// Stand-in for the missing solnotra.parsers.json library: thrown by ZenithJSONParser.jsonDecode on bad JSON.
package solnotra.parsers.json;

public class MalformedJSONException extends Exception {
    public MalformedJSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
