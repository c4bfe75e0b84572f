package solnotra.etraxion.reporting;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.reporting.menu.MenuController;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfContextMenu;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.windows.BalfWindow;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;

public class ReportBuilderMain extends BalfWindow {

  String currentFile = null;
  String template = "";

  BalfScrollbarPane scrollPane;

  // Datasource state

  private final ArrayList<eTraxionHelperFunctions.LogicalTable> logicalTables = new ArrayList<>();
  private final Map<String, Map<String, Set<String>>> tableFilters = new HashMap<>();
  private final Map<String, Set<String>> markingFilters = new HashMap<>();
  private final ArrayList<RecordMarking> recordMarkings = new ArrayList<>();
  private DashboardController dashboardController;
  private MenuController menuController;

  private DataTable table;
  private RecordMarkingColumn markingColumn;

  private PinnedTrailingRowSorter tableSorter;
  private String tableSearchText = "";

  private Map<String, Set<String>> recordMarkingAssignments = new HashMap<>();
  private BalfMenuBar.Menu addMarkingMenu;
  private BalfContextMenu.Menu contextAddMarkingMenu;
  private BalfContextMenu markingColumnMenu;

  private FileWatcherThread fileWatcher;
  private long lastLocalSave;
  private boolean externalRefreshRunning;
  private String observedExternalState = "";

  private javax.swing.Timer autosaveTimer;
  private javax.swing.Timer columnWidthAutosaveTimer;
  private boolean autosaveInProgress;
  private boolean autosaveDirtyObserved;
  private long autosaveObservedRevision = -1;
  private long autosaveLastChangeAt;
  private boolean databaseMetadataDirty;
  private boolean autoSaveEnabled = true;
  private boolean changingTableTabs;

  @Override
  public String toString() {
    return String.valueOf(this.isDisplayable());
  }

  /**
   * Gets the SQLite path currently backing the document.
   *
   * @return path to the database file, or null for an unsaved document
   */
  String getCurrentDatabasePath() {
    return currentFile;
  }

  /**
   * Stores a new report template and persists it immediately because template changes are
   * stored in the database metadata rather than as in-memory table changes.
   *
   * @param value template text to save
   */
  void setReportTemplate(String value) {
    // A null template is stored as empty text. An unchanged value returns early, so no save is
    // requested.
    String normalisedValue = value == null ? "" : value;
    if (Objects.equals(template, normalisedValue)) {
      return;
    }
    template = normalisedValue;
    databaseMetadataDirty = true;
    requestImmediateAutosave();
  }

  /**
   * Replaces a focused query-field value when printable input starts editing: the typed
   * character overwrites the old text and the insertion point is placed at the end.
   *
   * @param field active query text field
   * @param typedCharacter printable or IME character that initiated editing
   * @param event key event to consume
   */
  private void beginOverwritingTextEdit(JTextField field, char typedCharacter, KeyEvent event) {
    field.setText(String.valueOf(typedCharacter));

    Runnable placeCaretAtEnd = () -> {
      int end = field.getDocument().getLength();
      field.setCaretPosition(end);
      field.select(end, end);
    };

    // Some component/L&F combinations select all after the listener chain returns.  This
    // listener defers the final caret position until that selection step has completed.
    FocusAdapter endCaretAfterDelayedSelectAll = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent focusEvent) {
        // The listener removes itself, so it runs only on the first focus gain. Deferring the
        // caret lets a select-all run first, which the caret then replaces.
        field.removeFocusListener(this);
        SwingUtilities.invokeLater(placeCaretAtEnd);
      }
    };
    field.addFocusListener(endCaretAfterDelayedSelectAll);
    field.requestFocusInWindow();

    // Do not leave a listener behind if the field already owned focus and gained nothing.
    SwingUtilities.invokeLater(() -> {
      // If the field already had focus, focusGained never fires. In that case the listener is
      // removed here and the caret is placed directly.
      if (field.isFocusOwner()) {
        field.removeFocusListener(endCaretAfterDelayedSelectAll);
        placeCaretAtEnd.run();
      }
    });
    // The text is already set, so the event is consumed to stop later handlers from acting on the
    // same key.
    event.consume();
  }

  private void startAutosaveService() {
    // A one-second tick is the sampling interval the dirty check in attemptAutosave relies on.
    autosaveTimer = new javax.swing.Timer(1000, e -> attemptAutosave());
    autosaveTimer.setRepeats(true);
    autosaveTimer.start();
  }

  private void configureColumnWidthAutosave() {
    // Resizing a column can fire several events per second during a drag; wait until the
    // resize settles before saving.
    columnWidthAutosaveTimer = new javax.swing.Timer(450, event -> requestImmediateAutosave());
    columnWidthAutosaveTimer.setRepeats(false);
    table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override
      public void columnMarginChanged(ChangeEvent e) {
        // Width changes are ignored during an external refresh, for an unsaved document, or while
        // the dashboard is open.
        if (externalRefreshRunning || currentFile == null || dashboardController.isOpen()) {
          return;
        }
        // Each margin event restarts the 450 ms one-shot timer, so one save runs 450 ms after the
        // last resize event of a drag.
        columnWidthAutosaveTimer.restart();
      }

      @Override
      public void columnAdded(TableColumnModelEvent e) {
      }

      @Override
      public void columnRemoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnMoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnSelectionChanged(ListSelectionEvent e) {
      }
    });
  }

  private boolean hasDatabaseChanges() {
    if (table == null) {
      return false;
    }
    if (table.hasChanges()) {
      return true;
    }
    // Metadata such as the report template may have changed without any table change.
    if (databaseMetadataDirty) {
      return true;
    }
    // Added, removed or changed columns count as unsaved changes even when no cell changed.
    for (DataTable.DataColumn column : table.getFullColumnData()) {
      if (column.isChanged() || column.isRemoved() || column.isNewlyCreated()) {
        return true;
      }
    }
    return false;
  }

  private void attemptAutosave() {
    attemptAutosave(false);
  }

  /**
   * Immediate requests still skip a save while the table has user focus or a save is already
   * running.
   */
  private void requestImmediateAutosave() {
    // Let the component event currently updating its model finish before saving it.
    SwingUtilities.invokeLater(() -> attemptAutosave(true));
  }

  private void noteAutosaveChange() {
    if (!autoSaveEnabled || currentFile == null || externalRefreshRunning || table == null
            || !table.hasChanges()) {
      return;
    }
    autosaveDirtyObserved = true;
    // Records the revision and time seen here, so the timer counts the idle period from this
    // change instead of waiting to spot it on its own.
    autosaveObservedRevision = table.getChangeRevision();
    autosaveLastChangeAt = System.currentTimeMillis();
  }

  private void attemptAutosave(boolean immediate) {
    if (!autoSaveEnabled || currentFile == null || autosaveInProgress || externalRefreshRunning
            || table == null) {
      return;
    }

    // Never interrupt the user's current cell edit.
    if (tableHasUserFocus()) {
      return;
    }

    // When nothing is dirty, the current revision is recorded. This lets the next edit show up as
    // a new revision rather than an old one.
    boolean dirty = hasDatabaseChanges();
    if (!dirty) {
      autosaveDirtyObserved = false;
      autosaveObservedRevision = table.getChangeRevision();
      return;
    }

    long revision = table.getChangeRevision();
    // Scheduled saves need two ticks that see the same revision. The first tick to see a new
    // revision only records it and the time. Later ticks save once that revision has stood for 3
    // s, so with the 1 s timer the save lands about 3 to 4 s after the last edit. Immediate
    // requests skip both checks.
    if (!immediate && (!autosaveDirtyObserved || revision != autosaveObservedRevision)) {
      // A new change has started; wait until it has remained unchanged for one full sample
      // interval before committing it.
      autosaveDirtyObserved = true;
      autosaveObservedRevision = revision;
      autosaveLastChangeAt = System.currentTimeMillis();
      return;
    }
    if (!immediate
            && System.currentTimeMillis() - autosaveLastChangeAt < 3_000) {
      // Wait until edits have been idle for three seconds.
      return;
    }

    // The flag stops a timer tick or an immediate request from starting a second save while one is
    // running. It is cleared in finally so an exception from saveFile does not stop autosave for
    // good.
    autosaveInProgress = true;
    boolean saved;
    try {
      saved = saveFile(currentFile, false);
    } finally {
      autosaveInProgress = false;
    }
    // A failed save leaves the state dirty and moves the last-change time 7 s into the future. The
    // three-second idle test then keeps failing until 10 s have passed. For example, a failure at
    // t=0 sets the time to 7000 ms, and the next attempt comes on the first tick at or after
    // t=10000.
    if (saved) {
      autosaveDirtyObserved = false;
      autosaveObservedRevision = table.getChangeRevision();
    } else {
      // Back off for ten seconds after a failed save.
      autosaveLastChangeAt = System.currentTimeMillis() + 10_000 - 3_000;
    }
  }

  private void applyCurrentTableQuery() {
    if (tableSorter == null) {
      return;
    }

    Map<String, Set<String>> filters = tableFilters.get(currentFilterTableId());
    boolean hasSearch = tableSearchText != null && !tableSearchText.isEmpty();
    boolean hasFilters = filters != null && !filters.isEmpty();
    Set<String> selectedMarkings = markingFilters.get(currentFilterTableId());
    boolean hasMarkingFilter = selectedMarkings != null && !selectedMarkings.isEmpty();
    if (!hasSearch && !hasFilters && !hasMarkingFilter) {
      tableSorter.setRowFilter(null);
      return;
    }

    // hasSearch, hasFilters and the filter map are captured now, but tableSearchText is read on
    // every include call. Call this method again whenever the search, the filters or the active
    // table changes.
    tableSorter.setRowFilter(new RowFilter<TableModel, Integer>() {
      @Override
      public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        if (hasSearch
                && !entryMatchesSearch(entry, tableSearchText)) {
          return false;
        }
        if (hasFilters) {
          for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            int modelColumn = findModelColumn(entry.getModel(), filter.getKey());
            // Every column filter must hold. A row is dropped when its display value is not in the
            // allowed set, or when the named column is no longer in the model.
            if (modelColumn < 0 || !filter.getValue()
                    .contains(displayValue(entry, modelColumn))) {
              return false;
            }
          }
        }
        // The marking filter keeps rows that carry at least one selected marking. Rows with no
        // existing row id never pass.
        if (hasMarkingFilter) {
          String rowId = table.getExistingRowId(entry.getIdentifier().intValue());
          Set<String> assigned = rowId == null ? null : recordMarkingAssignments.get(rowId);
          return assigned != null && !Collections.disjoint(assigned, selectedMarkings);
        }
        return true;
      }
    });
  }

  /** Uses the query interpreter only when operators/conditions are present; otherwise search text. */
  private boolean entryMatchesSearch(
          RowFilter.Entry<? extends TableModel, ? extends Integer> entry, String query) {
    if (isStructuredSearch(query)) {
      return matchesQuery(entry, query);
    }
    // Plain search is a case-insensitive substring match over every model column. Locale.ROOT
    // keeps the casing the same in every locale.
    String target = query.toLowerCase(Locale.ROOT);
    for (int column = 0; column < entry.getValueCount(); column++) {
      if (displayValue(entry, column).toLowerCase(Locale.ROOT).contains(target)) {
        return true;
      }
    }
    return false;
  }

  private boolean isStructuredSearch(String query) {
    String upperQuery = query.toUpperCase(Locale.ROOT);
    String lowerQuery = query.toLowerCase(Locale.ROOT);
    // Any text with an operator character between other characters counts as a query. "Grade=A" is
    // structured, while "Smith" and "hello!" are plain. AND and OR need a space on both sides.
    return upperQuery.contains(" AND ") || upperQuery.contains(" OR ")
            || query.matches("^.+\\s*(>=|<=|>|<|=|!)\\s*.+$")
            || lowerQuery.contains(" starts with ") || lowerQuery.contains(" ends with ");
  }

  private String displayValue(
          RowFilter.Entry<? extends TableModel, ? extends Integer> entry, int modelColumn) {
    Integer modelRow = entry.getIdentifier();
    // A null identifier is treated as an empty cell.
    return modelRow == null ? "" : table.getDisplayValueForFiltering(modelRow.intValue(), modelColumn);
  }

  private int findModelColumn(TableModel model, String name) {
    for (int column = 0; column < model.getColumnCount(); column++) {
      // Names match without regard to case, and the first matching column wins.
      if (model.getColumnName(column).equalsIgnoreCase(name)) {
        return column;
      }
    }
    return -1;
  }

  private String currentFilterTableId() {
    String id = table == null ? null : table.getLogicalTableId();
    // Tables without an id share one filter key.
    return id == null || id.isEmpty() ? "__untitled__" : id;
  }

  /** Loads marking definitions/assignments and reflects them in the table and menus. */
  private void loadRecordMarkings(Connection connection) throws SQLException {
    recordMarkings.clear();
    recordMarkings.addAll(eTraxionHelperFunctions.getRecordMarkings(connection));
    recordMarkingAssignments =
            eTraxionHelperFunctions.getRecordMarkingAssignments(connection, table.getLogicalTableId());
    table.setRecordMarkings(recordMarkings, recordMarkingAssignments);
    // Selected markings that no longer exist are pruned. If none remain, returning null removes
    // the entry for this table.
    markingFilters.computeIfPresent(currentFilterTableId(), (id, selected) -> {
      Set<String> valid = new HashSet<>();
      for (RecordMarking marking : recordMarkings) {
        if (selected.contains(marking.id)) {
          valid.add(marking.id);
        }
      }
      return valid.isEmpty() ? null : valid;
    });
    rebuildAddMarkingMenus();
  }

  /** Opens the definition dialog and ensures all available marking values are loaded. */
  private void manageRecordMarkings() {
    if (currentFile == null) {
      BalfLafManager.showAlert(this, "Save the project before creating markings.", "Markings");
      return;
    }
    if (!RecordMarkingDialogs.manage(this, currentFile)) {
      return;
    }
    try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
      loadRecordMarkings(connection);
      applyCurrentTableQuery();
      // The state is recorded after this window's own write, the same as after a reorder.
      observedExternalState = currentTableStateSignature(connection);
    } catch (SQLException ex) {
      BalfLafManager.showAlert(this, ex.getMessage(), "Markings");
    }
  }

  /** Selects marking values to use as an inclusive row filter on the active table. */
  private void filterByRecordMarking() {
    if (recordMarkings.isEmpty()) {
      BalfLafManager.showAlert(this, "Create a marking first.", "Markings");
      return;
    }
    String tableId = currentFilterTableId();
    Set<String> result = RecordMarkingDialogs.chooseFilter(
            this, recordMarkings, markingFilters.getOrDefault(tableId, Collections.emptySet()));
    // A null result means the dialog was cancelled and the filter stays as it was. An empty set
    // clears the filter.
    if (result == null) {
      return;
    }
    if (result.isEmpty()) {
      markingFilters.remove(tableId);
    } else {
      markingFilters.put(tableId, result);
    }
    applyCurrentTableQuery();
    if (getFooter() != null) {
      getFooter().setStatusText(result.isEmpty() ? "" : "Marking filter applied");
    }
  }

  /** Shows the row-header marking column only when this table has marking values. */
  private void updateMarkingColumnVisibility() {
    if (scrollPane == null || markingColumn == null || table == null) {
      return;
    }
    if (table.hasRecordMarkingDefinitions()) {
      // The row header is only replaced when it shows a different view. This avoids resetting the
      // same component each time.
      if (scrollPane.getRowHeader() == null
              || scrollPane.getRowHeader().getView() != markingColumn) {
        scrollPane.setRowHeaderView(markingColumn);
      }
    } else {
      scrollPane.setRowHeaderView(null);
    }
    scrollPane.revalidate();
    scrollPane.repaint();
  }

  /** Rebuilds the row-specific assignment menu for the current table and selection. */
  private void rebuildAddMarkingMenus() {
    if (addMarkingMenu == null || contextAddMarkingMenu == null || markingColumnMenu == null) {
      return;
    }
    addMarkingMenu.removeAll();
    contextAddMarkingMenu.removeAll();
    markingColumnMenu.removeAll();

    boolean available = !recordMarkings.isEmpty();
    addMarkingMenu.setVisible(available);
    contextAddMarkingMenu.setVisible(available);

    int viewRow = table == null ? -1 : table.getSelectedRow();
    String rowId =
            viewRow < 0 ? null : table.getExistingRowId(table.convertRowIndexToModel(viewRow));
    Set<String> assigned = rowId == null ? Collections.emptySet()
            : recordMarkingAssignments.getOrDefault(rowId, Collections.emptySet());
    for (final RecordMarking marking : recordMarkings) {
      BalfMenuBar.CheckBoxMenuItem topItem = menuController.checkItem(marking.name);
      topItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      topItem.setSelected(assigned.contains(marking.id));
      topItem.setEnabled(rowId != null);
      // rowId and assigned are snapshots taken when the menus are built, so the menus must be
      // rebuilt when the selection or the assignments change. The menu-bar item inverts the
      // snapshot, while the context items use their own checked state.
      topItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, !assigned.contains(marking.id)));
      addMarkingMenu.add(topItem);

      BalfContextMenu.CheckBoxMenuItem contextItem = new BalfContextMenu.CheckBoxMenuItem(
              marking.name, contextAddMarkingMenu.getContextMenu());
      contextItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      contextItem.setSelected(assigned.contains(marking.id));
      contextItem.setEnabled(rowId != null);
      contextItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, contextItem.isSelected()));
      contextAddMarkingMenu.add(contextItem);

      BalfContextMenu.CheckBoxMenuItem columnItem =
              new BalfContextMenu.CheckBoxMenuItem(marking.name, markingColumnMenu);
      columnItem.setIcon(new RecordMarkingDialogs.DotIcon(marking.colour, 10));
      columnItem.setSelected(assigned.contains(marking.id));
      columnItem.setEnabled(rowId != null);
      columnItem.addActionListener(
              e -> toggleRecordMarking(rowId, marking, columnItem.isSelected()));
      markingColumnMenu.add(columnItem);
    }
  }

  /** Applies one marking assignment and immediately refreshes every linked presentation. */
  private void toggleRecordMarking(String rowId, RecordMarking marking, boolean assigned) {
    if (currentFile == null || rowId == null) {
      return;
    }
    try (Connection connection = eTraxionHelperFunctions.getConnection(currentFile)) {
      eTraxionHelperFunctions.setRecordMarkingAssignment(
              connection, table.getLogicalTableId(), rowId, marking.id, assigned);
      // Assignments are reloaded from the database after each write, so the table, the filter and
      // the menus all show the stored state.
      loadRecordMarkings(connection);
      applyCurrentTableQuery();
      observedExternalState = currentTableStateSignature(connection);
    } catch (SQLException ex) {
      BalfLafManager.showAlert(this, ex.getMessage(), "Markings");
    }
  }

  /**
   * Each set is copied, so later edits to the copy do not change the source map.
   */
  private Map<String, Set<String>> copyFilters(Map<String, Set<String>> source) {
    Map<String, Set<String>> result = new HashMap<>();
    for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
      result.put(entry.getKey(), new HashSet<>(entry.getValue()));
    }
    return result;
  }

  /**
   * Tests a table row against a query of conditions joined by AND and OR.
   *
   * <p>Keywords and comparisons are case-insensitive. For example, to filter a student column
   * use <code>STUDENT = 1234</code>.</p>
   *
   * <p>
   *   AND and OR are allowed, with <code>OR</code> being the lowest in the order, such that
   *   <code>Student = 123 AND Surname = Smith OR Surname = Jones</code> will display all pupils
   *   with a student number 123 and the surname 'Smith', as well as any rows with the surname Jones.
   * </p>
   *
   * @param row   A table entry reference to use to get the columns.
   * @param query The query string to test against.
   *
   * @return true if the row should be displayed, otherwise false.
   */
  private boolean matchesQuery(
          RowFilter.Entry<? extends TableModel, ? extends Integer> row, String query) {

    // Split by OR (Lowest precedence)
    String[] orClauses = query.split("(?i)\\s+OR\\s+");

    // OR is split first, so AND binds tighter and parentheses are not supported. For example, "A =
    // 1 AND B = 2 OR C = 3" splits into "A = 1 AND B = 2" and "C = 3". The split also applies to a
    // value that contains " or " with spaces around it.
    for (String orClause : orClauses) {
      // Split by AND (Higher precedence)
      String[] andClauses = orClause.split("(?i)\\s+AND\\s+");

      boolean allAndsMet = true;
      for (String clause : andClauses) {
        if (!matchesCondition(row, clause.trim())) {
          allAndsMet = false;
          break;
        }
      }

      if (allAndsMet) return true; // One OR block is fully satisfied
    }

    return false;
  }

  private void saveLogicalTableOrder(int fromIndex, int toIndex) {
    // Moves are ignored while tabs are being rebuilt, or for an unsaved document or an
    // out-of-range index.
    if (changingTableTabs || currentFile == null || fromIndex < 0 || toIndex < 0
            || fromIndex >= logicalTables.size() || toIndex >= logicalTables.size()) {
      return;
    }

    // The element is removed before it is reinserted, so toIndex is a position in the shortened
    // list. For example, moving 0 to 2 turns [A,B,C] into [B,C,A].
    eTraxionHelperFunctions.LogicalTable moved = logicalTables.remove(fromIndex);
    logicalTables.add(toIndex, moved);
    ArrayList<String> tableIds = new ArrayList<>();
    for (eTraxionHelperFunctions.LogicalTable logicalTable : logicalTables) {
      tableIds.add(logicalTable.id);
    }

    try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
      eTraxionHelperFunctions.reorderLogicalTables(conn, tableIds);
      // Stamping the save time and acknowledging the watcher lets this window's own write be told
      // apart from an external change.
      lastLocalSave = System.currentTimeMillis();
      observedExternalState = currentTableStateSignature(conn);
      if (fileWatcher != null) {
        fileWatcher.acknowledgeCurrentState();
      }
    } catch (SQLException exception) {
      BalfLafManager.showAlert(this,
              "The new table order could not be saved: " + exception.getMessage(),
              "Could not reorder tables");
      // The in-memory list is already reordered here, so the tabs are reloaded from the database.
      // A failure during that reload is dropped.
      try (Connection conn = eTraxionHelperFunctions.getConnection(currentFile)) {
        reloadLogicalTableTabs(conn);
      } catch (SQLException ignored) {
      }
    }
  }

  /** Evaluates a condition applied within the <code>matchesQuery</code> method.  */
  private boolean matchesCondition(
          RowFilter.Entry<? extends TableModel, ? extends Integer> row, String condition) {

    // 1. Handle STARTS WITH
    Matcher startsWithMatcher =
            Pattern.compile("^(.+?)\\s+(?i:starts with)\\s+(.+)$").matcher(condition);
    // STARTS WITH and ENDS WITH are tried before the operators. This stops a condition like "Code
    // starts with >5" from parsing as a comparison.
    if (startsWithMatcher.matches()) {
      String columnName = startsWithMatcher.group(1).trim();
      String prefix = startsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = row.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) return false;

      String cellText = displayValue(row, columnIndex).trim();
      return cellText.toLowerCase().startsWith(prefix.toLowerCase());
    }

    // 2. Handle ENDS WITH
    Matcher endsWithMatcher =
            Pattern.compile("^(.+?)\\s+(?i:ends with)\\s+(.+)$").matcher(condition);
    if (endsWithMatcher.matches()) {
      String columnName = endsWithMatcher.group(1).trim();
      String suffix = endsWithMatcher.group(2).trim();

      int columnIndex = -1;
      TableModel model = row.getModel();
      for (int i = 0; i < model.getColumnCount(); i++) {
        if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
          columnIndex = i;
          break;
        }
      }
      if (columnIndex == -1) return false;

      String cellText = displayValue(row, columnIndex).trim();
      return cellText.toLowerCase().endsWith(suffix.toLowerCase());
    }

    // 3. Handle Standard Operators
    Matcher matcher = Pattern.compile("^(.+?)\\s*(>=|<=|>|<|=|!)\\s*(.+)$").matcher(condition);
    // The column group is lazy, and ">=" is listed before ">". So "Age>=18" gives column "Age",
    // operator ">=" and value "18".
    if (!matcher.matches()) return false;

    String columnName = matcher.group(1).trim();
    String operator = matcher.group(2).trim();
    String expectedValue = matcher.group(3).trim();
    int columnIndex = -1;
    TableModel model = row.getModel();
    for (int i = 0; i < model.getColumnCount(); i++) {
      if (model.getColumnName(i).equalsIgnoreCase(columnName)) {
        columnIndex = i;
        break;
      }
    }
    if (columnIndex == -1) return false;
    String cellText = displayValue(row, columnIndex).trim();
    Double cellNum = tryParseDouble(cellText);
    Double expectedNum = tryParseDouble(expectedValue);
    // A numeric comparison is used only when both sides parse, so "10" > "9" is true and "1.0" =
    // "1" is true.
    if (cellNum != null && expectedNum != null) {
      switch (operator) {
        case ">":
          return cellNum > expectedNum;
        case ">=":
          return cellNum >= expectedNum;
        case "<":
          return cellNum < expectedNum;
        case "<=":
          return cellNum <= expectedNum;
        case "=":
          return cellNum.equals(expectedNum);
        case "!":
          return !cellNum.equals(expectedNum);
      }
    }
    // On text, only "=" and "!" apply, without regard to case. Ordering operators on text always
    // return false.
    switch (operator) {
      case "=":
        return cellText.equalsIgnoreCase(expectedValue);
      case "!":
        return !cellText.equalsIgnoreCase(expectedValue);
    }
    return false;
  }

}
