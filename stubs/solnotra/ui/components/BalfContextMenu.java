// Replacement of the missing solnotra.ui library: popup menu whose items take the menu's colours.
package solnotra.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Color;

public class BalfContextMenu extends JPopupMenu {
  /** The hover colour is left to the look and feel in this stand-in. */
  public BalfContextMenu(Color background, Color foreground, Color hover, Color border) {
    setBackground(background);
    setForeground(foreground);
    setBorder(BorderFactory.createLineBorder(border));
  }

  private static void style(JComponent item, BalfContextMenu menu) {
    item.setBackground(menu.getBackground());
    item.setForeground(menu.getForeground());
    item.setOpaque(true);
  }

  public static class Menu extends JMenu {
    private final BalfContextMenu contextMenu;

    public Menu(String text, BalfContextMenu contextMenu) {
      super(text);
      this.contextMenu = contextMenu;
      style(this, contextMenu);
      getPopupMenu().setBackground(contextMenu.getBackground());
      getPopupMenu().setBorder(contextMenu.getBorder());
    }

    public BalfContextMenu getContextMenu() {
      return contextMenu;
    }
  }

  public static class MenuItem extends JMenuItem {
    public MenuItem(String text, BalfContextMenu contextMenu) {
      super(text);
      style(this, contextMenu);
    }
  }

  public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
    public CheckBoxMenuItem(String text, BalfContextMenu contextMenu) {
      super(text);
      style(this, contextMenu);
    }
  }

  public static class Separator extends JPopupMenu.Separator {
    public Separator(BalfContextMenu contextMenu) {
      setBackground(contextMenu.getBackground());
      setForeground(contextMenu.getForeground());
    }
  }
}
