// Stand-in for the missing ZPE script engine: a dialog showing a changelog text.
package solnotra.zpe.gui.editor;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.Window;

public class ZPEChangelogDialog extends JDialog {
  public ZPEChangelogDialog(Window owner, String text, String title) {
    super(owner, title);
    JTextArea area = new JTextArea(text, 20, 60);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setCaretPosition(0);
    getContentPane().add(new JScrollPane(area));
  }
}
