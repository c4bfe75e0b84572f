// Replacement of the missing solnotra.ui library: window listing output lines.
package solnotra.ui.dialogs;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import java.util.List;
import java.util.Vector;

public class OutputViewer extends JFrame {
  /** Shows the lines as they are now; a new viewer is built to see later ones. */
  public OutputViewer(List<String> lines) {
    super("Output");
    add(new JScrollPane(new JList<>(new Vector<>(lines))));
    setSize(600, 400);
    setLocationRelativeTo(null);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }
}
