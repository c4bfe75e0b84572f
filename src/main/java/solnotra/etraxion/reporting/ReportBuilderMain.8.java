package solnotra.etraxion.reporting;
import solnotra.etraxion.eTraxion;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ReportBuilderMain extends BalfWindow {

  private final BalfWindow _frame = this;
  private final ExecutorService macroExecutor = Executors.newSingleThreadExecutor();
  private final AtomicBoolean macroRunning = new AtomicBoolean(false);
  BalfMenuBar.CheckBoxMenuItem showMapPreview;
  MapViewSelector floatingOptionsWindow;
  ReportView linkedReporter = null;
  String template = "";
  Properties guiProperties;
  boolean propertiesChanged = false;
  BalfScrollbarPane scrollPane;
  boolean monitorForUndo = true;
  private DataTable table;
  private JWindow hoverReportPreviewWindow;
  private JEditorPane hoverReportPreviewPane;

  /**
   * Builds a text fingerprint of everything a report for this table depends on: its rows, the
   * logical tables, its columns, the template and accent settings, the marking definitions and its
   * record markings. Two calls give equal strings only if none of these differ, so comparing them
   * detects a change. The parts are joined with '|' and their fields with ':'.
   */
  private String currentTableStateSignature(Connection connection) throws SQLException {
    StringBuilder signature = new StringBuilder();
    signature.append(table.getLogicalTableId());

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(SUM(row_version), 0), COALESCE(MAX(row_version), 0), COALESCE(MAX(rowid), 0) "
        + "FROM report_data WHERE table_id = ?")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        // An aggregate query without GROUP BY always returns one row. COALESCE turns the sums and
        // maxima of an empty table into 0, so a table with no rows adds "|0:0:0:0".
        if (rs.next()) {
          signature.append('|')
            .append(rs.getLong(1)).append(':')
            .append(rs.getLong(2)).append(':')
            .append(rs.getLong(3)).append(':')
            .append(rs.getLong(4));
        }
      }
    }

    // The logical tables are appended in the order the helper returns them, so a change in that
    // order alone changes the signature.
    for (eTraxionHelperFunctions.LogicalTable logicalTable : eTraxionHelperFunctions.getLogicalTables(connection)) {
      signature.append('|')
        .append(logicalTable.id).append(':')
        .append(logicalTable.name).append(':')
        .append(logicalTable.displayOrder);
    }

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT column_id, column_name, column_type, column_version, display_order FROM column_info "
        + "WHERE table_id = ? ORDER BY display_order, column_id")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          signature.append('|')
            .append(rs.getString(1)).append(':')
            .append(rs.getString(2)).append(':')
            .append(rs.getString(3)).append(':')
            .append(rs.getLong(4)).append(':')
            .append(rs.getInt(5));
        }
      }
    }

    signature.append("|template=").append(eTraxionHelperFunctions.getSetting(connection, "template"));
    signature.append("|accent=").append(eTraxionHelperFunctions.getSetting(connection, "appearance.accent"));

    // The marking definitions are not filtered by table_id, so a marking change in any table
    // alters this table's signature.
    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(SUM(marking_version), 0), COALESCE(MAX(rowid), 0) FROM marking_definitions");
      ResultSet rs = stmt.executeQuery()) {
      if (rs.next()) {
        signature.append("|markings=")
          .append(rs.getLong(1)).append(':')
          .append(rs.getLong(2)).append(':')
          .append(rs.getLong(3));
      }
    }

    try (PreparedStatement stmt = connection.prepareStatement(
      "SELECT COUNT(*), COALESCE(MAX(rowid), 0) FROM record_markings WHERE table_id = ?")) {
      stmt.setString(1, table.getLogicalTableId());
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          signature.append("|recordMarkings=")
            .append(rs.getLong(1)).append(':')
            .append(rs.getLong(2));
        }
      }
    }

    return signature.toString();
  }

  /**
   * Returns the model column's id, which survives column reordering, unlike a view index. Returns
   * null when no column is selected or the index is out of range.
   */
  private String selectedColumnId() {
    int viewIndex = table.getSelectedColumn();
    if (viewIndex < 0) {
      return null;
    }
    int modelIndex = table.convertColumnIndexToModel(viewIndex);
    ArrayList<DataTable.DataColumn> data = table.getColumnData();
    if (modelIndex < 0 || modelIndex >= data.size()) {
      return null;
    }
    return data.get(modelIndex).getId();
  }

  /**
   * Selects a cell again by its row and column ids, because indices may shift after the table is
   * reloaded. Does nothing if either id is null or no longer present.
   */
  private void restoreSelectedCell(String rowId, String columnId) {
    if (rowId == null || columnId == null) {
      return;
    }
    int modelRow = -1;
    for (int r = 0; r < table.getRowCount(); r++) {
      if (rowId.equals(table.getExistingRowId(r))) {
        modelRow = r;
        break;
      }
    }
    int modelCol = -1;
    ArrayList<DataTable.DataColumn> data = table.getColumnData();
    for (int c = 0; c < data.size(); c++) {
      if (columnId.equals(data.get(c).getId())) {
        modelCol = c;
        break;
      }
    }
    if (modelRow < 0 || modelCol < 0) {
      return;
    }
    // The ids resolve to model indices, so they are converted to view indices to allow for sorting
    // and column moves before selecting.
    int viewRow = table.convertRowIndexToView(modelRow);
    int viewCol = table.convertColumnIndexToView(modelCol);
    if (viewRow >= 0 && viewCol >= 0) {
      table.changeSelection(viewRow, viewCol, false, false);
      table.scrollRectToVisible(table.getCellRect(viewRow, viewCol, true));
    }
  }//restoreSelectedCell()

  private void updateReporter() {
    int r = table.getSelectedRow();
    int c = table.getSelectedColumn();
    if (r != -1 && c != -1 && showMapPreview != null && showMapPreview.isSelected()) {
      TableColumn col = table.getColumnModel().getColumn(c);
      TableCellEditor e = col.getCellEditor();
      if (e instanceof DefaultCellEditor) {
        DefaultCellEditor d = (DefaultCellEditor) e;
        Component comp = d.getComponent();
        if (comp instanceof DataTable.MapComboBox || comp instanceof DataTable.BankComboBox) {
          JComboBox<String> box = (JComboBox<String>) comp;
          int selected = -1;
          DataTable.DataColumn dat = (DataTable.DataColumn) table.getColumnData().get(c);
          ZPEMap data = ((ZPEMap) dat.getJsonData());
          // The value lookup can fail on a null cell or a missing combo item. Any exception is
          // swallowed and leaves selected at -1, meaning no option is highlighted.
          for (int i = 0; i < data.size(); i++) {
            try {
              String s = Objects.requireNonNull(table.getValueAt(r, c)).toString();
              if (box.getItemAt(i).equals(s)) {
                selected = i;
                break;
              }
            } catch (Exception ex) {

            }
          }

          HashMap<String, String> colData = new HashMap<>();
          HashMap<Integer, ZPEType> columData = ReportGenerator.parseColumnData(table.getColumnData());
          for (ZPEType s : data) {
            colData.put(s.toString(), ReportGenerator.parseTemplate(data.get(s).toString(), table, table.getSelectedRow(), columData));
          }
          // The selector window is created once and then reused with new options.
          if (floatingOptionsWindow == null) {
            floatingOptionsWindow = new MapViewSelector(this, table, colData, selected);
          } else {
            floatingOptionsWindow.setOptions(colData, selected);
          }
          floatingOptionsWindow.setVisible(true);
          floatingOptionsWindow.setAlwaysOnTop(true);
        } else {
          if (floatingOptionsWindow != null) {
            floatingOptionsWindow.setVisible(false);
          }
        }
      } else {
        if (floatingOptionsWindow != null) {
          floatingOptionsWindow.setVisible(false);
        }
      }
    } else {
      if (floatingOptionsWindow != null) {
        floatingOptionsWindow.setVisible(false);
      }
    }

    if (linkedReporter != null) {
      String report = ReportGenerator.produceIndividualReport(template, table.getSelectedRow(), table, table.getColumnData());
      if (linkedReporter != null) {
        linkedReporter.setContent(report);
        if (!linkedReporter.isVisible()) {
          linkedReporter.setVisible(true);
        }
      }
    }
  }//updateReporter()

  /**
   * Writes to disk only if a property has changed since start.
   */
  public void saveGUISettings(Properties props) {
    if (propertiesChanged) {
      String path = eTraxion.INSTALL_PATH + "gui.properties";
      try {

        OutputStream output = new FileOutputStream(path);
        props.store(output, "This is a list of properties for the ZPE GUI editor and can be modified manually.");
      } catch (Exception e) {
        ZPE.log("Error saving GUI settings. " + e.getMessage());
      }
    }
  }//saveGUISettings()

  /**
   * Saves the normal, not maximised, size and location, so a maximised window can later be
   * restored to its previous bounds.
   */
  public void closeUp() {
    setProperty("HEIGHT", _frame.getNormalFrameSize().getHeight() + "");
    setProperty("WIDTH", _frame.getNormalFrameSize().getWidth() + "");
    setProperty("XPOS", _frame.getNormalFrameLocation().getX() + "");
    setProperty("YPOS", _frame.getNormalFrameLocation().getY() + "");
    if (isMaximised()) {
      setProperty("MAXIMISED", "true");
    } else {
      setProperty("MAXIMISED", "false");
    }
    // This default is written directly, without setting propertiesChanged. It is still saved
    // because the setProperty calls above have already set that flag.
    if (!guiProperties.containsKey("USE_STANDARD_TABS")) {
      guiProperties.setProperty("USE_STANDARD_TABS", "false");
    }
    saveGUISettings(guiProperties);
  }//closeUp()

  public void setProperty(String name, String value) {
    guiProperties.setProperty(name, value);
    propertiesChanged = true;
  }//setProperty()

  private void showReportPreviewPopup(String report, Point screenLocation) {
    // The popup is built on first use and then reused for every later hover.
    if (hoverReportPreviewWindow == null) {
      hoverReportPreviewWindow = new JWindow(this);
      // A non-focusable window lets the table keep keyboard focus while the preview is shown.
      hoverReportPreviewWindow.setFocusableWindowState(false);
      hoverReportPreviewWindow.setAlwaysOnTop(false);
      // A fully transparent window background lets the rounded panel's corners show through.
      hoverReportPreviewWindow.setBackground(new Color(0, 0, 0, 0));

      JPanel roundedPanel = new JPanel(new BorderLayout()) {
        @Override
        protected void paintComponent(Graphics g) {
          Graphics2D g2 = (Graphics2D) g.create();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          int arc = 18;
          g2.setColor(new Color(255, 255, 255));
          // The -1 keeps the right and bottom edges of the outline inside the component.
          g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.setColor(new Color(200, 200, 200));
          g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
          g2.dispose();
        }
      };
      roundedPanel.setOpaque(false);
      roundedPanel.setBorder(BorderFactory.createEmptyBorder(14, 18, 18, 22));

      hoverReportPreviewPane = new JEditorPane();
      hoverReportPreviewPane.setContentType("text/html");
      hoverReportPreviewPane.setEditable(false);
      hoverReportPreviewPane.setOpaque(false);
      hoverReportPreviewPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      hoverReportPreviewPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
      hoverReportPreviewPane.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 12));

      JScrollPane scrollPane = new JScrollPane(hoverReportPreviewPane);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.setOpaque(false);
      scrollPane.getViewport().setOpaque(false);
      scrollPane.getVerticalScrollBar().setOpaque(false);
      scrollPane.getHorizontalScrollBar().setOpaque(false);
      scrollPane.setPreferredSize(new Dimension(520, 170));

      roundedPanel.add(scrollPane, BorderLayout.CENTER);
      hoverReportPreviewWindow.setContentPane(roundedPanel);
    }

    hoverReportPreviewPane.setText(toHtmlReportPreview(report));
    // Moves the caret to the start so the preview opens scrolled to the top.
    hoverReportPreviewPane.setCaretPosition(0);
    // pack() lays out the pane so its preferred size is current. The width is then clamped to
    // 360–560 and the height to 90–260. For example, a preferred width of 600 gives 640, clamped
    // to 560, while a preferred height of 20 gives 56, raised to 90.
    hoverReportPreviewWindow.pack();
    int preferredWidth = Math.min(560, Math.max(360, (int) hoverReportPreviewPane.getPreferredSize().width + 40));
    int preferredHeight = Math.min(260, Math.max(90, (int) hoverReportPreviewPane.getPreferredSize().height + 36));
    hoverReportPreviewWindow.setSize(preferredWidth, preferredHeight);

    // The popup sits 16 px below and right of the pointer. It is flipped to the left or above when
    // it would pass the right or bottom edge of this window's screen.
    int x = screenLocation.x + 16;
    int y = screenLocation.y + 16;

    GraphicsConfiguration gc = getGraphicsConfiguration();
    if (gc != null) {
      Rectangle screenBounds = gc.getBounds();
      Dimension popupSize = hoverReportPreviewWindow.getSize();
      if (x + popupSize.width > screenBounds.x + screenBounds.width) {
        x = screenLocation.x - popupSize.width - 16;
      }
      if (y + popupSize.height > screenBounds.y + screenBounds.height) {
        y = screenLocation.y - popupSize.height - 16;
      }
    }

    hoverReportPreviewWindow.setLocation(x, y);
    hoverReportPreviewWindow.setVisible(true);
  }//showReportPreviewPopup()

  private void hideReportPreviewPopup() {
    if (hoverReportPreviewWindow != null) {
      hoverReportPreviewWindow.setVisible(false);
    }
  }//hideReportPreviewPopup()

  private String toHtmlReportPreview(String report) {
    // A null report is treated as empty.
    if (report == null) {
      report = "";
    }
    // A report that is already HTML is used as it is; plain text is
    // escaped and its line breaks are converted.
    boolean alreadyHtml = report.trim().toLowerCase().startsWith("<html");
    if (!alreadyHtml) {
      // "&" is replaced first so the entities added after it are not escaped again. For example,
      // "a<b\nc" becomes "a&lt;b<br>c".
      report = report
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\n", "<br>");
    }

    return "<html><body style='font-family:\"Instrument Sans\", sans-serif; "
      + "font-size:12px; color:#2b2b2b; margin:0; padding:0;'>"
      + "<div style='line-height:1.35;'>"
      + report
      + "</div>"
      + "</body></html>";
  }//toHtmlReportPreview()

  /**
   * Runs at most one macro at a time on a background thread. A call made while a macro is running
   * is dropped, not queued.
   */
  private void runMacro(String code, MacroEventObject event) {
    if (!macroRunning.compareAndSet(false, true)) {
      return;
    }
    macroExecutor.submit(() -> {
      try {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
        ZPEKit.interpret(runtime, code, new ZPEType[0], false, createMacroVariables(runtime, event), false);
      } catch (Exception e) {
        //Macro errors are ignored
      } finally {
        // Reset in finally so a failing macro never blocks later ones.
        macroRunning.set(false);
      }
    });
  }//runMacro()

  /**
   * Drawn on a 16×16 grid and scaled to size, so size 24 scales by 1.5. Uses the component's
   * foreground colour.
   */
  private static final class TrashIcon implements Icon {

    private final int size;

    TrashIcon(int size) {
      this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Draws on a copy of the graphics so the translate and scale do not leak to the caller.
      Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setColor(c.getForeground());
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        float scale = size / 16f;
        g2.translate(x, y);
        g2.scale(scale, scale);

        g2.drawRoundRect(4, 5, 8, 9, 1, 1);
        g2.drawLine(3, 4, 13, 4);
        g2.drawLine(6, 2, 10, 2);
        g2.drawLine(7, 7, 7, 12);
        g2.drawLine(10, 7, 10, 12);
      } finally {
        g2.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }
  }//TrashIcon

  /**
   * A rowCountBefore or rowCountAfter of -1 means the row count is left unchanged.
   */
  private static class CellChangesUndoableEdit extends AbstractUndoableEdit {

    private final DataTable table;
    private final List<DataTable.CellChange> changes;
    private final ReportBuilderMain rb;
    private final String presentationName;
    private final int rowCountBefore;
    private final int rowCountAfter;

    CellChangesUndoableEdit(DataTable table, List<DataTable.CellChange> changes, ReportBuilderMain rb, String presentationName) {
      this(table, changes, rb, presentationName, -1, -1);
    }

    CellChangesUndoableEdit(DataTable table, List<DataTable.CellChange> changes, ReportBuilderMain rb, String presentationName,
      int rowCountBefore, int rowCountAfter) {
      this.table = table;
      this.changes = changes;
      this.rb = rb;
      this.presentationName = presentationName;
      this.rowCountBefore = rowCountBefore;
      this.rowCountAfter = rowCountAfter;
    }

    @Override
    public void undo() throws CannotUndoException {
      // Undo restores the old values first and then trims or pads the rows.
      super.undo();
      apply(false);
      restoreRowCount(rowCountBefore);
    }

    @Override
    public void redo() throws CannotRedoException {
      super.redo();
      // Redo sets the row count first so changes to re-added rows have rows to land on.
      restoreRowCount(rowCountAfter);
      apply(true);

    }

    private void apply(boolean redo) {
      TableModel model = table.getModel();
      // Undo tracking is paused so replaying the changes does not record new edits. The previous
      // setting is restored even if setValueAt throws.
      boolean prev = rb.monitorForUndo;
      rb.monitorForUndo = false;
      try {
        for (DataTable.CellChange change : changes) {
          Object value = redo ? change.after : change.before;
          model.setValueAt(value, change.row, change.col);

        }
      } finally {
        rb.monitorForUndo = prev;

      }
    }

    private void restoreRowCount(int targetRowCount) {
      // Only a DefaultTableModel can add or remove rows here. Any other model is left as it is.
      if (targetRowCount < 0 || table.getModel() instanceof DefaultTableModel == false) {
        return;
      }

      DefaultTableModel model = (DefaultTableModel) table.getModel();
      boolean prevTrack = table.isTrackingChanges();
      // Change tracking is off while rows are added or removed, and is restored to its previous
      // state afterwards.
      table.setTrackingChanges(false);
      try {
        // Rows are removed from the end. Added rows are filled with empty strings.
        while (model.getRowCount() > targetRowCount) {
          model.removeRow(model.getRowCount() - 1);
        }

        while (model.getRowCount() < targetRowCount) {
          Object[] row = new Object[model.getColumnCount()];
          Arrays.fill(row, "");
          model.addRow(row);
        }
      } finally {
        table.setTrackingChanges(prevTrack);
      }
    }

    @Override
    public String getPresentationName() {
      return presentationName;
    }
  }//CellChangesUndoableEdit

}//ReportBuilderMain
