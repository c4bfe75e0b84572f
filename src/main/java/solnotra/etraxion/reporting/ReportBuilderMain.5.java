package solnotra.etraxion.reporting;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTabPane;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.gui.ZPEMacroEditor;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class ReportBuilderMain extends BalfWindow
{


  private final BalfWindow _frame = this;
  private final BalfPanel macroToolbar = new BalfPanel();


  private BalfLabel emptyTableMessage;

  private BalfButton emptyTableAction;


  private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables = new ArrayList<>();
  private final ArrayList<MacroDefinition> currentTableMacros = new ArrayList<>();
  /**
   * A single worker runs macro batches off the Swing thread, one after another.
   */
  private final ExecutorService macroExecutor = Executors.newSingleThreadExecutor();
  private final AtomicBoolean macroRunning = new AtomicBoolean(false);





  String currentFile = null;


  HashMap<String, String> macros = new HashMap<>();
  ZPEMacroEditor.Handle macroInterface;
  BalfMenuBar.Menu macrosMenu;

  private boolean macroToolbarHasButtonMacros;

  private DashboardController dashboardController;

  private MenuController menuController;

  private DataTable table;

  private long lastLocalSave;

  private boolean databaseMetadataDirty;



  /**
   * Macros whose table id is neither the current table nor "__all_tables__" are in neither list
   * and are not written.
   */
  private void saveCurrentMacroScopes(Connection connection) throws SQLException {
    ArrayList<MacroDefinition> currentTable = new ArrayList<>();
    ArrayList<MacroDefinition> allTables = new ArrayList<>();
    for (MacroDefinition macro : currentTableMacros) {
      // "__all_tables__" marks macros that apply to every table
      if ("__all_tables__".equals(macro.tableId)) {
        allTables.add(macro);
      } else if (Objects.equals(macro.tableId, table.getLogicalTableId())) {
        currentTable.add(macro);
      }
    }
    eTraxionHelperFunctions.saveMacros(connection, table.getLogicalTableId(), currentTable);
    eTraxionHelperFunctions.saveMacros(connection, "__all_tables__", allTables);
  }

  private MacroDefinition findCurrentMacro(String name) {
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.name.equals(name)) return macro;
    }
    return null;
  }

  private void openMacroEditor(String macroName, String macroCode) {
    hideReportPreviewPopup();
    // The editor is built once and reused until disposed. Its TableObject receives the table that
    // is current at creation.
    if (macroInterface == null) {
      ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
      runtime.addStructure("XLSX", (environment, parent) -> new XLSXWorkbook(environment, parent, table));
      runtime.addStructure("DOCX", (environment, parent) -> new DOCXDocument(environment, parent));
      WindowObject macroWindow = new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), this);
      macroInterface = ZPEMacroEditor.create(runtime, new ZPEObject[]{
              new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table),
              new DatabaseObject(runtime, ZPEKit.getGlobalFunction(runtime), this),
              macroWindow
      }, macros);
      // Dialogs opened by macros are parented to the editor's dialog owner.
      macroWindow.setDialogOwner(macroInterface.getDialogOwner());
      macroInterface.onSaveAsNew(code -> {
        String name = BalfLafManager.showInput(this, "Enter the macro name", "Macro");
        // Cancelling or entering a blank name saves nothing.
        if (name == null || name.trim().isEmpty()) return;
        configureMacro(name.trim(), code, null);
      });
      macroInterface.onSaveExisting((currentName, code) -> {
        MacroDefinition existing = findCurrentMacro(currentName);
        // If the name is no longer among the current table's macros, the save is dropped.
        if (existing != null) configureMacro(currentName, code, existing);
      });
      macroInterface.setTraverseAction(() -> {
        table.invalidate();
        table.repaint();
      });
    }
    macroInterface.open(this, macroName, macroCode);
  }

  private void openMacroManager() {
    // Macros are stored in the database file, so none can be managed before one exists.
    if (currentFile == null) {
      BalfLafManager.showAlert(this, "Save or open a database before managing its macros.", "No database open");
      return;
    }
    try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
      ArrayList<MacroDefinition> allMacros = eTraxionHelperFunctions.getAllMacros(conn);
      HashMap<String, String> tableNames = new HashMap<>();
      for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) tableNames.put(logicalTable.id, logicalTable.name);
      tableNames.put("__all_tables__", "All tables");
      MacroManagerDialog dialog = new MacroManagerDialog(this, allMacros, tableNames, macro -> {
        if (!BalfLafManager.showConfirm(this, "Delete the macro “" + macro.name + "” from “" + tableNames.getOrDefault(macro.tableId, "Unknown table") + "”?\n\nThis cannot be undone.", "Delete Macro")) {
          return false;
        }
        try (Connection deleteConnection = eTraxionHelperFunctions.getConnection(currentFile)) {
          eTraxionHelperFunctions.deleteMacro(deleteConnection, macro.id);
          lastLocalSave = System.currentTimeMillis();
          // Reload only when the deleted macro was visible in the current table. Disposing the
          // editor makes openMacroEditor build a new one on next use.
          if (Objects.equals(macro.tableId, table.getLogicalTableId()) || "__all_tables__".equals(macro.tableId)) {
            loadMacros(deleteConnection);
            if (macroInterface != null) {
              macroInterface.dispose();
              macroInterface = null;
            }
          }
          return true;
        } catch (SQLException deleteError) {
          BalfLafManager.showAlert(this, "The macro could not be deleted: " + deleteError.getMessage(), "Could not delete macro");
          return false;
        }
      }, macro -> {
        // All-tables macros need no table lookup before editing.
        if (!"__all_tables__".equals(macro.tableId) && getMacroTable(macro.tableId) == null) {
          BalfLafManager.showAlert(this, "The macro's table could not be opened.", "Could not edit macro");
          return false;
        }
        // Deferred so the editor opens after this callback has returned to the manager dialog.
        SwingUtilities.invokeLater(() -> openMacroEditor(macro.name, macro.code));
        return true;
      });
      openDialog(dialog, 640, 510);
    } catch (SQLException exception) {
      BalfLafManager.showAlert(this, "The macros could not be loaded: " + exception.getMessage(), "Could not manage macros");
    }
  }

  private void configureMacro(String name, String code, MacroDefinition existing) {
    // The existing trigger is mapped by enum name, so MacroDefinition.Trigger and
    // MacroTypeDialog.MacroType must keep matching constant names. Otherwise valueOf throws
    // IllegalArgumentException.
    MacroTypeDialog dialog = new MacroTypeDialog(_frame, table.getColumnData(), existing == null ? null : existing.buttonIcon, existing == null ? null : existing.buttonColor, existing == null ? MacroTypeDialog.MacroType.BUTTON : MacroTypeDialog.MacroType.valueOf(existing.trigger.name()), existing == null ? null : existing.columnId, existing != null && "__all_tables__".equals(existing.tableId));
    openDialog(dialog, 440, 535);
    if (!dialog.isConfirmed()) return;
    MacroDefinition.Trigger trigger;
    // Any type not listed falls back to BUTTON.
    switch (dialog.getSelectedType()) {
      case TABLE_CHANGED:
        trigger = MacroDefinition.Trigger.TABLE_CHANGED;
        break;
      case COLUMN_CHANGED:
        trigger = MacroDefinition.Trigger.COLUMN_CHANGED;
        break;
      case BUTTON:
      default:
        trigger = MacroDefinition.Trigger.BUTTON;
        break;
    }
    String macroTableId = dialog.isSelectedAllTables() ? "__all_tables__" : table.getLogicalTableId();
    // An existing macro is edited in place and so stays in currentTableMacros. Only a new macro is
    // appended below.
    MacroDefinition macro = existing == null ? new MacroDefinition(null, name, code, macroTableId, trigger, dialog.getSelectedColumnId(), dialog.getSelectedButtonIcon(), dialog.getSelectedButtonColor()) : existing;
    macro.name = name;
    macro.code = code;
    macro.tableId = macroTableId;
    macro.trigger = trigger;
    macro.columnId = dialog.getSelectedColumnId();
    // Icon and colour are kept only for button macros and cleared for the other triggers.
    macro.buttonIcon = trigger == MacroDefinition.Trigger.BUTTON ? dialog.getSelectedButtonIcon() : null;
    macro.buttonColor = trigger == MacroDefinition.Trigger.BUTTON ? dialog.getSelectedButtonColor() : null;
    if (existing == null) currentTableMacros.add(macro);
    // The map is keyed by name, so saving a macro under a name already present replaces the code
    // stored there.
    macros.put(name, code);
    rebuildCurrentMacroMenu();
    databaseMetadataDirty = true;
    requestImmediateAutosave();
  }

  private void rebuildCurrentMacroMenu() {
    // Menu and toolbar are rebuilt from scratch. Each button macro gets one menu item and one
    // fixed 44x44 toolbar button.
    macrosMenu.removeAll();
    macroToolbar.removeAll();
    boolean hasButtonMacros = false;
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.trigger != MacroDefinition.Trigger.BUTTON) continue;
      hasButtonMacros = true;
      BalfMenuBar.MenuItem button = menuController.item(macro.name);
      button.addActionListener(event -> runMacro(macro.code, null));
      macrosMenu.add(button);

      BalfButton toolbarButton = new BalfButton("", -1);
      toolbarButton.setIcon(MacroEmojiIcons.get(macro.buttonIcon, 24));
      Color buttonColor;
      try {
        // A colour string that does not parse falls back to the default blue.
        buttonColor = Color.decode(macro.buttonColor);
      } catch (NumberFormatException ignored) {
        buttonColor = new Color(40, 75, 99);
      }
      toolbarButton.disableDarkMode();
      toolbarButton.setBackground(buttonColor);
      toolbarButton.setForeground(contrastingTextColor(buttonColor));
      toolbarButton.setToolTipText(macro.name);
      toolbarButton.setFont(toolbarButton.getFont().deriveFont(Font.PLAIN, 22f));
      toolbarButton.setFocusable(false);
      toolbarButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      toolbarButton.setPreferredSize(new Dimension(44, 44));
      toolbarButton.setMinimumSize(new Dimension(44, 44));
      toolbarButton.setMaximumSize(new Dimension(44, 44));
      toolbarButton.addActionListener(event -> runMacro(macro.code, null));
      macroToolbar.add(toolbarButton);
      macroToolbar.add(Box.createVerticalStrut(6));
    }
    macroToolbar.add(Box.createVerticalGlue());
    macroToolbarHasButtonMacros = hasButtonMacros;
    // The toolbar is hidden while the dashboard is open or when there are no button macros.
    macroToolbar.setVisible(!dashboardController.isOpen() && macroToolbarHasButtonMacros);
    macroToolbar.revalidate();
    macroToolbar.repaint();

    // This replaces the grey set in configureMacroToolbar once macros have been built.
    macroToolbar.setBackground(new Color(226, 241, 255));
  }

  private void configureMacroToolbar() {
    macroToolbar.setLayout(new BoxLayout(macroToolbar, BoxLayout.Y_AXIS));
    macroToolbar.setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));
    macroToolbar.setPreferredSize(new Dimension(58, 1));
    macroToolbar.setBackground(new Color(200, 200, 200));
    macroToolbar.setVisible(false);
  }

  private Color contrastingTextColor(Color background) {
    // Weighted brightness on a 0 to 255 scale. The default (40, 75, 99) gives 11.96 + 44.03 +
    // 11.29 = 67.3, below 150, so the text is white. Yellow (255, 255, 0) gives 225.9, so the text
    // is black.
    double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
    return luminance >= 150 ? Color.BLACK : Color.WHITE;
  }

  private Map<String, ZPEType> createMacroVariables(ZPERuntimeEnvironment runtime, MacroEventObject event) {
    // Structures are registered on the given runtime, which is new for every triggered macro.
    runtime.addStructure("XLSX", (environment, parent) -> new XLSXWorkbook(environment, parent, table));
    runtime.addStructure("DOCX", (environment, parent) -> new DOCXDocument(environment, parent));
    Map<String, ZPEType> variables = new HashMap<>();
    variables.put("Table", new TableObject(runtime, ZPEKit.getGlobalFunction(runtime), table));
    variables.put("Database", new DatabaseObject(runtime, ZPEKit.getGlobalFunction(runtime), this));
    variables.put("Window", new WindowObject(runtime, ZPEKit.getGlobalFunction(runtime), this));
    // Only triggered runs supply an event. Button runs pass null, so "Event" is absent.
    if (event != null) variables.put("Event", event);
    return variables;
  }

  private void handleMacroTableEvent(TableModelEvent event) {
    // Only UPDATE events for a single in-range cell pass, and only while the table tracks changes.
    // ALL_COLUMNS (-1) and header-change rows (-1) are rejected. For a multi-row update, only its
    // first row is used.
    if (event.getType() != TableModelEvent.UPDATE || !table.isTrackingChanges() || macroRunning.get() || event.getFirstRow() < 0 || event.getColumn() < 0 || event.getFirstRow() >= table.getModel().getRowCount() || event.getColumn() >= table.getColumnData().size()) return;
    int row = event.getFirstRow();
    int column = event.getColumn();
    DataTable.DataColumn columnMetadata = table.getColumnData().get(column);
    String rowId = table.getExistingRowId(row);
    // A row without an existing id reports null as its old value.
    Object oldValue = rowId == null ? null : table.getOriginalCellValue(rowId, columnMetadata.getId());
    Object newValue = table.getModel().getValueAt(row, column);
    // Stays empty if no logical table matches the current id.
    String tableName = "";
    for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) {
      if (logicalTable.id.equals(table.getLogicalTableId())) {
        tableName = logicalTable.name;
        break;
      }
    }
    ArrayList<MacroDefinition> matchingMacros = new ArrayList<>();
    for (MacroDefinition macro : currentTableMacros) {
      if (macro.trigger == MacroDefinition.Trigger.BUTTON) continue;
      // TABLE_CHANGED macros fire for every column; COLUMN_CHANGED macros fire only for their own
      // column id.
      if (macro.trigger == MacroDefinition.Trigger.COLUMN_CHANGED && !Objects.equals(macro.columnId, columnMetadata.getId())) continue;
      matchingMacros.add(macro);
    }
    runTriggeredMacros(matchingMacros, tableName, columnMetadata.getName(), rowId, row, oldValue, newValue);
  }

  private void runTriggeredMacros(List<MacroDefinition> matchingMacros, String tableName, String columnName, String rowId, int row, Object oldValue, Object newValue) {
    // Only one batch of triggered macros runs at a time. A batch arriving while another runs is
    // dropped, not queued. Edits a macro makes to the table are skipped too, because
    // handleMacroTableEvent returns while the flag is set, so macros cannot retrigger themselves.
    if (matchingMacros.isEmpty() || !macroRunning.compareAndSet(false, true)) return;
    macroExecutor.submit(() -> {
      try {
        for (MacroDefinition macro : matchingMacros) {
          // Each macro gets a fresh runtime, so no variables or structures carry over from one
          // macro to the next.
          ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
          MacroEventObject event = new MacroEventObject(runtime, ZPEKit.getGlobalFunction(runtime), tableName, columnName, rowId, row, oldValue, newValue);
          ZPEKit.interpret(runtime, macro.code, new ZPEType[0], false, createMacroVariables(runtime, event), false);
        }
      } catch (Exception ignored) {
      } finally {
        // The flag is cleared even when a macro throws. An exception ends the whole loop, so the
        // macros after the failing one in the batch do not run.
        macroRunning.set(false);
      }
    });
  }

  private Color projectAccentColour = RenameDialog.DEFAULT_COLOUR;


  private
  BalfTabPane tableTabs = new BalfTabPane(BalfTabPane.TabStyle.SIMPLE);
  private boolean changingTableTabs;

  private void applyProjectAccentColour(Color colour) {
    projectAccentColour = colour == null ? RenameDialog.DEFAULT_COLOUR : colour;
    setTitleBarGlowColour(projectAccentColour);
    for (int index = 0; index < tableTabs.getTabCount(); index++) {
      BalfTabPane.BalfTab tab = tableTabs.getTabAt(index);
      if (tab != null) tab.setCustomBackground(projectAccentColour);
    }
    tableTabs.repaint();
  }

  private void loadProjectAccentColour(Connection connection) {
    String savedColour = eTraxionHelperFunctions.getSetting(connection, "appearance.accent");
    try {
      // A missing, blank or unparseable setting falls back to the default colour.
      applyProjectAccentColour(savedColour == null || savedColour.trim().isEmpty() ? RenameDialog.DEFAULT_COLOUR : Color.decode(savedColour));
    } catch (NumberFormatException exception) {
      applyProjectAccentColour(RenameDialog.DEFAULT_COLOUR);
    }
  }

  private String projectAccentColourSetting() {
    // Masking drops the alpha byte and %06X zero-pads, so pure red becomes "#FF0000".
    return String.format("#%06X", projectAccentColour.getRGB() & 0xFFFFFF);
  }

  private void reloadLogicalTableTabs(Connection conn) throws SQLException {
    // The flag is raised for the whole rebuild; finally clears it even if loading the tables
    // throws.
    changingTableTabs = true;
    try {
      // The selection is remembered by id before the list is replaced. If that id no longer
      // exists, the first tab is selected.
      String selectedId = table.getLogicalTableId();
      logicalTables.clear();
      logicalTables.addAll(eTraxionHelperFunctions.getLogicalTables(conn));
      while (tableTabs.getTabCount() > 0) tableTabs.removeTabAt(tableTabs.getTabCount() - 1);
      int selectedIndex = 0;
      for (int index = 0; index < logicalTables.size(); index++) {
        eTraxionHelperFunctions.LogicalTable item = logicalTables.get(index);
        JPanel tabContent = new JPanel();
        tabContent.setOpaque(false);
        tableTabs.addTab(item.name, tabContent, projectAccentColour, Color.WHITE, true, false);
        if (item.id.equals(selectedId)) selectedIndex = index;
      }
      // With no logical tables, no tab is selected.
      if (!logicalTables.isEmpty()) tableTabs.setSelectedIndex(selectedIndex);
      tableTabs.revalidate();
      tableTabs.repaint();
    } finally {
      changingTableTabs = false;
    }
  }

  private void showUntitledTableTab() {
    changingTableTabs = true;
    try {
      logicalTables.clear();
      while (tableTabs.getTabCount() > 0) tableTabs.removeTabAt(tableTabs.getTabCount() - 1);
      JPanel content = new JPanel();
      content.setOpaque(false);
      tableTabs.addTab("Untitled", content, projectAccentColour, Color.WHITE, true, false);
      tableTabs.setSelectedIndex(0);
    } finally {
      changingTableTabs = false;
    }
  }

  private JComponent buildEmptyTablePanel() {
    BalfPanel emptyPanel = new BalfPanel(new GridBagLayout());
    emptyPanel.setOpaque(true);
    JPanel prompt = new JPanel();
    prompt.setOpaque(false);
    prompt.setLayout(new BoxLayout(prompt, BoxLayout.Y_AXIS));
    emptyTableMessage = new BalfLabel("");
    emptyTableMessage.setAlignmentX(Component.CENTER_ALIGNMENT);
    emptyTableMessage.setFont(emptyTableMessage.getFont().deriveFont(Font.BOLD, 18f));
    emptyTableAction = new BalfButton("", 15);
    emptyTableAction.setAlignmentX(Component.CENTER_ALIGNMENT);
    emptyTableAction.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    emptyTableAction.addActionListener(e -> {
      // Before a database file exists, the button saves one instead of adding a column.
      if (currentFile == null) saveAs();
      else showNewColumnDialog();
    });
    prompt.add(emptyTableMessage);
    prompt.add(Box.createVerticalStrut(14));
    prompt.add(emptyTableAction);
    emptyPanel.add(prompt);
    updateEmptyTablePrompt();
    return emptyPanel;
  }

  private void updateEmptyTablePrompt() {
    // Does nothing until buildEmptyTablePanel has created the label and button.
    if (emptyTableMessage == null || emptyTableAction == null) return;
    boolean databaseHasBeenSaved = currentFile != null;
    emptyTableMessage.setText(databaseHasBeenSaved ? "Add a column to get started" : "Create a new database before adding columns");
    emptyTableAction.setText(databaseHasBeenSaved ? "Add Column" : "Create Database");
  }

  private JComponent buildEmptyEntriesPanel() {
    BalfPanel emptyPanel = new BalfPanel(new GridBagLayout());
    emptyPanel.setOpaque(true);
    JPanel prompt = new JPanel();
    prompt.setOpaque(false);
    prompt.setLayout(new BoxLayout(prompt, BoxLayout.Y_AXIS));
    BalfLabel message = new BalfLabel("Add an entry to get started");
    message.setAlignmentX(Component.CENTER_ALIGNMENT);
    message.setFont(message.getFont().deriveFont(Font.BOLD, 18f));
    BalfButton addEntryButton = new BalfButton("Add Entry", 15);
    addEntryButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    addEntryButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addEntryButton.addActionListener(e -> addNewTableEntry());
    prompt.add(message);
    prompt.add(Box.createVerticalStrut(14));
    prompt.add(addEntryButton);
    emptyPanel.add(prompt);
    return emptyPanel;
  }

  private void showNewColumnDialog() {
    hideReportPreviewPopup();
    NewColumnEditorDialog dialog = new NewColumnEditorDialog(this, table, table.getColumnData());
    dialog.setVisible(true);
    updateEmptyTableState();
  }


}
