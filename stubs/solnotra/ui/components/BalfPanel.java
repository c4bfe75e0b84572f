// Replacement of the missing solnotra.ui library: a panel that turns dark with dark mode.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.JPanel;
import java.awt.Color;
import java.awt.LayoutManager;

public class BalfPanel extends JPanel {
  private boolean darkModeDisabled;

  public BalfPanel() {
  }

  public BalfPanel(LayoutManager layout) {
    super(layout);
  }

  /** For panels whose colours the caller sets itself. */
  public void disableDarkMode() {
    darkModeDisabled = true;
    repaint();
  }

  @Override
  public Color getBackground() {
    return !darkModeDisabled && BalfLafManager.getInstance().isDarkModeEnabled()
        ? BalfLafManager.getInstance().getDarkColorBackground() : super.getBackground();
  }
}
