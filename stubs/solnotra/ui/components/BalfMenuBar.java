// Replacement of the missing solnotra.ui library: menu bar whose menus and items take the bar's colours.
package solnotra.ui.components;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Color;

public class BalfMenuBar extends JMenuBar {
  private Color paneColour;

  public BalfMenuBar(Color background, Color foreground) {
    setBackground(background);
    setForeground(foreground);
    setOpaque(true);
    setBorderPainted(false);
  }

  /** The bar already is a JMenuBar, so it serves as the screen menu bar as it is. */
  public JMenuBar toJMenuBar() {
    return this;
  }

  public BalfSearchBox addSearchBox() {
    BalfSearchBox searchBox = new BalfSearchBox();
    add(Box.createHorizontalGlue());
    add(searchBox);
    return searchBox;
  }

  /** The background of the drop-down panes; the bar's own background until set. */
  public void setPaneColour(Color colour) {
    paneColour = colour;
    repaint();
  }

  private static Color pane(BalfMenuBar bar, Color fallback) {
    return bar == null ? fallback : bar.paneColour != null ? bar.paneColour : bar.getBackground();
  }

  private static Color text(BalfMenuBar bar, Color fallback) {
    return bar == null ? fallback : bar.getForeground();
  }

  public static class Menu extends JMenu {
    private final BalfMenuBar bar;
    private boolean fadedOnNoItems;

    public Menu(String text, BalfMenuBar bar) {
      super(text);
      this.bar = bar;
      setOpaque(true);
    }

    /** Draws the menu greyed out while it has no items. */
    public void setFadedOnNoItems(boolean faded) {
      fadedOnNoItems = faded;
      repaint();
    }

    @Override
    public Color getBackground() {
      return bar != null && isTopLevelMenu() ? bar.getBackground() : pane(bar, super.getBackground());
    }

    @Override
    public Color getForeground() {
      Color foreground = text(bar, super.getForeground());
      if (!fadedOnNoItems || getMenuComponentCount() > 0) return foreground;
      Color background = getBackground();
      return new Color((foreground.getRed() + background.getRed()) / 2, (foreground.getGreen() + background.getGreen()) / 2,
          (foreground.getBlue() + background.getBlue()) / 2);
    }
  }

  public static class MenuItem extends JMenuItem {
    private final BalfMenuBar bar;

    public MenuItem(String text, BalfMenuBar bar) {
      super(text);
      this.bar = bar;
      setOpaque(true);
    }

    @Override
    public Color getBackground() {
      return pane(bar, super.getBackground());
    }

    @Override
    public Color getForeground() {
      return text(bar, super.getForeground());
    }
  }

  public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
    private final BalfMenuBar bar;

    public CheckBoxMenuItem(String text, BalfMenuBar bar) {
      super(text);
      this.bar = bar;
      setOpaque(true);
    }

    @Override
    public Color getBackground() {
      return pane(bar, super.getBackground());
    }

    @Override
    public Color getForeground() {
      return text(bar, super.getForeground());
    }
  }

  public static class Separator extends JPopupMenu.Separator {
    private final BalfMenuBar bar;

    public Separator(BalfMenuBar bar) {
      this.bar = bar;
    }

    @Override
    public Color getBackground() {
      return pane(bar, super.getBackground());
    }

    @Override
    public Color getForeground() {
      return text(bar, super.getForeground());
    }
  }
}
