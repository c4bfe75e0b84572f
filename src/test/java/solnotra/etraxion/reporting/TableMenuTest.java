/*
 * Tests the Table menu, the table tabs and the column header in one shared report window. Each
 * test writes its own .db through direct SQL, opens it, drives the menus and the mouse, and then
 * reads the .db back with a fresh connection. Reading the file this way shows whether a change
 * reached disk, or only the window, once Save has been pressed. Dialogs are answered by handlers
 * set up before the menu item that opens them. Later tests load a new file into the same window,
 * so no test relies on what an earlier one left behind.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.components.BalfTabPane;

/** The Table menu, the table tabs and the column header, on a .db each test makes. */
class TableMenuTest {

    /**
     * Static so that all tests share one folder; each test picks its own file name inside it.
     */
    @TempDir
    static Path dir;
    static ReportBuilderMain w;
    static DataTable table;

    @BeforeAll
    static void open() {
        // Opened once for the class, because every test reloads the window with openFile.
        w = openWindow();
        table = field(w, "table");
    }

    @AfterAll
    static void shut() {
        close(w);
    }

    /**
     * Writes and opens a .db with the tables Pupils (Name, Mark, House list; rows Ann 70, Ben 20,
     * Cal 55), Reports (Pupil, a lookup link to Pupils' Name; Grade) and Staff (Teacher).
     */
    static String openFixture(ReportBuilderMain window, Path folder, String name) throws SQLException {
        // The database is filled and its connection closed before the window opens the file, so
        // the window reads the finished data.
        String path = folder.resolve(name + ".db").toString();
        try (Connection c = eTraxionHelperFunctions.getConnection(path)) {
            eTraxionHelperFunctions.initialiseDatabase(c);
            String pupils = eTraxionHelperFunctions.createLogicalTable(c, "Pupils").id;
            String reports = eTraxionHelperFunctions.createLogicalTable(c, "Reports").id;
            String staff = eTraxionHelperFunctions.createLogicalTable(c, "Staff").id;
            // The link shows Pupils' Name column, so a Reports cell that holds a pupil's row id is
            // displayed as that pupil's name.
            LinkColumnConfig link = new LinkColumnConfig();
            link.sourceTableId = pupils;
            link.displayColumnIds.add("c_name");
            column(c, pupils, "c_name", "Name", "TEXT", "", "", 0);
            column(c, pupils, "c_mark", "Mark", "TEXT", "", "", 1);
            // House is a list of Red and Blue with one formatting rule; it is the column that the
            // list, copy and delete tests work on.
            column(c, pupils, "c_house", "House", "LIST", "[\"Red\",\"Blue\"]", "[{\"rule\":\"= Red\",\"theme\":\"concern\",\"priority\":0}]", 2);
            column(c, reports, "c_pupil", "Pupil", "LINK", link.toJson(), "", 0);
            column(c, reports, "c_grade", "Grade", "TEXT", "", "", 1);
            column(c, staff, "c_teacher", "Teacher", "TEXT", "", "", 0);
            String rows = "INSERT INTO report_data (row_uuid, table_id, c_name, c_mark, c_house) VALUES (?, ?, ?, ?, ?)";
            sql(c, rows, "r1", pupils, "Ann", "70", "Red");
            sql(c, rows, "r2", pupils, "Ben", "20", "Blue");
            sql(c, rows, "r3", pupils, "Cal", "55", "Red");
            // q1 links to r2 (Ben). q2 links to a row id that no pupil has, which the link test
            // uses as a deleted source record.
            sql(c, "INSERT INTO report_data (row_uuid, table_id, c_pupil, c_grade) VALUES (?, ?, ?, ?)", "q1", reports, "r2", "A");
            sql(c, "INSERT INTO report_data (row_uuid, table_id, c_pupil, c_grade) VALUES (?, ?, ?, ?)", "q2", reports, "gone", "B");
            sql(c, "INSERT INTO report_data (row_uuid, table_id, c_teacher) VALUES (?, ?, ?)", "s1", staff, "Mr Day");
        }
        onEdt(() -> {
            window.openFile(path);
            return null;
        });
        return path;
    }

    /**
     * Each column needs two writes: its description in column_info and a matching physical column
     * in report_data.
     */
    private static void column(Connection c, String tableId, String id, String name, String type, String data, String format,
                               int order) throws SQLException {
        sql(c, "INSERT INTO column_info (column_id, column_name, column_type, column_data, column_formatting, column_validation, "
                + "display_order, table_id) VALUES (?, ?, ?, ?, ?, '', ?, ?)", id, name, type, data, format, order, tableId);
        // The id is joined into the statement because SQL parameters cannot name a column; only
        // the fixed ids from openFixture reach this line.
        sql(c, "ALTER TABLE report_data ADD COLUMN " + id + " TEXT");
    }

    private static void sql(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters start at index 1, hence i + 1.
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    /** The first column of every result row, as text. */
    static List<String> query(String path, String sql, Object... values) throws SQLException {
        // A new connection is opened for each call, so the result shows what is stored in the file
        // and not what the window holds in memory.
        List<String> found = new ArrayList<>();
        try (Connection c = eTraxionHelperFunctions.getConnection(path); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    found.add(rs.getString(1));
                }
            }
        }
        return found;
    }

    static void save(ReportBuilderMain window) {
        // Uses the Save menu item, the same route a user takes.
        click(menuItem(window, "Save"));
    }

    private static void item(String text) {
        click(menuItem(w, text));
    }

    /**
     * The second changeSelection extends the selection, so the rows from fromRow to toRow in the
     * column end up selected.
     */
    private static void select(int fromRow, int toRow, int column) {
        onEdt(() -> {
            table.changeSelection(fromRow, column, false, false);
            table.changeSelection(toRow, column, false, true);
            return null;
        });
    }

    private static Object cell(int row, int column) {
        return onEdt(() -> table.getValueAt(row, column));
    }

    private static void mouse(Component target, int id, int x, int y, int clicks) {
        onEdt(() -> {
            // Swing components must be touched on the EDT, so the synthetic event is dispatched
            // there, with button 1 held.
            target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, clicks,
                    false, MouseEvent.BUTTON1));
            return null;
        });
    }

    private static void pressTab(int index) {
        // Sends a press at (3, 3) inside the tab's own component, which is the event that switches
        // tables.
        mouse(((BalfTabPane) field(w, "tableTabs")).getTabAt(index), MouseEvent.MOUSE_PRESSED, 3, 3, 1);
    }

    private static String tableName() throws SQLException {
        // The file path is read from the window itself, so the lookup goes to whichever file is
        // open at the time.
        String path = field(w, "currentFile");
        // The table shown is identified by its logical id; the first match is its stored name.
        return query(path, "SELECT table_name FROM etraxion_tables WHERE table_id = ?", table.getLogicalTableId()).get(0);
    }

    // Job 47
    @Test
    void newRenameAndDeleteLogicalTables() throws Exception {
        // The answer is set before the menu item, because the item opens the name dialog and waits
        // for it.
        String db = openFixture(w, dir, "j47");
        BalfTabPane tabs = field(w, "tableTabs");
        answer(type("  ", "OK"));
        item("New Table");
        // Three tables after the attempt: a name of only spaces is refused.
        assertEquals(3, query(db, "SELECT table_id FROM etraxion_tables").size(), "a blank name makes no table");

        answer(type("Clubs", "OK"));
        item("New Table");
        assertEquals(4, tabs.getTabCount());
        assertEquals("Clubs", tableName());
        // The new table is selected and starts with no columns.
        assertEquals(0, table.getColumnCount());

        answer(type("Societies", "OK"));
        item("Rename Table");
        // Rename acts on the selected table, Clubs, which sits in the fourth tab with
        // display_order 3.
        assertEquals("Societies", tabs.getTabAt(3).getText());
        assertEquals(List.of("Societies"), query(db, "SELECT table_name FROM etraxion_tables WHERE display_order = 3"));

        pressTab(0);
        String pupils = table.getLogicalTableId();
        String reports = query(db, "SELECT table_id FROM etraxion_tables WHERE table_name = 'Reports'").get(0);
        try (Connection c = eTraxionHelperFunctions.getConnection(db)) {
            // A stored descending sort on Grade for Reports; once Pupils is deleted, Reports opens
            // next and must use it.
            eTraxionHelperFunctions.saveSetting(c, "table.sort." + reports, "c_grade,DESCENDING");
        }
        answer(press("Yes"));
        item("Delete Table");
        assertEquals(List.of("Reports", "Staff", "Societies"), query(db, "SELECT table_name FROM etraxion_tables ORDER BY display_order"));
        // Deleting the table also removes its rows from report_data.
        assertEquals(List.of(), query(db, "SELECT row_uuid FROM report_data WHERE table_id = ?", pupils));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Reports", tableName());
        assertEquals("Pupil", table.getColumnName(0));
        // With the Grade sort descending, B comes before A in the first row.
        assertEquals("B", cell(0, 1), "the next table opens with its own saved sort");
        // The Reports sort setting still exists after the deletion.
        assertEquals(List.of("c_grade,DESCENDING"), query(db, "SELECT setting_value FROM settings WHERE setting_id = ?", "table.sort." + reports));
    }

    // Job 48
    @Test
    void tabsSwitchTablesAndDraggingATabStoresTheOrder() throws Exception {
        String db = openFixture(w, dir, "j48");
        pressTab(1);
        assertEquals("Reports", tableName());
        // Reports has no stored sort, so q1's grade A is in the first row.
        assertEquals("A", cell(0, 1));

        BalfTabPane tabs = field(w, "tableTabs");
        Component first = tabs.getTabAt(0);
        // The window is validated first so the tabs have real positions; the offset is from the
        // first tab to 2 pixels inside the third tab.
        int lastX = onEdt(() -> {
            w.validate();
            return tabs.getTabAt(2).getX() + 2 - first.getX();
        });
        mouse(first, MouseEvent.MOUSE_PRESSED, 3, 3, 1);
        // A drag halfway along comes between press and release, so the gesture is treated as a
        // drag of the first tab and not a click.
        mouse(first, MouseEvent.MOUSE_DRAGGED, lastX / 2, 3, 0);
        mouse(first, MouseEvent.MOUSE_RELEASED, lastX, 3, 1);
        // Pupils, dragged past the third tab, moves to the end in the stored order.
        assertEquals(List.of("Reports", "Staff", "Pupils"), query(db, "SELECT table_name FROM etraxion_tables ORDER BY display_order"));
        assertEquals("Pupils", tabs.getTabAt(2).getText());
        assertEquals("Pupils", tableName());

        // An edit that cannot be saved, its folder gone, keeps both the table and its tab.
        Path folder = Files.createDirectories(dir.resolve("j48"));
        openFixture(w, folder, "j48");
        onEdt(() -> {
            table.setValueAt("Amy", 0, 0);
            return null;
        });
        Files.move(folder, dir.resolve("j48-gone"));
        pressTab(1);
        // After the failed switch the window still shows Pupils (Name is column 0) with the first
        // tab selected.
        assertEquals(List.of("Name", 0), onEdt(() -> List.of(table.getColumnName(0), tabs.getSelectedIndex())));
    }

    // Job 49
    @Test
    void editColumnDataRenamesAndExtendsAList() throws Exception {
        String db = openFixture(w, dir, "j49");
        // Row 0, column 2 selects the House column, which Edit Column Data then acts on.
        select(0, 0, 2);
        answer(editor -> {
            find(editor, JTextField.class).setText("Team");
            // This answer is set up inside the editor before Add Item, which opens the prompt for
            // the new list entry.
            answer(type("Green", "OK"));
            // shown is used because the editor may hold more than one Add Item button; only the
            // one on the visible card is pressed.
            shown(editor, "Add Item").doClick();
            button(editor, "Save").doClick();
        });
        item("Edit Column Data");
        // The new name stays when the column is edited again and when another column is inserted.
        select(0, 0, 2);
        // Saving the editor again with no changes must keep the name Team.
        answer(editor -> button(editor, "Save").doClick());
        item("Edit Column Data");
        answer(editor -> {
            find(editor, JTextField.class).setText("Note");
            button(editor, "Save").doClick();
        });
        item("Insert Column");
        List<String> names = List.of("Name", "Mark", "Team", "Note");
        // The data model and the header must both show the new name, in the same order.
        assertEquals(names, onEdt(() -> table.getColumnData().stream().map(DataTable.DataColumn::getName).toList()));
        assertEquals(names, onEdt(() -> List.of(0, 1, 2, 3).stream().map(c -> table.getColumnModel().getColumn(c).getHeaderValue()).toList()));
        save(w);
        assertEquals(List.of("Team"), query(db, "SELECT column_name FROM column_info WHERE column_id = 'c_house'"));
        // Green has been added to the end of the stored list.
        assertEquals(List.of("[\"Red\",\"Blue\",\"Green\"]"), query(db, "SELECT column_data FROM column_info WHERE column_id = 'c_house'"));
    }

    // Job 51
    @Test
    void copyColumnStructureMakesALikeColumnAndRefusesATakenName() throws Exception {
        String db = openFixture(w, dir, "j51");
        select(0, 0, 2);
        // Typing "house" is refused even though the existing column is "House", so the name check
        // does not depend on case.
        answer(type("house", "OK"));
        item("Copy Column Structure");
        assertTrue(lastDialog().contains("already exists"));
        answer(type("Team", "OK"));
        item("Copy Column Structure");
        assertEquals("Team", table.getColumnName(3));
        save(w);
        // The copy keeps the type, list data and formatting rules of House.
        assertEquals(List.of("LIST [\"Red\",\"Blue\"] [{\"rule\":\"= Red\",\"theme\":\"concern\",\"priority\":0}]"), query(db,
                "SELECT column_type || ' ' || column_data || ' ' || column_formatting FROM column_info WHERE column_name = 'Team'"));
    }

    // Job 52
    @Test
    void deletingAColumnAfterAMoveKeepsTheOtherColumnsAndTheRowIds() throws Exception {
        String db = openFixture(w, dir, "j52");
        onEdt(() -> {
            // After the move the view order is House, Name, Mark, so view column 2 selected below
            // is Mark.
            table.moveColumn(2, 0);
            return null;
        });
        select(0, 0, 2);
        answer(press("Yes"));
        item("Delete Selected Column(s)");
        // The remaining columns still show their own values for Ann's row, which shows the
        // view-to-model mapping survived the delete.
        assertEquals(List.of("House Red", "Name Ann"), onEdt(() -> List.of(0, 1).stream()
                .map(c -> table.getColumnModel().getColumn(c).getHeaderValue() + " " + table.getValueAt(0, c)).toList()));
        save(w);
        assertEquals(List.of(), query(db, "SELECT column_id FROM column_info WHERE column_id = 'c_mark'"));
        // Row ids and the other columns' values are unchanged in the file.
        assertEquals(List.of("r1 Ann Red", "r2 Ben Blue", "r3 Cal Red"),
                query(db, "SELECT row_uuid || ' ' || c_name || ' ' || c_house FROM report_data WHERE c_name IS NOT NULL ORDER BY row_uuid"));
    }

    // Job 53
    @Test
    void addNewEntryStartsEditingANewRowThatIsSaved() throws Exception {
        String db = openFixture(w, dir, "j53");
        item("Add New Entry");
        assertTrue(table.isEditing());
        // The new row comes after the three existing ones, at index 3.
        assertEquals(3, table.getEditingRow());
        onEdt(() -> {
            ((JTextField) table.getEditorComponent()).setText("Dee");
            // stopCellEditing commits the typed text into the model before Save.
            return table.getCellEditor().stopCellEditing();
        });
        save(w);
        assertEquals(List.of("Ann", "Ben", "Cal", "Dee"), query(db, "SELECT c_name FROM report_data WHERE c_name IS NOT NULL ORDER BY rowid"));
    }

    // Job 54
    @Test
    void removeSelectedEntriesDeletesThoseRows() throws Exception {
        String db = openFixture(w, dir, "j54");
        // Rows 0 and 1 (Ann and Ben) are selected in the Name column.
        select(0, 1, 0);
        item("Remove Selected Entries");
        assertEquals("Cal", cell(0, 0));
        save(w);
        assertEquals(List.of("Cal"), query(db, "SELECT c_name FROM report_data WHERE c_name IS NOT NULL"));
    }

    // Job 55
    @Test
    void duplicateDownAndUpCopyTheEdgeRowIntoTheSelection() throws Exception {
        openFixture(w, dir, "j55");
        select(0, 2, 1);
        item("Duplicate down");
        // Duplicate down copies the top selected value, Ann's 70, into every selected row.
        assertEquals(List.of("70", "70", "70"), List.of(cell(0, 1), cell(1, 1), cell(2, 1)));
        select(0, 2, 0);
        item("Duplicate up");
        // Duplicate up copies the bottom selected value, Cal, into every selected row.
        assertEquals(List.of("Cal", "Cal", "Cal"), List.of(cell(0, 0), cell(1, 0), cell(2, 0)));
    }

    // Job 56
    @Test
    void formattingRulesColourMatchingCellsAndNeedAWholePriority() throws Exception {
        String db = openFixture(w, dir, "j56");
        select(0, 0, 1);
        answer(editor -> {
            button(editor, "Add Rule").doClick();
            JTable rules = find(editor, JTable.class);
            // The rule row has three cells: rule text, theme and priority.
            rules.setValueAt("> 50", 0, 0);
            rules.setValueAt("success", 0, 1);
            rules.setValueAt("high", 0, 2);
            // The first Save is refused because "high" is not a whole number; the second, with
            // priority 1, goes through.
            button(editor, "Save").doClick();
            rules.setValueAt("1", 0, 2);
            button(editor, "Save").doClick();
        });
        item("Formatting Rules");
        assertTrue(lastDialog().contains("must be a whole number"));
        // The expected colour comes from the same theme so the test does not hard-code it.
        Color success = new DataTable.FormatRule("", "success", 0).getBackgroundColour();
        List<Color> backgrounds = onEdt(() -> {
            // Without clearing the selection, the selected cell would be painted with the
            // selection colour instead of the rule's.
            table.clearSelection();
            List<Color> colours = new ArrayList<>();
            for (int row = 0; row < 3; row++) {
                colours.add(table.prepareRenderer(table.getCellRenderer(row, 1), row, 1).getBackground());
            }
            return colours;
        });
        // Marks are 70, 20 and 55, so rows 0 and 2 match "> 50" and row 1 does not.
        assertEquals(success, backgrounds.get(0));
        assertFalse(success.equals(backgrounds.get(1)));
        assertEquals(success, backgrounds.get(2));
        save(w);
        assertEquals(List.of("> 50 success"), query(db, "SELECT json_extract(column_formatting, '$[0].rule') || ' ' || "
                + "json_extract(column_formatting, '$[0].theme') FROM column_info WHERE column_id = 'c_mark'"));
        // A rule's text may hold "and" or "or" inside a word.
        assertEquals(success, onEdt(() -> {
            table.setValueAt("Brandon", 0, 0);
            // The rule is set straight on the column data, so the check needs no dialog.
            table.getColumnData().get(0).setFormattingRules("[{\"rule\":\"= Brandon\",\"theme\":\"success\",\"priority\":0}]");
            return table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground();
        }));
    }

    // Job 57
    @Test
    void inputLimitsRefuseValuesOutsideThem() throws Exception {
        String db = openFixture(w, dir, "j57");
        select(0, 0, 1);
        answer(editor -> {
            ((JComboBox<?>) find(editor, JComboBox.class)).setSelectedItem("Number");
            // The fourth text field in the editor is the maximum; "lots" must be refused with
            // Invalid Limit before 100 is accepted.
            JTextField maximum = findAll(editor, JTextField.class).get(3);
            maximum.setText("lots");
            button(editor, "Save").doClick();
            maximum.setText("100");
            button(editor, "Save").doClick();
        });
        item("Input Limits");
        assertTrue(lastDialog().contains("Invalid Limit"));
        for (String typed : new String[]{"150", "95"}) {
            // Each value is typed and committed as a user edit, so it passes the input limit
            // check.
            onEdt(() -> {
                table.changeSelection(0, 1, false, false);
                table.editCellAt(0, 1);
                ((JTextField) table.getEditorComponent()).setText(typed);
                return table.getCellEditor().stopCellEditing();
            });
            if (typed.equals("150")) {
                assertTrue(lastDialog().contains("cannot be greater than 100"));
                // The refused 150 leaves Ann's mark at 70.
                assertEquals("70", cell(0, 1));
            }
        }
        assertEquals("95", cell(0, 1));
        save(w);
        // The maximum is stored as a number in the column_validation JSON, so it reads back as
        // 100.0.
        assertEquals(List.of("100.0"), query(db, "SELECT json_extract(column_validation, '$.maximum_value') FROM column_info "
                + "WHERE column_id = 'c_mark'"));
    }

    // Job 58
    @Test
    void movedResizedAndSortedColumnsAreKeptInTheFile() throws Exception {
        String db = openFixture(w, dir, "j58");
        onEdt(() -> {
            // House moves to the front, giving the view order House, Name, Mark.
            table.moveColumn(2, 0);
            TableColumn house = table.getColumnModel().getColumn(0);
            // Marking the resizing column makes the width change count as a header drag; it is
            // cleared afterwards so later layout is not affected.
            table.getTableHeader().setResizingColumn(house);
            house.setWidth(222);
            TableColumn mark = table.getColumnModel().getColumn(2);
            table.getTableHeader().setResizingColumn(mark);
            mark.setWidth(111);
            table.getTableHeader().setResizingColumn(null);
            return null;
        });
        Rectangle markHeader = table.getTableHeader().getHeaderRect(2);
        // One click on the Mark header sorts ascending: marks 70, 20 and 55 put Ben (20) first.
        mouse(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, markHeader.x + 5, 5, 1);
        // View column 1 is Name after the move.
        assertEquals("Ben", cell(0, 1));
        save(w);
        assertEquals(List.of("c_mark,ASCENDING"), query(db, "SELECT setting_value FROM settings WHERE setting_id LIKE 'table.sort.%'"));
        // Stored display orders follow the view order, and House keeps its width of 222.
        assertEquals(List.of("c_house 0 222", "c_name 1", "c_mark 2"), query(db, "SELECT column_id || ' ' || display_order || "
                + "CASE WHEN display_width = 222 THEN ' 222' ELSE '' END FROM column_info WHERE column_id IN ('c_name', 'c_mark', 'c_house') ORDER BY display_order"));

        onEdt(() -> {
            // Reopening the same file checks that order, widths and sort come back from disk.
            w.openFile(db);
            return null;
        });
        assertEquals(List.of("House", "Name", "Mark"), List.of(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
        // Every stored width comes back, not only the first column's.
        assertEquals(List.of(222, 111), List.of(table.getColumnModel().getColumn(0).getWidth(), table.getColumnModel().getColumn(2).getWidth()));
        assertEquals("Ben", cell(0, 1));

        // Deleting Name, then adding a column, keeps the sort on Mark and House's width.
        select(0, 0, 1);
        answer(press("Yes"));
        item("Delete Selected Column(s)");
        // With Name gone, view column 1 is Mark; it is still sorted, so 20 comes first, and House
        // keeps its width.
        assertEquals(List.of("20", 222), List.of(cell(0, 1), table.getColumnModel().getColumn(0).getWidth()));
        save(w);
        String sort = "SELECT setting_value FROM settings WHERE setting_id LIKE 'table.sort.%'";
        assertEquals(List.of("c_mark,ASCENDING"), query(db, sort));
        assertEquals(List.of("222"), query(db, "SELECT display_width FROM column_info WHERE column_id = 'c_house'"));
        // View column 0 is House, the source for Copy Column Structure.
        select(0, 0, 0);
        answer(type("Team", "OK"));
        item("Copy Column Structure");
        assertEquals("20", cell(0, 1));
        // Adding a column must not drop the stored sort.
        assertEquals(List.of("c_mark,ASCENDING"), query(db, sort));
    }

    // Job 59
    @Test
    void doubleClickingALinkCellShowsItsSourceRecord() throws Exception {
        openFixture(w, dir, "j59");
        // Tab 1 is Reports. Its row 1 links to a row id that no longer exists, and row 0 links to
        // Ben.
        pressTab(1);
        doubleClick(1, 0);
        assertTrue(lastDialog().contains("The linked source record has been deleted."));
        pressTab(1);
        doubleClick(0, 0);
        assertEquals("Pupils", tableName());
        // Following the link switches to Pupils and selects Ben's row.
        assertEquals("Ben", cell(table.getSelectedRow(), 0));
        // The same on a link cell that is already selected.
        pressTab(1);
        onEdt(() -> {
            // Selecting the cell first covers the case where the double-click lands on a cell that
            // is already selected.
            table.changeSelection(0, 0, false, false);
            return null;
        });
        doubleClick(0, 0);
        // The double-click must follow the link and must not start editing the cell.
        assertEquals(List.of("Pupils", false), List.of(tableName(), table.isEditing()));
    }

    /** Presses, releases and clicks twice, through the window, which passes each to the component under the pointer. */
    private static void doubleClick(int row, int column) {
        // The cell's rectangle is converted to window coordinates, because the events are
        // dispatched to the window.
        Rectangle cell = onEdt(() -> SwingUtilities.convertRectangle(table, table.getCellRect(row, column, true), w));
        // The second round carries a click count of 2, which is what makes it a double-click.
        for (int clicks = 1; clicks <= 2; clicks++) {
            mouse(w, MouseEvent.MOUSE_PRESSED, cell.x + 3, cell.y + 3, clicks);
            mouse(w, MouseEvent.MOUSE_RELEASED, cell.x + 3, cell.y + 3, clicks);
            mouse(w, MouseEvent.MOUSE_CLICKED, cell.x + 3, cell.y + 3, clicks);
        }
    }

    /** The button with this text on the dialog's visible card. */
    static javax.swing.AbstractButton shown(Component root, String text) {
        // Among the buttons with this text, the one that is showing is taken; none showing throws.
        return findAll(root, javax.swing.AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) && b.isShowing()).findFirst().orElseThrow();
    }
}
