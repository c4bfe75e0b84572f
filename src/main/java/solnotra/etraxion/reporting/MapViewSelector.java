package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;

/**
 * Floating preview of the options of the selected MAP or comment-bank cell, each shown with its
 * rendered text. The cell's current option is highlighted.
 */
public class MapViewSelector extends BalfDialog {
  private final DataTable table;
  private final BalfPanel list = new BalfPanel();

  public MapViewSelector(JFrame owner, DataTable table, HashMap<String, String> options, int selected) {
    super(owner, "Options", false);
    this.table = table;
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);
    // A preview only: the table keeps the keyboard focus while it is shown.
    setFocusableWindowState(false);
    list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
    BalfPanel listHolder = new BalfPanel(new BorderLayout());
    listHolder.add(list, BorderLayout.NORTH);
    BalfScrollbarPane scroll = new BalfScrollbarPane(listHolder);
    scroll.setFocusBorderEnabled(false);
    setContentPane(scroll);
    setOptions(options, selected);

    setSize(320, 420);
    Rectangle screen = owner.getGraphicsConfiguration().getBounds();
    setLocation(Math.min(owner.getX() + owner.getWidth(), screen.x + screen.width - getWidth()), owner.getY() + 60);
  }

  /**
   * selected indexes the column's options in their drop-down order (the key order of the
   * column's map), or is -1 for none; the options are listed in that order.
   */
  public void setOptions(HashMap<String, String> options, int selected) {
    list.removeAll();
    boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
    Color foreground = dark ? BalfLafManager.getInstance().getDarkColorForeground() : new Color(30, 30, 30);
    ZPEMap keys = (ZPEMap) table.getColumnData().get(table.getSelectedColumn()).getJsonData();
    int index = 0;
    for (ZPEType key : keys.keySet()) {
      BalfPanel option = new BalfPanel(new BorderLayout(0, 4));
      option.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
      boolean current = index++ == selected;
      // The current option sits on the accent colour with white text.
      if (current) {
        option.disableDarkMode();
        option.setOpaque(true);
        option.setBackground(BalfLafManager.getInstance().getHighlightColor());
      }
      BalfLabel name = new BalfLabel(key.toString(), current ? Color.WHITE : foreground);
      name.setFont(name.getFont().deriveFont(Font.BOLD));
      BalfTextArea text = new BalfTextArea(options.getOrDefault(key.toString(), ""), current ? Color.WHITE : foreground);
      text.setLineWrap(true);
      text.setWrapStyleWord(true);
      text.setEditable(false);
      text.setOpaque(false);
      option.add(name, BorderLayout.NORTH);
      option.add(text, BorderLayout.CENTER);
      list.add(option);
    }
    list.revalidate();
    list.repaint();
  }
}
