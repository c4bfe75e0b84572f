// Replacement of the missing solnotra.ui library: a strip of tabs with selection, removal and drag reordering.
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Only the strip is drawn: the caller shows the content of the selected tab itself. */
public class BalfTabPane extends JPanel {
  public enum TabStyle { SIMPLE, DEFAULT }

  public interface TabOrderListener {
    /** toIndex is the position after the moved tab was taken out. */
    void tabMoved(int fromIndex, int toIndex, BalfTab movedTab);
  }

  private final TabStyle style;
  private final List<BalfTab> tabs = new ArrayList<>();
  private final List<Consumer<BalfTab>> selectionListeners = new ArrayList<>();
  private final List<TabOrderListener> orderListeners = new ArrayList<>();
  private int selectedIndex = -1;
  private boolean reorderingEnabled;

  public BalfTabPane(TabStyle style) {
    super(new FlowLayout(FlowLayout.LEFT, style == TabStyle.SIMPLE ? 4 : 1, 6));
    this.style = style;
    setOpaque(false);
  }

  public static class BalfTab extends JLabel {
    private final BalfTabPane pane;
    private final Color foreground;
    private Color background;

    BalfTab(BalfTabPane pane, String title, Color background, Color foreground) {
      super(title);
      this.pane = pane;
      this.background = background;
      this.foreground = foreground;
      setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 14));
    }

    public void setCustomBackground(Color colour) {
      background = colour;
      repaint();
    }

    private boolean isSelected() {
      return pane.selectedIndex >= 0 && pane.tabs.get(pane.selectedIndex) == this;
    }

    @Override
    public Color getForeground() {
      if (pane == null || isSelected()) return foreground;
      return BalfLafManager.getInstance().isDarkModeEnabled() ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(60, 60, 60);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if (pane.style == TabStyle.SIMPLE) {
        if (isSelected()) {
          g2.setColor(background);
          g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
        }
      } else {
        // Folder tabs: rounded at the top only, unselected ones faintly shaded.
        g2.setColor(isSelected() ? background : new Color(128, 128, 128, 50));
        g2.fillRoundRect(0, 0, getWidth(), getHeight() + 10, 10, 10);
      }
      g2.dispose();
      super.paintComponent(g);
    }
  }

  /** The content is not shown by the strip; the two flags have no effect in this stand-in. */
  public void addTab(String title, Component content, Color background, Color foreground, boolean flag1, boolean flag2) {
    BalfTab tab = new BalfTab(this, title, background, foreground);
    MouseAdapter mouse = new MouseAdapter() {
      private boolean dragged;

      @Override
      public void mousePressed(MouseEvent e) {
        dragged = false;
        setSelectedIndex(tabs.indexOf(tab));
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        dragged = reorderingEnabled;
        if (dragged) tab.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        tab.setCursor(Cursor.getDefaultCursor());
        if (dragged) moveTab(tabs.indexOf(tab), indexAt(SwingUtilities.convertPoint(tab, e.getPoint(), BalfTabPane.this).x));
      }
    };
    tab.addMouseListener(mouse);
    tab.addMouseMotionListener(mouse);
    tabs.add(tab);
    add(tab);
    revalidate();
    repaint();
    if (selectedIndex < 0) setSelectedIndex(0);
  }

  private int indexAt(int x) {
    for (int i = 0; i < tabs.size(); i++) {
      if (x < tabs.get(i).getX() + tabs.get(i).getWidth()) return i;
    }
    return tabs.size() - 1;
  }

  private void moveTab(int from, int to) {
    if (from == to || from < 0 || to < 0) return;
    BalfTab selected = selectedIndex >= 0 ? tabs.get(selectedIndex) : null;
    BalfTab moved = tabs.remove(from);
    tabs.add(to, moved);
    selectedIndex = tabs.indexOf(selected);
    removeAll();
    tabs.forEach(this::add);
    revalidate();
    repaint();
    for (TabOrderListener listener : new ArrayList<>(orderListeners)) listener.tabMoved(from, to, moved);
  }

  public int getTabCount() {
    return tabs.size();
  }

  public BalfTab getTabAt(int index) {
    return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /** Tells the selection listeners whenever the selection changes, also when code changes it. */
  public void setSelectedIndex(int index) {
    if (index != selectedIndex) select(index);
  }

  private void select(int index) {
    if (index < -1 || index >= tabs.size()) throw new IndexOutOfBoundsException("Tab index " + index);
    selectedIndex = index;
    repaint();
    BalfTab tab = getTabAt(index);
    for (Consumer<BalfTab> listener : new ArrayList<>(selectionListeners)) listener.accept(tab);
  }

  public void removeTabAt(int index) {
    BalfTab tab = tabs.remove(index);
    remove(tab);
    revalidate();
    repaint();
    if (index < selectedIndex) {
      selectedIndex--;
    } else if (index == selectedIndex) {
      // The neighbour takes over, or nothing (-1) when the strip is empty.
      select(Math.min(index, tabs.size() - 1));
    }
  }

  public void addTabSelectionListener(Consumer<BalfTab> listener) {
    selectionListeners.add(listener);
  }

  public void addTabOrderListener(TabOrderListener listener) {
    orderListeners.add(listener);
  }

  public void setReorderingEnabled(boolean enabled) {
    reorderingEnabled = enabled;
  }
}
