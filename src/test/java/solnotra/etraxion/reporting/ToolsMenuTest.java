/*
 * Tests the Tools menu features against one window opened for the whole class. Most tests write a
 * fresh project file into a shared temporary folder and open it in that window. They then queue
 * answers for the dialogs a menu click will raise, click, and check table cells, chart datasets or
 * the file itself through a direct query. The window and table reference are shared by every test,
 * so each test that needs data opens its own project rather than using what another test left.
 * Macro runs and queries finish after the triggering call returns, so results are awaited with
 * waitFor and waitForMacro.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 61-65 and 67-71: the Tools menu, driven on projects the tests write. */
class ToolsMenuTest {
    /**
     * Table id of the Report table in every project built here; macros use it as their table.
     */
    static final String REPORT = "00000000-0000-0000-0000-000000000001";
    static final String[] COLUMNS = {"Name", "Score", "Test", "Note"};
    /**
     * Three rows whose Note column starts empty, for the macro tests to append to; the scores are
     * 5, 7 and 9.
     */
    static final String[][] ROWS = {{"Ann", "5", "6", ""}, {"Bob", "7", "8", ""}, {"Cal", "9", "1", ""}};

    /**
     * One folder for the whole class, since the field is static; each test uses its own file name
     * inside it.
     */
    @TempDir
    static Path dir;
    private static ReportBuilderMain w;
    private static DataTable table;

    @BeforeAll
    static void openWindow() {
        w = TestSupport.openWindow();
        // Read once; later tests keep using this reference after other projects are opened into
        // the window.
        table = field(w, "table");
    }

    @AfterAll
    static void closeWindow() {
        close(w);
    }

    /** A saved project: table "Report" with column ids Report_<name> and row ids Report_<index>. */
    static File project(File file, String[] columns, String[][] rows, String[]... macros) throws SQLException {
        // The file is opened and given the program's schema before the Report table is added, and
        // the connection is closed before the project is opened in the window.
        try (Connection c = eTraxionHelperFunctions.getConnection(file.getPath())) {
            eTraxionHelperFunctions.initialiseDatabase(c);
            addTable(c, REPORT, "Report", 0, columns, rows);
            for (String[] macro : macros) {
                // Each macro supplies six values in the listed column order, e.g. {id, name, code,
                // REPORT, "COLUMN_CHANGED", "Report_Score"}; null leaves the trigger column empty.
                // The cast hands the array over as the varargs array itself.
                sql(c, "INSERT INTO macros (macro_id, macro_name, code, table_id, trigger_type, trigger_column_id) VALUES (?, ?, ?, ?, ?, ?)",
                        (Object[]) macro);
            }
        }
        return file;
    }

    static void addTable(Connection c, String id, String name, int order, String[] columns, String[][] rows) throws SQLException {
        sql(c, "INSERT INTO etraxion_tables (table_id, table_name, display_order) VALUES (?, ?, ?)", id, name, order);
        for (int i = 0; i < columns.length; i++) {
            // Column ids join the table name and the column name, e.g. Report_Score. Each id also
            // becomes a TEXT column of the shared report_data table and is listed in column_info,
            // with its position as display order.
            String column = name + "_" + columns[i];
            sql(c, "ALTER TABLE report_data ADD COLUMN " + eTraxionHelperFunctions.quoteIdentifier(column) + " TEXT");
            sql(c, "INSERT INTO column_info (column_id, column_name, column_type, column_data, display_order, table_id) "
                    + "VALUES (?, ?, 'TEXT', '', ?, ?)", column, columns[i], i, id);
        }
        for (int r = 0; r < rows.length; r++) {
            // Rows get ids such as Report_0, and each of their cells is then written by its own
            // update.
            sql(c, "INSERT INTO report_data (row_uuid, table_id) VALUES (?, ?)", name + "_" + r, id);
            for (int i = 0; i < columns.length; i++) {
                sql(c, "UPDATE report_data SET " + eTraxionHelperFunctions.quoteIdentifier(name + "_" + columns[i])
                        + " = ? WHERE row_uuid = ?", rows[r][i], name + "_" + r);
            }
        }
    }

    static void sql(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Parameters are numbered from 1, so values[0] binds the first ?.
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    /** The first column of every row the query gives. */
    static List<String> query(File db, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection c = eTraxionHelperFunctions.getConnection(db.getPath());
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Values come back as strings whatever the column type.
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    static File open(ReportBuilderMain window, File db) {
        onEdt(() -> {
            // Runs openFile on the event thread and waits for it to return.
            window.openFile(db.getPath());
            return null;
        });
        return db;
    }

    private static File open(String name, String[]... macros) throws SQLException {
        // Writes the standard three-row project under this name with the given macros and opens it
        // in the shared window.
        return open(w, project(dir.resolve(name).toFile(), COLUMNS, ROWS, macros));
    }

    /** Read directly, so that waitFor's conditions (on the event thread) can use it. */
    static String cell(DataTable table, int row, int column) {
        // Row and column are view indexes, so a moved column or a filter changes which cell they
        // point at.
        return String.valueOf(table.getValueAt(row, column));
    }

    static List<String> visibleNames(DataTable table) {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            // Lists names in the order the table shows its rows, counting only the rows it shows;
            // the marking filter check depends on this.
            for (int r = 0; r < table.getRowCount(); r++) {
                names.add(String.valueOf(table.getValueAt(r, 0)));
            }
            return names;
        });
    }

    /** Category to value of the showing chart window with this title; the window is closed. */
    static Map<String, Number> chart(String title) {
        // A chart window may appear after the click returns, so this polls for it up to the
        // waitFor timeout.
        waitFor(() -> chartWindow(title) != null, "chart " + title);
        return onEdt(() -> {
            Window window = chartWindow(title);
            CategoryDataset data = find(window, ChartPanel.class).getChart().getCategoryPlot().getDataset();
            Map<String, Number> values = new LinkedHashMap<>();
            for (Object key : data.getColumnKeys()) {
                // Only the dataset's first row is read, with each category mapped to its value
                // there. Values keep their own Number type, so callers must expect Integer or
                // Double to match.
                values.put(key.toString(), data.getValue(0, data.getColumnIndex((Comparable) key)));
            }
            // Closed here, so a later chart with the same title is not mistaken for this one.
            window.dispose();
            return values;
        });
    }

    private static Window chartWindow(String title) {
        for (Window window : Window.getWindows()) {
            // Only a showing chart whose title matches exactly counts.
            if (window instanceof ColumnChartView chart && chart.isShowing() && title.equals(chart.getTitle())) {
                return window;
            }
        }
        return null;
    }

    static void select(DataTable table, int row, int column) {
        onEdt(() -> {
            // false, false replaces any selection with this single cell, as a plain click would.
            table.changeSelection(row, column, false, false);
            return null;
        });
    }

    private static void waitForMacro(String what) {
        // The window's flag for a macro in progress; waiting for it to clear keeps a macro run
        // from overlapping the next step.
        AtomicBoolean running = field(w, "macroRunning");
        waitFor(() -> !running.get(), what);
    }

    private static AbstractButton markingItem(JComponent menu) {
        // Takes the first Urgent item anywhere under the menu, submenus included.
        return onEdt(() -> findAll(menu, JMenuItem.class).stream().filter(i -> i.getText().equals("Urgent")).findFirst().orElseThrow());
    }

    private static void doClick(AbstractButton button) {
        onEdt(() -> {
            button.doClick(0);
            // Closes any menu the click left open, so the next menu or popup starts from a clear
            // state.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
        flush();
    }

    // Job 61
    @Test
    void markingsAreDefinedAssignedFromMenuContextMenuAndGutterAndFilterRows() throws Exception {
        File db = open("markings.db");
        // Two answers, in the order the dialogs appear: the marking manager, then the editor that
        // its Add button opens. The editor is answered while Add's click is still running, and
        // Close then ends the manager.
        answer(dialog -> {
            button(dialog, "Add").doClick();
            button(dialog, "Close").doClick();
        });
        answer(editor -> {
            button(editor, "Save").doClick();
            // A blank name keeps the editor open and saves nothing.
            if (editor.isShowing()) {
                find(editor, JTextComponent.class).setText("Urgent");
                button(editor, "Save").doClick();
            }
        });
        click(menuItem(w, "Manage Markings"));
        // Exactly one definition, so the blank-name save stored nothing.
        assertEquals(List.of("Urgent"), query(db, "SELECT marking_name FROM marking_definitions"));

        select(table, 0, 0);
        JMenu markings = onEdt(() -> findAll(w.getMenu(), JMenu.class).stream().filter(m -> m.getText().equals("Markings")).findFirst().orElseThrow());
        // Selecting and then deselecting the Markings menu fires its menu events as opening it
        // would, before its item is clicked.
        onEdt(() -> {
            markings.setSelected(true);
            markings.setSelected(false);
            return null;
        });
        // Row 0 is selected, so it is the row that gets marked.
        doClick(markingItem(field(w, "addMarkingMenu")));
        assertEquals(List.of("Report_0"), query(db, "SELECT row_uuid FROM record_markings"));

        onEdt(() -> {
            // Two pixels into row 1, column 0. The press uses the right button and is flagged as a
            // popup trigger, so it opens the table's context menu.
            int y = table.getCellRect(1, 0, true).y + 2;
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, y, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        doClick(markingItem(field(w, "contextAddMarkingMenu")));
        assertEquals(List.of("Report_0", "Report_1"), query(db, "SELECT row_uuid FROM record_markings ORDER BY row_uuid"));

        JComponent gutter = field(w, "markingColumn");
        onEdt(() -> {
            int y = table.getCellRect(0, 0, true).y + 2;
            // A left press on the gutter beside row 0 opens the gutter's menu for that row.
            gutter.dispatchEvent(new MouseEvent(gutter, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        doClick(markingItem(field(w, "markingColumnMenu")));
        // Row 0 already had Urgent, so choosing it again from the gutter removed it: the marked
        // rows went from Report_0 and Report_1 to Report_1 alone.
        assertEquals(List.of("Report_1"), query(db, "SELECT row_uuid FROM record_markings"));

        answer(dialog -> {
            // Index 0 is Urgent, the only marking defined.
            find(dialog, JList.class).setSelectedIndex(0);
            button(dialog, "Apply").doClick();
        });
        click(menuItem(w, "Filter by Marking"));
        assertEquals("Bob", visibleNames(table).get(0));
        // Only Bob, row 1, carries the marking, so Ann and Cal must be hidden.
        assertFalse(visibleNames(table).contains("Ann") || visibleNames(table).contains("Cal"));
        assertTrue(texts(w.getFooter()).contains("Marking filter applied"));
    }

    // Job 62
    @Test
    void queryConsoleRunsSelectsAndReportsAMalformedQuery() throws Exception {
        open("query.db");
        click(menuItem(w, "Query Console"));
        // The console is reached through the window's field after the menu item has shown it.
        QueryConsolePanel console = field(w, "queryConsole");
        JLabel status = field(console, "status");
        TableModel results = field(console, "resultsModel");
        assertTrue(onEdt(console::isVisible));

        // Scores above 6 are 7 (Bob) and 9 (Cal). Descending order with limit 1 leaves Cal, giving
        // one row of two columns.
        runQuery(console, "SELECT Name, Score FROM Report WHERE Score > 6 ORDER BY Score DESC LIMIT 1");
        waitFor(() -> status.getText().equals("1 row"), "the query");
        assertEquals(2, results.getColumnCount());
        assertEquals("Cal", results.getValueAt(0, 0));
        // String.valueOf lets the check pass whether the model holds text or a number.
        assertEquals("9", String.valueOf(results.getValueAt(0, 1)));

        runQuery(console, "SELECT Name FROM");
        // Waits until the status is neither the running message nor the earlier result, so the old
        // "1 row" text is not taken as this query's outcome.
        waitFor(() -> !status.getText().startsWith("Running") && !status.getText().equals("1 row"), "the error");
        assertEquals("A table or column name is required.", status.getText());
        // The same menu item hides the console again.
        click(menuItem(w, "Query Console"));
        assertFalse(onEdt(console::isVisible));
    }

    private static void runQuery(QueryConsolePanel console, String text) {
        onEdt(() -> {
            ((JTextComponent) field(console, "query")).setText(text);
            button(console, "Run").doClick();
            return null;
        });
    }

    // Job 63
    @Test
    void editsRunTableChangedMacrosAndTheirColumnsColumnChangedMacros() throws Exception {
        // m1 fires on any edit of Report and appends T to the Note column of the edited row; m2
        // fires only for Report_Score and appends C.
        open("triggers.db",
                new String[]{"m1", "Any edit", "Table.write_cell(Event.row(), 3, Table.read_cell(Event.row(), 3) + 'T')", REPORT, "TABLE_CHANGED", null},
                new String[]{"m2", "Score edit", "Table.write_cell(Event.row(), 3, Table.read_cell(Event.row(), 3) + 'C')", REPORT, "COLUMN_CHANGED", "Report_Score"});
        onEdt(() -> {
            // Editing Name runs only the table-wide macro, so Note becomes T.
            table.setValueAt("Anna", 0, 0);
            return null;
        });
        waitFor(() -> cell(table, 0, 3).equals("T"), "the table macro");
        waitForMacro("the table macro");
        // Dragged to the front, the Score column still triggers its own macro.
        onEdt(() -> {
            // After the move the view order is Score, Name, Test, Note. Since setValueAt takes
            // view indexes, the edit lands in Score while Note stays at view index 3.
            table.moveColumn(1, 0);
            table.setValueAt("6", 0, 0);
            return null;
        });
        // Both macros append once more, T and then C, which gives TTC; the equality also fixes
        // that order.
        waitFor(() -> cell(table, 0, 3).length() == 3, "both macros");
        assertEquals("TTC", cell(table, 0, 3));
        waitForMacro("both macros");
    }

    // Job 64
    @Test
    void macroEditorRunsCodeAndSavesANewButtonMacroIntoTheDatabase() throws Exception {
        File db = open("editor.db");
        click(menuItem(w, "Open ZPE Macro Interface Editor"));
        // The editor is looked up through the handle kept in the window's macroInterface field.
        Window editor = onEdt(() -> ((solnotra.zpe.gui.ZPEMacroEditor.Handle) field(w, "macroInterface")).getDialogOwner());
        String code = "Table.write_cell(1, 3, 'from editor')";
        onEdt(() -> {
            find(editor, JTextComponent.class).setText(code);
            // Row 1, column 3 is Bob's Note.
            button(editor, "Run").doClick();
            return null;
        });
        waitFor(() -> cell(table, 1, 3).equals("from editor"), "the editor's run");

        // Three answers for the dialogs raised by the two Save as new clicks below, in the order
        // they appear: a blank name, the name Bulk, then a press of OK.
        answer(type(" ", "OK"));
        answer(type("Bulk", "OK"));
        answer(press("OK"));
        for (int i = 0; i < 2; i++) {
            onEdt(() -> {
                button(editor, "Save as new").doClick();
                return null;
            });
        }
        onEdt(() -> {
            editor.dispose();
            return null;
        });
        JMenu macros = field(w, "macrosMenu");
        // The items after the first must be just Bulk, one macro from the two save attempts.
        assertEquals(List.of("Bulk"), onEdt(() -> findAll(macros, JMenuItem.class).stream().skip(1).map(JMenuItem::getText).toList()));
        // The macro toolbar is expected to be visible once this button macro exists.
        assertTrue(onEdt(((JComponent) field(w, "macroToolbar"))::isVisible));
        // The file is checked only after Save, so the query sees what saving wrote.
        click(menuItem(w, "Save"));
        assertEquals(List.of(code), query(db, "SELECT code FROM macros WHERE macro_name = 'Bulk' AND trigger_type = 'BUTTON'"));
    }

    // Job 65
    @Test
    void buttonMacrosRunFromTheMacrosMenuAndTheToolbar() throws Exception {
        // Stamp appends x to Ann's Note, and its name labels both the menu item and the toolbar
        // button.
        open("buttons.db", new String[]{"b1", "Stamp", "Table.write_cell(0, 3, Table.read_cell(0, 3) + 'x')", REPORT, "BUTTON", null});
        click(menuItem(w, "Stamp"));
        waitFor(() -> cell(table, 0, 3).equals("x"), "the menu macro");
        waitForMacro("the menu macro");
        JComponent toolbar = field(w, "macroToolbar");
        // The toolbar button is matched by its tooltip, which holds the macro's name.
        AbstractButton button = onEdt(() -> findAll(toolbar, AbstractButton.class).stream()
                .filter(b -> "Stamp".equals(b.getToolTipText())).findFirst().orElseThrow());
        onEdt(() -> {
            button.doClick(0);
            return null;
        });
        // A second run appends again, so Note goes from x to xx.
        waitFor(() -> cell(table, 0, 3).equals("xx"), "the toolbar macro");
        waitForMacro("the toolbar macro");
    }

    // Job 67
    @Test
    void manageMacrosDeletesOneAndOpensAnotherInTheEditor() throws Exception {
        String code = "Table.write_cell(0, 3, 'stamped')";
        // Stamp belongs to Report, Old to the value __all_tables__, and Mark to the table other,
        // which is added next.
        File db = project(dir.resolve("manage.db").toFile(), COLUMNS, ROWS, new String[]{"k1", "Stamp", code, REPORT, "BUTTON", null},
                new String[]{"k2", "Old", "Window.alert('old')", "__all_tables__", "BUTTON", null},
                new String[]{"k3", "Mark", "Window.alert('mark')", "other", "BUTTON", null});
        try (Connection c = eTraxionHelperFunctions.getConnection(db.getPath())) {
            // Other gets one column, Item, and no rows, with display order 1, after Report.
            addTable(c, "other", "Other", 1, new String[]{"Item"}, new String[0][]);
        }
        open(w, db);
        answer(dialog -> {
            // The queued Yes goes to the next modal dialog raised while this handler runs;
            // afterwards Old is gone from the file.
            macroRowButton(dialog, "Old", "Delete").doClick();
            macroRowButton(dialog, "Stamp", "Edit").doClick();
        });
        answer(press("Yes"));
        click(menuItem(w, "Manage Macros"));
        // An extra flush lets work queued when the manager closed run before the checks.
        flush();
        assertEquals(List.of("Mark", "Stamp"), query(db, "SELECT macro_name FROM macros ORDER BY macro_name"));
        JMenu macros = field(w, "macrosMenu");
        // Only Stamp is listed: Old was deleted, and Mark, on Other, is not in the list.
        assertEquals(List.of("Stamp"), onEdt(() -> findAll(macros, JMenuItem.class).stream().skip(1).map(JMenuItem::getText).toList()));
        Window editor = onEdt(() -> ((solnotra.zpe.gui.ZPEMacroEditor.Handle) field(w, "macroInterface")).getDialogOwner());
        assertTrue(onEdt(editor::isShowing));
        // The editor holds Stamp's code, so Edit loaded the macro whose row it was pressed in.
        assertEquals(code, onEdt(() -> find(editor, JTextComponent.class).getText()));
        onEdt(() -> {
            editor.dispose();
            return null;
        });

        // Edit on another table's macro: Save stores the code on it, in its own table (issue 18, mend 8)
        answer(dialog -> macroRowButton(dialog, "Mark", "Edit").doClick());
        click(menuItem(w, "Manage Macros"));
        flush();
        onEdt(() -> {
            // The editor window found after the first Edit is reused for this one.
            find(editor, JTextComponent.class).setText("Window.alert('edited')");
            button(editor, "Save").doClick();
            editor.dispose();
            return null;
        });
        // Joining table_id and code checks both in one value: k3 must keep the table other and
        // carry the new code.
        assertEquals(List.of("other:Window.alert('edited')"), query(db, "SELECT table_id || ':' || code FROM macros WHERE macro_id = 'k3'"));
    }

    private static AbstractButton macroRowButton(Window dialog, String macro, String text) {
        for (AbstractButton button : findAll(dialog, AbstractButton.class)) {
            // texts leaves out button labels, so the match comes from the row's label, looked for
            // two levels above the button. The newline texts adds after each label stops a longer
            // name that begins with this one from matching.
            if (text.equals(button.getText()) && texts(button.getParent().getParent()).contains(macro + "\n")) {
                return button;
            }
        }
        throw new AssertionError("No " + text + " for " + macro);
    }

    // Job 68
    @Test
    void dashboardEditorAddsAChartComponentAndStoresIt() throws Exception {
        File db = open("dashboard.db");
        List<String> tile = new ArrayList<>();
        // Handles the dashboard editor. Its Add component click opens a chooser, which the next
        // handler answers, and returns once that closes; the tile's chart is read after that.
        answer(editor -> {
            button(editor, "Add component").doClick();
            CategoryDataset data = find(editor, ChartPanel.class).getChart().getCategoryPlot().getDataset();
            // Records the column keys and the first and third values. The two ints are appended as
            // text, so values 1 and 1 give "11", not 2.
            tile.add(data.getColumnKeys() + " " + data.getValue(0, 0).intValue() + data.getValue(0, 2).intValue());
            editor.dispose();
        });
        answer(chooser -> {
            // The chooser's first text field is set to Names before its own Add component button
            // is pressed.
            find(chooser, JTextComponent.class).setText("Names");
            button(chooser, "Add component").doClick();
        });
        click(menuItem(w, "Dashboard Editor"));
        // One tile, with each of the three names counted once.
        assertEquals(List.of("[Ann, Bob, Cal] 11"), tile);
        String stored = query(db, "SELECT setting_value FROM settings WHERE setting_id = 'dashboard.components'").get(0);
        // The stored form begins with CHART, the Report table id and the Name column id, separated
        // by bars; the stored value is shown if the check fails.
        assertTrue(stored.startsWith("CHART|" + REPORT + "|Report_Name|"), stored);
    }

    // Job 69
    @Test
    void pronounToolsConvertTheSelectedColumn() throws Exception {
        // A Name column and a Pronoun column; x is a value that neither tool changes.
        open(w, project(dir.resolve("pronouns.db").toFile(), new String[]{"Name", "Pronoun"},
                new String[][]{{"Ann", "f"}, {"Bob", "Male"}, {"Sam", "they"}, {"Kit", "x"}}));
        // Selecting a cell in column 1 makes Pronoun the column that gets converted.
        select(table, 0, 1);
        click(menuItem(w, "Convert sex to pronoun"));
        // f and Male become she and he, they is kept, and x is left as it was.
        assertEquals(List.of("she", "he", "they", "x"), List.of(cell(table, 0, 1), cell(table, 1, 1), cell(table, 2, 1), cell(table, 3, 1)));
        click(menuItem(w, "Convert subject pronoun to object pronoun"));
        // she, he and they become her, him and them, and x still stays.
        assertEquals(List.of("her", "him", "them", "x"), List.of(cell(table, 0, 1), cell(table, 1, 1), cell(table, 2, 1), cell(table, 3, 1)));
    }

    // Job 70
    @Test
    void pluginsMenuIsEmptyAndFaded() {
        // Menus are found by their text anywhere in the menu bar.
        JMenu plugins = onEdt(() -> findAll(w.getMenu(), JMenu.class).stream().filter(m -> m.getText().equals("Plugins")).findFirst().orElseThrow());
        JMenu tools = onEdt(() -> findAll(w.getMenu(), JMenu.class).stream().filter(m -> m.getText().equals("Useful tools")).findFirst().orElseThrow());
        assertEquals(0, onEdt(plugins::getMenuComponentCount));
        Color faded = onEdt(plugins::getForeground);
        // Faded here means a foreground colour that differs from that of the Useful tools menu.
        assertNotEquals(onEdt(tools::getForeground), faded);
    }

    // Job 71
    @Test
    void chartsShowTheSelectedColumnsCountsAndTheSelectedRowsNumbers() throws Exception {
        // Ann appears twice, so counting the Name column gives Ann 2 and Bob 1.
        open(w, project(dir.resolve("charts.db").toFile(), COLUMNS, new String[][]{{"Ann", "5", "6", ""}, {"Bob", "7", "8", ""}, {"Ann", "9", "1", ""}}));
        select(table, 0, 0);
        click(menuItem(w, "Generate Chart on Column Data"));
        // Counts compare as Integers; map equality checks each Number with its own equals, so 2.0
        // would not match.
        assertEquals(Map.of("Ann", 2, "Bob", 1), chart("Name"));
        // View row 1 is Bob, with Score 7 and Test 8.
        select(table, 1, 0);
        // An OK is queued for the first modal dialog the row chart click raises.
        answer(press("OK"));
        click(menuItem(w, "Generate Chart on Row Data"));
        // The title numbers rows from 1, so view row 1 is Row 2. Only Score and Test appear, and
        // their values are Doubles.
        assertEquals(Map.of("Score", 7.0, "Test", 8.0), chart("Row 2"));
    }
}
