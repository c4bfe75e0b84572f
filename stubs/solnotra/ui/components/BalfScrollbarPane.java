// Replacement of the missing solnotra.ui library: scroll pane.
package solnotra.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import java.awt.Component;

public class BalfScrollbarPane extends JScrollPane {
  public BalfScrollbarPane() {
  }

  public BalfScrollbarPane(Component view) {
    super(view);
  }

  public void setFocusBorderEnabled(boolean enabled) {
    setBorder(enabled ? UIManager.getBorder("ScrollPane.border") : BorderFactory.createEmptyBorder());
  }
}
