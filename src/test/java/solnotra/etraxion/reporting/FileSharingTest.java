/*
 * Tests the sharing and housekeeping actions of the File menu on databases that demoDb() fills
 * with the program's demo structure: two windows on one file, structure export, generation
 * properties, password-protected files, the properties editor and exit. Most tests use the class's
 * shared window; tests that need a second window or a password open one in a try block and always
 * shut it in finally. Files are opened by calling openFile on the event thread rather than through
 * a chooser, and results are checked on the table model, in the database's settings and in
 * gui.properties.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.FileWatcherThread;
import solnotra.etraxion.eTraxion;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfTabPane;

/** File menu jobs 14-19, on databases made from the program's demo structure. */
class FileSharingTest {

    @TempDir
    static Path dir;
    /**
     * The window shared by all tests, opened in openWindow() and shut in closeWindow().
     */
    static ReportBuilderMain window;

    @BeforeAll
    static void openWindow() {
        window = TestSupport.openWindow();
    }

    @AfterAll
    static void closeWindow() {
        shut(window);
    }

    /** A database with the demo structure: one table "demo" with columns Name, Subject, Mark. */
    static File demoDb(Path folder, String name) throws Exception {
        // Opening the connection on the new path creates the file, and importJson writes the demo
        // structure into it; the connection is closed before any window opens the file.
        File db = folder.resolve(name).toFile();
        try (Connection connection = eTraxionHelperFunctions.getConnection(db.getPath())) {
            StructureConfiguration.importJson(connection, HelperFunctions.getResource("/files/demoConfig.config"));
        }
        return db;
    }

    static void open(ReportBuilderMain w, File file) {
        // Calls openFile directly on the event thread, so no chooser answer is needed.
        TestSupport.onEdt(() -> {
            w.openFile(file.getPath());
            return null;
        });
    }

    static void write(ReportBuilderMain w, Object value) {
        TestSupport.onEdt(() -> {
            // Writes to view row 0, column 0 of the window's table.
            TestSupport.<DataTable>field(w, "table").setValueAt(value, 0, 0);
            return null;
        });
    }

    static Object cell(ReportBuilderMain w) {
        // Reads model cell (0, 0), which stays the Name column even after the view moves its
        // columns.
        return TestSupport.<DataTable>field(w, "table").getModel().getValueAt(0, 0);
    }

    static String setting(File db, String key) throws Exception {
        // Reads the setting over a separate connection of its own.
        try (Connection connection = eTraxionHelperFunctions.getConnection(db.getPath())) {
            return eTraxionHelperFunctions.getSetting(connection, key);
        }
    }

    /** Closes the window and stops its watcher, so nothing touches the temporary folder afterwards. */
    static void shut(ReportBuilderMain w) {
        // The watcher may not exist, so it is only stopped when the field is set.
        FileWatcherThread watcher = TestSupport.field(w, "fileWatcher");
        if (watcher != null) {
            watcher.shutdown();
        }
        TestSupport.close(w);
    }

    // Job 14
    @Test
    void twoWindowsOnOneDatabaseSeeEachOthersSavesAndUserCount() throws Exception {
        File db = demoDb(dir, "shared.db");
        open(window, db);
        ReportBuilderMain other = TestSupport.openWindow();
        try {
            open(other, db);
            JMenuItem status = TestSupport.field(other, "collaborationStatusItem");
            // Both windows have the file open, so each counts two users; the wait covers the time
            // the count takes to appear.
            TestSupport.waitFor(() -> status.isVisible() && status.getText().equals("Collaboration: 2 users active"), "two users");
            // A window ignores file changes for 2 s after its own open/save.
            Thread.sleep(2100);
            write(window, "Ann");
            TestSupport.click(TestSupport.menuItem(window, "Save"));
            // The other window shows the edit only after this window's save reaches the file.
            TestSupport.waitFor(() -> "Ann".equals(cell(other)), "the other window to show the saved edit");

            // A cell selected by a click in the other window neither hides the next saved edit nor is lost.
            DataTable otherTable = TestSupport.field(other, "table");
            TestSupport.onEdt(() -> {
                other.toFront();
                // Selects row 0, column 1 in the other window and gives it focus, so the next
                // reload happens while a cell is selected.
                otherTable.changeSelection(0, 1, false, false);
                otherTable.requestFocus();
                return null;
            });
            TestSupport.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == otherTable, "focus");
            write(window, "Bo");
            // Calls saveFile with the path directly instead of going through the menu.
            TestSupport.call(window, "saveFile", db.getPath());
            TestSupport.waitFor(() -> "Bo".equals(cell(other)), "the other window to show the edit with a cell selected");
            // The selection made before the reload is still row 0, column 1 afterwards.
            assertEquals(List.of(0, 1), TestSupport.onEdt(() -> List.of(otherTable.getSelectedRow(), otherTable.getSelectedColumn())));

            // A column the other window adds reaches this one after it moved Name last: each value stays under its own column.
            DataTable table = TestSupport.field(window, "table");
            TestSupport.onEdt(() -> {
                // Moves view column 0, Name, to the last of the three positions.
                table.moveColumn(0, 2);
                return null;
            });
            TestSupport.call(window, "saveFile", db.getPath());
            TestSupport.waitFor(() -> "Name".equals(otherTable.getColumnName(2)), "the other window to take the moved column");
            // The queued answer fills the Insert Column dialog opened in the other window below.
            TestSupport.answer(ColumnTypesTest.newColumn("Notes", 0));
            // The other window just reloaded this window's save, so it waits past its 2 s quiet
            // period before saving again.
            Thread.sleep(2100);
            TestSupport.click(TestSupport.menuItem(other, "Insert Column"));
            TestSupport.waitFor(() -> table.getColumnCount() == 4, "this window to take the added column");
            // The column is looked up by name, since moving columns and inserting one have changed
            // the positions.
            assertEquals("Bo", TestSupport.onEdt(() -> table.getValueAt(0, table.findColumn("Name"))));
        } finally {
            shut(other);
        }
    }

    // Job 15
    @Test
    void exportsStructureToJsonAndRefusesUnsavedProject() throws Exception {
        // After New there is no file, so the export refuses with an alert.
        TestSupport.click(TestSupport.menuItem(window, "New"));
        JMenuItem export = TestSupport.menuItem(window, "Export database structure to configuration file");
        TestSupport.click(export);
        assertTrue(TestSupport.lastDialog().contains("Save the database before exporting its structure."));

        open(window, demoDb(dir, "structure.db"));
        File json = dir.resolve("structure.json").toFile();
        TestSupport.answer(TestSupport.chooseFile(json));
        TestSupport.click(export);
        assertTrue(TestSupport.lastDialog().contains("Exported to JSON File"));
        String text = Files.readString(json.toPath());
        // Checks the format marker, a column name and a column id in the exported text; the text
        // is the failure message.
        assertTrue(text.contains("eTraxion-structure") && text.contains("Subject") && text.contains("demo_mark"), text);
    }

    // Job 16
    @Test
    void generationPropertiesStoreUnityFolderAndFieldMappings() throws Exception {
        File db = demoDb(dir, "unity.db");
        open(window, db);
        File folder = Files.createDirectory(dir.resolve("unity")).toFile();
        // The submission folder holds a requirements file listing the fields that need a mapping.
        Files.writeString(folder.toPath().resolve("unity-report-requirements.json"),
                "{\"requiredFields\":[\"NAME\",\"SUBJECT\",\"TEACHER_COMMENT\"],\"optionalFields\":[]}");
        // Browse takes the folder answer queued next; the third text field is the placeholder, and
        // a blank first Save must raise the placeholder prompt before the filled-in second Save.
        TestSupport.answer(dialog -> {
            TestSupport.button(dialog, "Browse…").doClick();
            JTextField placeholder = TestSupport.findAll(dialog, JTextField.class).get(2);
            placeholder.setText(" ");
            TestSupport.button(dialog, "Save").doClick();
            placeholder.setText("TEACHER_COMMENT");
            TestSupport.button(dialog, "Save").doClick();
        });
        TestSupport.answer(TestSupport.chooseFile(folder));
        TestSupport.click(TestSupport.menuItem(window, "Generation Properties…"));
        assertTrue(TestSupport.seenDialogs.stream().anyMatch(text -> text.contains("Enter the generated comment placeholder.")));

        // The settings are stored in the database under a key ending in the table's logical id.
        UnityReportService.Settings saved = UnityReportService.Settings.decode(
                setting(db, "unity_report.settings." + TestSupport.<DataTable>field(window, "table").getLogicalTableId()));
        assertEquals(folder.getAbsolutePath(), saved.submissionFolder);
        // NAME and SUBJECT end up mapped to the demo columns with those names.
        assertEquals("demo_name", saved.mappings.get("NAME"));
        assertEquals("demo_subject", saved.mappings.get("SUBJECT"));
    }

    // Job 17
    @Test
    void passwordProtectedSaveOpensOnlyWithThePasswordAndStaysEncrypted() throws Exception {
        File db = demoDb(dir, "secret.db");
        File pdb = dir.resolve("secret.pdb").toFile();
        // A window of its own, shut before reading, so the password never stays on the shared
        // window.
        ReportBuilderMain protector = TestSupport.openWindow();
        String name;
        try {
            open(protector, db);
            // Keeps the first tab's title to compare with the tab shown once the .pdb is opened.
            name = TestSupport.onEdt(() -> TestSupport.<BalfTabPane>field(protector, "tableTabs").getTabAt(0).getText());
            write(protector, "Ann");
            TestSupport.answer(TestSupport.type("s3cret", "OK"));
            TestSupport.click(TestSupport.menuItem(protector, "Password Protect"));
            // After Password Protect, Save writes secret.pdb beside secret.db.
            TestSupport.click(TestSupport.menuItem(protector, "Save"));
        } finally {
            shut(protector);
        }
        // Read as ISO-8859-1 so every byte maps to one character; not starting with the SQLite
        // header shows the file is not stored as plain SQLite.
        assertFalse(Files.readString(pdb.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));

        ReportBuilderMain reader = TestSupport.openWindow();
        try {
            // The password answer is queued before openFile asks for it.
            TestSupport.answer(TestSupport.type("wrong", "OK"));
            open(reader, pdb);
            assertTrue(TestSupport.lastDialog().contains("Error opening file"));
            TestSupport.answer(TestSupport.type("s3cret", "OK"));
            open(reader, pdb);
            assertEquals("Ann", cell(reader));
            // The tabs are the .pdb's own tables, under their own names.
            BalfTabPane tabs = TestSupport.field(reader, "tableTabs");
            // Yields null unless there is exactly one tab, so an extra tab fails the check.
            assertEquals(name, TestSupport.onEdt(() -> tabs.getTabCount() == 1 ? tabs.getTabAt(0).getText() : null));

            // Saving the opened .pdb writes it encrypted again with the same password.
            write(reader, "Bea");
            TestSupport.click(TestSupport.menuItem(reader, "Save"));
            assertFalse(Files.readString(pdb.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
            // Reopening with the same password proves the new save used it.
            TestSupport.answer(TestSupport.type("s3cret", "OK"));
            open(reader, pdb);
            assertEquals("Bea", cell(reader));

            // A .db opened after it opens and saves as a plain .db, not with the .pdb's password.
            File library = demoDb(dir, "library.db");
            open(reader, library);
            write(reader, "Di");
            TestSupport.click(TestSupport.menuItem(reader, "Save"));
            // No library.pdb appears, and the row is read back from library.db with a plain
            // connection.
            assertFalse(dir.resolve("library.pdb").toFile().exists());
            try (Connection connection = eTraxionHelperFunctions.getConnection(library.getPath());
                 ResultSet rows = connection.createStatement().executeQuery("SELECT demo_name FROM report_data")) {
                assertTrue(rows.next());
                assertEquals("Di", rows.getString(1));
            }
        } finally {
            shut(reader);
        }
    }

    /** Edit eTraxion Properties: adds the key with this value and saves. */
    static void addProperty(String key, String value) {
        TestSupport.answer(dialog -> {
            // Add appends a row at the end of the dialog's table, which is why the last row gets
            // the key and value.
            TestSupport.button(dialog, "Add").doClick();
            JTable table = TestSupport.find(dialog, JTable.class);
            table.setValueAt(key, table.getRowCount() - 1, 0);
            table.setValueAt(value, table.getRowCount() - 1, 1);
            TestSupport.button(dialog, "Save").doClick();
        });
        TestSupport.click(TestSupport.menuItem(window, "Edit eTraxion Properties"));
    }

    // Job 18
    @Test
    void editPropertiesWritesGuiProperties() throws Exception {
        // The nanoTime suffix makes the value differ from any left by an earlier run.
        String value = "on-" + System.nanoTime();
        addProperty("TEST_FLAG", value);
        Properties saved = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "gui.properties");
        assertEquals(value, saved.getProperty("TEST_FLAG"));
    }

    // Job 19
    @Test
    @SuppressWarnings("removal")
    void exitOffersSaveStoresWindowBoundsAndEnds() throws Exception {
        // The database gets its own subfolder so moving that folder away cannot affect other
        // files.
        File db = demoDb(Files.createDirectories(dir.resolve("exit")), "exit.db");
        open(window, db);
        // Sizes differ from run to run, so a gui.properties left by an earlier run cannot pass.
        int width = 900 + new Random().nextInt(300);
        int height = 600 + new Random().nextInt(200);
        TestSupport.onEdt(() -> {
            window.setBounds(40, 30, width, height);
            return null;
        });
        // Lets pending events finish before the next edit.
        TestSupport.flush();
        write(window, "Cy");
        // What Edit eTraxion Properties saved is kept when Exit writes the window size.
        String kept = "kept-" + System.nanoTime();
        addProperty("EXIT_KEPT", kept);
        // Exit is trapped so the program's exit call ends the click with an error instead of
        // ending the test run.
        TestSupport.trapExit();
        try {
            // A save that fails, its folder gone, keeps the window open.
            Files.move(dir.resolve("exit"), dir.resolve("gone"));
            write(window, "Bo");
            // "Yes" answers the save prompt, whose save must then fail.
            TestSupport.answer(TestSupport.press("Yes"));
            TestSupport.click(TestSupport.menuItem(window, "Exit"));
            assertTrue(TestSupport.lastDialog().contains("Could not save"));
            // So does closing the window itself, which asks too.
            TestSupport.seenDialogs.clear();
            TestSupport.answer(TestSupport.press("Yes"));
            TestSupport.onEdt(() -> {
                // Sends the window-closing event as the system would, on the event thread.
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                return null;
            });
            assertTrue(TestSupport.lastDialog().contains("Could not save"));
            // The folder is restored, so the next save on exit can succeed.
            Files.move(dir.resolve("gone"), dir.resolve("exit"));
            write(window, "Cy");
            TestSupport.answer(TestSupport.press("Yes"));
            // The trapped exit surfaces as an AssertionError whose cause holds the exit status,
            // which must be 0.
            AssertionError exit = assertThrows(AssertionError.class, () -> TestSupport.click(TestSupport.menuItem(window, "Exit")));
            assertInstanceOf(TestSupport.ExitTrapped.class, exit.getCause());
            assertEquals(0, ((TestSupport.ExitTrapped) exit.getCause()).status);
        } finally {
            TestSupport.clearAnswers();
            // Resets the security manager and drops queued answers even when the test fails, so
            // later tests are not affected.
            System.setSecurityManager(null);
        }
        Properties saved = HelperFunctions.readProperties(eTraxion.INSTALL_PATH + "gui.properties");
        // The bounds are stored as decimal text, so a width of 1000 appears as "1000.0".
        assertEquals(width + ".0", saved.getProperty("WIDTH"));
        assertEquals(height + ".0", saved.getProperty("HEIGHT"));
        assertEquals(kept, saved.getProperty("EXIT_KEPT"));
        // The value written before the last exit shows the save on exit reached the file.
        try (Connection connection = eTraxionHelperFunctions.getConnection(db.getPath());
             ResultSet rows = connection.createStatement().executeQuery("SELECT demo_name FROM report_data")) {
            assertTrue(rows.next());
            assertEquals("Cy", rows.getString(1));
        }
    }
}
