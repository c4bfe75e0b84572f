/*
 * Checked exception whose message describes why CSS text could not be parsed.
 */
package solnotra.parsers.css;

public class MalformedCSSException extends Exception {

  public MalformedCSSException(String message) {
    super(message);
  }

}
