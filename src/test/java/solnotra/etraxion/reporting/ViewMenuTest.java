/*
 * Tests for the View menu and the title-bar search box, run against one window that is opened once
 * before all tests and closed after them. Most tests open a fresh copy of EditMenuTest's pupils
 * file in a temporary folder. Table reads run on the Swing event thread through TestSupport.onEdt.
 * The settings that menu toggles write are checked by reading gui.properties from the install path
 * again. A handler for a modal dialog is queued with TestSupport.answer before the click that
 * opens that dialog, and most tests switch their settings back off so later tests find the window
 * as before.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

import solnotra.etraxion.eTraxion;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfSearchBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** View menu and search box, on the table of EditMenuTest.pupils opened through File > Open. */
class ViewMenuTest {

    /**
     * Shared by every test; table is read from it only once, so the tests rely on the window
     * keeping the same DataTable object across each File > Open.
     */
    static ReportBuilderMain w;
    static DataTable table;

    @BeforeAll
    static void open() {
        w = TestSupport.openWindow();
        table = TestSupport.field(w, "table");
    }

    @AfterAll
    static void close() {
        TestSupport.close(w);
    }

    /**
     * Loads the file afresh on each call, so assertions see what the window actually wrote to disk
     * rather than any in-memory state.
     */
    private static Properties settings() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(eTraxion.INSTALL_PATH + "gui.properties")) {
            properties.load(reader);
        }
        return properties;
    }

    private static void click(String item) {
        TestSupport.click(TestSupport.menuItem(w, item));
    }

    /** The Name of every row in view; the spare blank row reads null. */
    private static List<String> names() {
        // Reads view column 0 by view row, so a column move or a sort changes what comes back; the
        // cast assumes that column holds strings or null.
        return TestSupport.onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                names.add((String) table.getValueAt(row, 0));
            }
            return names;
        });
    }

    private static void select(int row, int column) {
        TestSupport.onEdt(() -> {
            // With toggle and extend both false this replaces any selection with the single cell,
            // which fires the selection listeners that open popups and previews.
            table.changeSelection(row, column, false, false);
            return null;
        });
    }

    private static List<String> headers() {
        return TestSupport.onEdt(() -> {
            List<String> headers = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                headers.add(table.getColumnName(column));
            }
            return headers;
        });
    }

    private static String shown(int row, int column) {
        // Runs the cell's renderer and returns its label text, i.e. what the user sees, which can
        // differ from getValueAt (for example a link label versus its stored id).
        return TestSupport.onEdt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText());
    }

    // Job 26
    @Test
    void displayTogglesApplyAndPersistAndReviewShowsAnotherUsersChange(@TempDir Path dir) throws Exception {
        File file = EditMenuTest.pupils(dir);
        EditMenuTest.openFile(w, file);
        // Clicking toggles an item, so each one is clicked only if it is not already selected,
        // which leaves all five on whatever state the test started from.
        String[] items = {"Show Row Selection", "Show Column Selection", "Enable Row Focus", "Show Cell Borders", "Review Changes from Other Users"};
        for (String item : items) {
            if (!TestSupport.menuItem(w, item).isSelected()) {
                click(item);
            }
        }
        assertEquals(List.of(true, true, true, true, true),
                List.of(table.rowHighlight, table.columnHighlight, table.getRowFocusMode(), table.areCellBordersVisible(), table.isReviewMode()));
        Properties saved = settings();
        // Each toggle must have been written to gui.properties under its own key as the string
        // "true".
        for (String key : new String[]{"ROW_SELECTION", "COLUMN_SELECTION", "ENABLE_ROW_FOCUS", "SHOW_CELL_BORDERS", "REVIEW_MODE"}) {
            assertEquals("true", saved.getProperty(key), key);
        }

        // Another user saves Bob as Rob once this window's own save after opening is done (a save
        // takes the file as it then is for seen); the shared-file refresh merges it and review mode
        // tells who changed it.
        Timer widthSave = TestSupport.field(w, "columnWidthAutosaveTimer");
        // Both must hold at once: the column-width autosave timer has stopped and the window
        // reports no unsaved database changes.
        until(() -> !widthSave.isRunning() && !(Boolean) TestSupport.call(w, "hasDatabaseChanges"), "the window's own save");
        // Model row 1 is Bob in the freshly opened file (Ann, Bob, Nia).
        String rowId = table.getExistingRowId(1);
        // Writes straight to the file's database as the other user would, bumping row_version and
        // logging the old and new name so review mode has a change to show.
        try (Connection c = eTraxionHelperFunctions.getConnection(file.getPath());
             PreparedStatement st = c.prepareStatement("UPDATE report_data SET name = 'Rob', row_version = row_version + 1 WHERE row_uuid = ?")) {
            st.setString(1, rowId);
            st.executeUpdate();
            eTraxionHelperFunctions.logDirectCellChange(c, table.getLogicalTableId(), rowId, "name", "Bob", "Rob");
        }
        TestSupport.onEdt(() -> {
            table.clearSelection();
            return null;
        });
        // What comes within two seconds of the window's own save is taken for its own.
        until(() -> {
            // The refresh is called on every pass rather than once, because a change that lands
            // within two seconds of the window's own save is ignored and only a later pass picks
            // it up.
            TestSupport.call(w, "refreshExternalChanges");
            return "Rob".equals(names().get(1));
        }, "the other user's change");
        String tip = tip(1);
        // The "other user" runs as this same operating-system user, so the tooltip must name
        // user.name and show the old and new value.
        assertTrue(tip.contains("Changed by " + System.getProperty("user.name")) && tip.contains("Bob → Rob"), tip);
        // Still on Rob's name once Class, moved first, is deleted and the rows are sorted by Name.
        TestSupport.onEdt(() -> {
            // Moves view column 4 (Class) to the front, so select(0, 0) below picks Class and the
            // delete removes it.
            table.moveColumn(4, 0);
            return null;
        });
        select(0, 0);
        TestSupport.answer(TestSupport.press("Yes"));
        click("Delete Selected Column(s)");
        TestSupport.onEdt(() -> {
            // The first toggle sorts Name ascending; Rob's row is then expected at view row 2, and
            // its tooltip must be unchanged, showing the review info follows the row id rather
            // than the view position.
            table.getRowSorter().toggleSortOrder(0);
            return null;
        });
        assertEquals(tip, tip(2));

        // The first loop left every item on, so one click each turns them all off again, including
        // review mode.
        for (String item : items) {
            click(item);
        }
        assertEquals("false", settings().getProperty("REVIEW_MODE"));
        assertFalse(table.isReviewMode());
    }

    private static String tip(int row) {
        return TestSupport.onEdt(() -> {
            // Builds a synthetic mouse-move two pixels inside the cell's top-left corner;
            // getToolTipText answers for whichever cell contains that point.
            Rectangle cell = table.getCellRect(row, 0, true);
            return table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false));
        });
    }

    /** Like TestSupport.waitFor, for conditions that call into the window themselves. */
    private static void until(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 100 ms and fails the test by assertion once 15 seconds have passed without
        // the condition holding.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    // Job 27
    @Test
    void rawDataViewShowsStoredLinkIdsInsteadOfLabels(@TempDir Path dir) {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        // Looks the column up by its identifier, giving its current view index.
        int link = table.getColumnModel().getColumnIndex("Class");
        assertEquals("Maths", shown(0, link));
        click("View Raw Data");
        // In raw view the rendered text equals the stored value from getValueAt rather than the
        // label; a second click restores the label.
        assertEquals(table.getValueAt(0, link), shown(0, link));
        click("View Raw Data");
        assertEquals("Maths", shown(0, link));
    }

    // Job 28
    @Test
    void quickActionButtonRemovesTheSelectedEntry(@TempDir Path dir) throws Exception {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        click("Show Table Quick Actions");
        assertEquals("true", settings().getProperty("SHOW_TABLE_QUICK_ACTIONS"));
        // Selecting Bob's cell is what makes the quick-actions popup appear.
        select(1, 0);
        JPopupMenu popup = TestSupport.field(w, "tableQuickActionsPopup");
        TestSupport.waitFor(popup::isVisible, "the quick actions");
        TestSupport.onEdt(() -> {
            // The test relies on the popup's first button removing the selected row; Bob goes and
            // Ann and Nia remain at the top.
            TestSupport.findAll(popup, AbstractButton.class).get(0).doClick();
            return null;
        });
        assertEquals(List.of("Ann", "Nia"), names().subList(0, 2));
        assertFalse(popup.isVisible());
        click("Show Table Quick Actions");
        assertEquals("false", settings().getProperty("SHOW_TABLE_QUICK_ACTIONS"));
    }

    // Job 29
    @Test
    void mapPreviewListsTheSelectedCellsOptionsAsRendered(@TempDir Path dir) {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        // Turned off again in the finally block so the shared window never keeps previews on after
        // a failed assertion.
        click("Show Map Previews");
        try {
            // Column 3 in Bob's row holds the options whose rendered texts the floating preview
            // must list.
            select(1, 3);
            MapViewSelector preview = TestSupport.field(w, "floatingOptionsWindow");
            assertTrue(preview.isVisible());
            String text = TestSupport.texts(preview);
            assertTrue(text.contains("Bob did well") && text.contains("Bob tried"), text);
            // Moving the selection to the Name column must hide the preview.
            select(1, 0);
            assertFalse(preview.isVisible());
        } finally {
            click("Show Map Previews");
        }
    }

    // Job 30
    @Test
    void darkModeRecoloursTheTableAndIsKept() throws Exception {
        click("Dark Mode");
        assertTrue(BalfLafManager.getInstance().isDarkModeEnabled());
        // The table background must change to the dark colour and back to white on the second
        // click, with DARK_MODE stored each time.
        assertEquals(Color.decode("#282D37"), table.getBackground());
        assertEquals("true", settings().getProperty("DARK_MODE"));
        click("Dark Mode");
        assertEquals(Color.WHITE, table.getBackground());
        assertEquals("false", settings().getProperty("DARK_MODE"));
    }

    // Job 31
    @Test
    void useSystemUiIsKeptForTheNextStart() throws Exception {
        // Presses OK on the information dialog the click raises, whose text lastDialog then
        // returns.
        TestSupport.answer(TestSupport.press("OK"));
        click("Use System UI");
        assertTrue(TestSupport.lastDialog().contains("This will happen on the next start."));
        assertEquals("true", settings().getProperty("USE_SYSTEM_UI"));
        TestSupport.answer(TestSupport.press("OK"));
        click("Use System UI");
        assertEquals("false", settings().getProperty("USE_SYSTEM_UI"));
    }

    // Job 32
    @Test
    void themeIsChosenKeptAndRemoved(@TempDir Path dir) throws Exception {
        // Where a chosen theme is kept; its presence tells whether the theme persists to the next
        // start.
        File saved = new File(eTraxion.INSTALL_PATH + "theme.blt");
        File notATheme = dir.resolve("bad.blt").toFile();
        // A colour value that cannot be parsed must give "Failed to load." and leave no theme set.
        Files.writeString(notATheme.toPath(), "accent=not a colour\n");
        TestSupport.answer(TestSupport.chooseFile(notATheme));
        TestSupport.answer(TestSupport.press("OK"));
        click("Choose a Theme");
        assertTrue(TestSupport.lastDialog().contains("Failed to load."));
        assertNull(BalfLafManager.getInstance().getTheme());

        File red = dir.resolve("red.blt").toFile();
        Files.writeString(red.toPath(), "accent=#ff0000\n");
        TestSupport.answer(TestSupport.chooseFile(red));
        TestSupport.answer(TestSupport.press("OK"));
        click("Choose a Theme");
        assertTrue(TestSupport.lastDialog().contains("Theme loaded."));
        // The loaded theme's accent colour is read back; BLACK is only the fallback if the key
        // were missing.
        assertEquals(Color.RED, UITheme.colour("accent", Color.BLACK));
        assertTrue(saved.exists());

        // Removing the theme clears it and deletes the saved copy, while the Choose a Theme item
        // stays in the menu.
        click("Remove current Theme");
        assertNull(BalfLafManager.getInstance().getTheme());
        assertFalse(saved.exists());
        assertNotNull(TestSupport.menuItem(w, "Choose a Theme"));
    }

    // Job 33
    @Test
    void macMenuBarSettingLeavesTheMenuInTheWindowWhereNotMacOS() throws Exception {
        Properties properties = settings();
        properties.setProperty("USE_MAC_MENUBAR", "true");
        // Stored before the second window opens so that window reads the setting as it starts.
        store(properties);
        ReportBuilderMain second = TestSupport.openWindow();
        try {
            assertTrue(second.useMacMenuBar);
            // menuItem throws AssertionError when no item has that text, so this asserts the item
            // is absent.
            assertThrows(AssertionError.class, () -> TestSupport.menuItem(second, "Use Mac Menubar"));
            // Off macOS the window has no JMenuBar and its own menu stays showing inside the
            // window.
            assertNull(second.getJMenuBar());
            assertTrue(second.getMenu().isShowing());
        } finally {
            TestSupport.close(second);
            // Re-read because the second window may have rewritten the file, then the key is
            // removed so later windows start without it.
            properties = settings();
            properties.remove("USE_MAC_MENUBAR");
            store(properties);
        }
    }

    private static void store(Properties properties) throws Exception {
        try (Writer writer = new FileWriter(eTraxion.INSTALL_PATH + "gui.properties")) {
            // Rewrites the whole file from the given properties, replacing what was there.
            properties.store(writer, null);
        }
    }

    // Job 34
    @Test
    void hiddenColumnsLeaveTheViewAndComeBackInPlace(@TempDir Path dir) {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        // Name, Mark, Double, Grade, Class in view order, used as the reference for every restore.
        List<String> all = headers();
        TestSupport.onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            // Selects Mark and Grade (columns 1 and 3) together so one Hide hides both.
            table.setColumnSelectionInterval(1, 1);
            table.addColumnSelectionInterval(3, 3);
            return null;
        });
        click("Hide Column(s)");
        assertEquals(List.of("Name", "Double", "Class"), headers());
        JMenuItem showAll = TestSupport.menuItem(w, "Show All Hidden Column(s)");
        assertTrue(showAll.isEnabled());
        TestSupport.click(showAll);
        assertEquals(all, headers());
        // The stored column data must come back in the same order as the restored headers.
        assertEquals(all.toString(), table.getColumnData().toString());
        // In two steps, the second by the right-click item; Double still counts the hidden Mark.
        List<String> bob = List.of(shown(1, 0), shown(1, 1), shown(1, 2), shown(1, 3), shown(1, 4));
        select(0, 1);
        click("Hide Column(s)");
        // After Mark is hidden the view is Name, Double, Grade, Class, so view column 2 is Grade.
        select(0, 2);
        TestSupport.click(TestSupport.field(w, "hideColumnContextItem"));
        assertEquals(List.of("Name", "Double", "Class"), headers());
        TestSupport.onEdt(() -> {
            table.setValueAt("Anna", 0, 0);
            return null;
        });
        // Editing a visible cell in row 0 must leave Double at 14 though Mark, which it depends
        // on, is hidden.
        assertEquals("14", String.valueOf(table.getValueAt(0, 1)));
        TestSupport.click(showAll);
        assertEquals(all, headers());
        assertEquals(all.toString(), table.getColumnData().toString());
        // Every rendered cell of Bob's row must match what it showed before hiding.
        assertEquals(bob, List.of(shown(1, 0), shown(1, 1), shown(1, 2), shown(1, 3), shown(1, 4)));

        // A column added, then deleted, while Mark is hidden: Mark stays hidden with its data.
        select(0, 1);
        click("Hide Column(s)");
        // Queues the new-column dialog's answer; the new Notes column lands after Class in the
        // view.
        TestSupport.answer(ColumnTypesTest.newColumn("Notes", 0));
        click("Insert Column");
        assertEquals(List.of("Name", "Double", "Grade", "Class", "Notes"), headers());
        // With Mark hidden, Notes is view column 4; deleting it must not disturb the hidden Mark
        // or its data.
        select(0, 4);
        TestSupport.answer(TestSupport.press("Yes"));
        click("Delete Selected Column(s)");
        TestSupport.click(showAll);
        assertEquals(all, headers());
        assertEquals(bob, List.of(shown(1, 0), shown(1, 1), shown(1, 2), shown(1, 3), shown(1, 4)));
    }

    // Job 35
    @Test
    void filterKeepsOnlyTheChosenValues(@TempDir Path dir) {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        TestSupport.answer(dialog -> {
            // The first list in the filter dialog holds the Name values; the indices of Ann and
            // Nia are collected so both are selected before Apply.
            JList<?> nameValues = TestSupport.findAll(dialog, JList.class).get(0);
            List<Integer> chosen = new ArrayList<>();
            for (int i = 0; i < nameValues.getModel().getSize(); i++) {
                if (List.of("Ann", "Nia").contains(nameValues.getModel().getElementAt(i))) {
                    chosen.add(i);
                }
            }
            nameValues.setSelectedIndices(chosen.stream().mapToInt(Integer::intValue).toArray());
            TestSupport.button(dialog, "Apply Filter").doClick();
        });
        click("Filter");
        assertEquals(List.of("Ann", "Nia"), names().subList(0, 2));
        // Three rows: Ann, Nia and the spare blank row.
        assertEquals(3, names().size());
        assertTrue(TestSupport.texts(w.getFooter()).contains("Filter applied"));
        // Nia is view row 1 but model row 2.
        select(1, 0);
        // The footer must show the id of model row 2 for view row 1, so the footer converts view
        // rows to model rows.
        assertTrue(TestSupport.texts(w.getFooter()).contains("\ud83d\udd11 " + table.getExistingRowId(2)));

        TestSupport.answer(dialog -> TestSupport.button(dialog, "Clear Filter").doClick());
        click("Filter");
        assertEquals(List.of("Ann", "Bob", "Nia"), names().subList(0, 3));
        // A moved link column still offers its titles.
        assertEquals("Maths", TestSupport.onEdt(() -> {
            // Swaps view columns 3 and 4; reading column 4 must still give Class's label, so this
            // call takes the model index.
            table.moveColumn(4, 3);
            return table.getDisplayValueForFiltering(0, 4);
        }));
    }

    // Job 36
    @Test
    void searchBoxFiltersByTextAndByQuery(@TempDir Path dir, @TempDir Path other) {
        EditMenuTest.openFile(w, EditMenuTest.pupils(dir));
        BalfSearchBox box = TestSupport.find(w.getTitleBar(), BalfSearchBox.class);
        // Each pair is a search text and the expected names, always ending with the spare blank
        // row; an unknown column matches nothing, and empty text clears the search.
        String[][] searches = {{"bo", "[Bob, null]"}, {"Mark >= 7", "[Ann, Nia, null]"},
                {"Mark > 5 AND Name starts with n", "[Nia, null]"}, {"Name = Ann OR Name = Bob", "[Ann, Bob, null]"},
                {"Nope = 3", "[null]"}, {"", "[Ann, Bob, Nia, null]"}};
        for (String[] search : searches) {
            TestSupport.onEdt(() -> {
                box.setText(search[0]);
                // A key release is dispatched as typing would, since the search reacts to the
                // keystroke rather than to setText alone.
                box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
                return null;
            });
            assertEquals(search[1], names().toString(), search[0]);
        }

        // With the system UI (job 31) the title bar is not shown, and the box is in the menu bar.
        BalfLafManager.getInstance().setSystemUI(true);
        ReportBuilderMain system = TestSupport.openWindow();
        BalfLafManager.getInstance().setSystemUI(false);
        try {
            EditMenuTest.openFile(system, EditMenuTest.pupils(other));
            BalfSearchBox menuBox = TestSupport.find(system.getMenu(), BalfSearchBox.class);
            DataTable shown = TestSupport.field(system, "table");
            TestSupport.onEdt(() -> {
                menuBox.setText("bo");
                menuBox.dispatchEvent(new KeyEvent(menuBox, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'o'));
                return null;
            });
            // Only Bob matches, so he is row 0 and the count is 2 with the blank row.
            assertEquals("Bob 2", TestSupport.onEdt(() -> shown.getValueAt(0, 0) + " " + shown.getRowCount()));
        } finally {
            TestSupport.close(system);
        }
    }
}
