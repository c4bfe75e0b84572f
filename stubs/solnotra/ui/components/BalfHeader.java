// Replacement of the missing solnotra.ui library: a padded header panel with a BorderLayout.
package solnotra.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;

public class BalfHeader extends JPanel {
  public BalfHeader(Color background, int padding) {
    super(new BorderLayout());
    setBackground(background);
    setBorder(BorderFactory.createEmptyBorder(padding, padding, padding / 2, padding));
  }
}
