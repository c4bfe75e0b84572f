// Plain stand-in for the maker's announcement server of the missing solnotra.ui library: it shows nothing.
package solnotra.ui;

import javax.swing.JFrame;

public class BalfMessageChecker {
  /** The announcement server can't be reached from here, so there is never a message to show. */
  public static void checkForMessage(JFrame owner, String product) {
  }
}
