// Replacement of the missing solnotra.ui library: a button that turns dark with dark mode.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.JButton;
import java.awt.Color;
import java.awt.Insets;

public class BalfButton extends JButton {
  private boolean darkModeDisabled;

  /** The corner radius is left to the look and feel in this stand-in; the side margins are narrow, so short texts fit small buttons. */
  public BalfButton(String text, int radius) {
    super(text);
    setFocusPainted(false);
    setMargin(new Insets(2, 8, 2, 8));
  }

  /** For buttons whose colours the caller sets itself. */
  public void disableDarkMode() {
    darkModeDisabled = true;
    repaint();
  }

  private boolean dark() {
    return !darkModeDisabled && BalfLafManager.getInstance().isDarkModeEnabled();
  }

  @Override
  public Color getBackground() {
    return dark() ? BalfLafManager.getInstance().getDarkColorInputBackground() : super.getBackground();
  }

  @Override
  public Color getForeground() {
    return dark() ? BalfLafManager.getInstance().getDarkColorForeground() : super.getForeground();
  }
}
