/*
 * Drives the File menu of one shared ReportBuilderMain window: each test builds a small project of
 * TEXT columns in its DataTable, then clicks menu items while answers queued through TestSupport
 * fill the dialogs and file choosers those clicks raise. Results are checked both on the live
 * table, read on the event thread by rows(), and in the saved SQLite files, read over a separate
 * JDBC connection by stored(). The window lives for the whole class, so fresh() resets it before
 * each test with File ▸ New. An answer must be queued before the click that opens its dialog.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.answer;
import static solnotra.etraxion.reporting.TestSupport.chooseFile;
import static solnotra.etraxion.reporting.TestSupport.click;
import static solnotra.etraxion.reporting.TestSupport.field;
import static solnotra.etraxion.reporting.TestSupport.menuItem;
import static solnotra.etraxion.reporting.TestSupport.onEdt;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.eTraxion;

class FileMenuTest {

    /**
     * Shared by every test in the class, so each test uses its own file names and no test
     * overwrites another's database, CSV or JSON file.
     */
    @TempDir
    static Path dir;
    /**
     * The single window all tests drive; it is opened in open() and closed in close(), so state
     * such as the recent-files list carries from test to test.
     */
    static ReportBuilderMain w;

    @BeforeAll
    static void open() {
        w = TestSupport.openWindow();
    }

    @AfterAll
    static void close() {
        TestSupport.close(w);
    }

    /** Every test starts from File ▸ New, with unsaved changes discarded. */
    @BeforeEach
    void fresh() {
        // Answers left queued by an earlier test are dropped first, so the only answer pending
        // during newProject is its own.
        TestSupport.clearAnswers();
        newProject();
        // Forgets the dialogs raised by the reset, so lastDialog() in a test only reports what
        // that test caused.
        TestSupport.seenDialogs.clear();
    }

    /** File ▸ New, answering "No" to saving when it asks. */
    private static void newProject() {
        // New asks about saving only when the table has changes, so the "No" answer is queued only
        // in that case.
        if (onEdt(() -> table().hasChanges())) {
            answer(TestSupport.press("No"));
        }
        click(menuItem(w, "New"));
    }

    private static DataTable table() {
        // Reads the window's field named "table" through TestSupport.field.
        return field(w, "table");
    }

    /** Adds TEXT columns the way the Insert Column dialog does and types the rows into the spare row. */
    private static void project(String[] names, String[]... rows) {
        // All table work runs inside onEdt on the Swing event thread; the lambda returns null
        // because onEdt expects a result.
        onEdt(() -> {
            DataTable t = table();
            for (String name : names) {
                // Each column gets a fresh random id, so columns from repeated projects never
                // share one.
                DataTable.DataColumn column = new DataTable.DataColumn(UUID.randomUUID().toString());
                column.setName(name);
                column.setTypeFromString("TEXT");
                column.setData("");
                t.addColumnData(column);
            }
            for (int r = 0; r < rows.length; r++) {
                // A model row is added only when row r does not exist yet: with one spare row and
                // two data rows, row 0 reuses the spare and row 1 is added.
                if (t.getRowCount() <= r) {
                    ((DefaultTableModel) t.getModel()).addRow(new Object[names.length]);
                }
                for (int c = 0; c < names.length; c++) {
                    // Each row array needs at least names.length cells, or rows[r][c] throws
                    // ArrayIndexOutOfBoundsException.
                    t.setValueAt(rows[r][c], r, c);
                }
            }
            return null;
        });
    }

    /** The table's non-blank rows, each as its cells joined by "|". */
    private static List<String> rows() {
        return onEdt(() -> {
            DataTable t = table();
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < t.getColumnCount(); c++) {
                    // Null cells print as empty, so cells "x", null and "7" give "x||7".
                    row.append(c > 0 ? "|" : "").append(t.getValueAt(r, c) == null ? "" : t.getValueAt(r, c));
                }
                // A row whose cells are all empty collapses to "" once the separators are removed
                // and is skipped, so the spare row never appears and an empty table gives an empty
                // list.
                if (!row.toString().replace("|", "").isEmpty()) {
                    rows.add(row.toString());
                }
            }
            return rows;
        });
    }

    /** Cells of the file's stored rows, read with plain JDBC, joined by "|" in column order. */
    private static List<String> stored(Path db) throws Exception {
        List<String> rows = new ArrayList<>();
        // Opens its own connection to the file, independent of the window's.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // Autosave may be writing while the file is read.
            conn.createStatement().execute("PRAGMA busy_timeout = 5000");
            // The ids from column_info are the column names of report_data, and display_order
            // gives the order the cells are joined in.
            ResultSet columns = conn.createStatement().executeQuery("SELECT column_id FROM column_info ORDER BY display_order");
            // For ids a and b the query becomes SELECT '' || '|' || COALESCE("a", '') || '|' ||
            // COALESCE("b", '') ..., where COALESCE keeps one NULL cell from making the whole row
            // NULL.
            StringBuilder select = new StringBuilder("SELECT ''");
            while (columns.next()) {
                select.append(" || '|' || COALESCE(\"").append(columns.getString(1)).append("\", '')");
            }
            try (ResultSet rs = conn.createStatement().executeQuery(select + " FROM report_data ORDER BY rowid")) {
                while (rs.next()) {
                    // Every result starts with one extra "|", dropped here; with no columns the
                    // result is "" and substring(1) throws, so the file must have at least one
                    // column.
                    rows.add(rs.getString(1).substring(1));
                }
            }
        }
        return rows;
    }

    private static void saveAs(Path db) {
        // Cleared first so the wait below cannot be met by the success alert of an earlier save.
        TestSupport.seenDialogs.clear();
        answer(chooseFile(db.toFile()));
        click(menuItem(w, "Save As"));
        // The success alert is awaited before returning, so callers can read the file straight
        // away.
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Successfully saved file."), "save alert");
    }

    // Job 6
    @Test
    void newDiscardsTheProjectAfterAskingToSave() throws Exception {
        // A one-row project gives the table unsaved changes, so New must ask.
        project(new String[]{"Name"}, new String[]{"Ann"});
        // Agreeing to save and then cancelling Save As keeps the project.
        answer(TestSupport.press("Yes"));
        // The second answer goes to the Save As chooser that agreeing to save opens.
        answer(TestSupport.press("Cancel"));
        click(menuItem(w, "New"));
        assertEquals(List.of("Ann"), rows());
        // Cleared so lastDialog() below reports the prompt raised by this New.
        TestSupport.seenDialogs.clear();
        answer(TestSupport.press("No"));
        click(menuItem(w, "New"));
        assertTrue(TestSupport.lastDialog().contains("Do you want to save your changes?"));
        assertEquals(0, onEdt(() -> table().getColumnCount()));
        assertEquals(List.of(), rows());
        assertNull(field(w, "currentFile"));
        // After New the table's logical id is back to this fixed value.
        assertEquals("00000000-0000-0000-0000-000000000001", onEdt(() -> table().getLogicalTableId()));
        assertEquals("Untitled", onEdt(() -> w.getTitleBar().getLabelText()));

        // Nor does the new project keep the old file's settings or password.
        project(new String[]{"Name"}, new String[]{"Cy"});
        // The second project gets its own file so the template and password below belong to a
        // saved database.
        saveAs(dir.resolve("old.db"));
        onEdt(() -> {
            w.setReportTemplate("Old {{Name}}");
            return null;
        });
        // Types the password and presses OK in the Password Protect dialog.
        answer(TestSupport.type("pw", "OK"));
        click(menuItem(w, "Password Protect"));
        newProject();
        // With no file open after New, Generation Properties can only show its save-first alert,
        // which proves the old database was let go.
        click(menuItem(w, "Generation Properties…"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Save the eTraxion database before using Unity Reports."), "no database alert");
        project(new String[]{"Name"}, new String[]{"Di"});
        saveAs(dir.resolve("fresh.db"));
        // No fresh.pdb means the old password was not applied to the new file, and the empty
        // template setting means the old template was not carried over.
        assertFalse(Files.exists(dir.resolve("fresh.pdb")));
        assertEquals(List.of("Di"), stored(dir.resolve("fresh.db")));
        assertEquals(List.of(""), TableMenuTest.query(dir.resolve("fresh.db").toString(), "SELECT setting_value FROM settings WHERE setting_id = 'template'"));
    }

    // Job 11
    @Test
    void saveWritesTheDatabaseAndSaveAsCopiesIt() throws Exception {
        project(new String[]{"Name", "Mark"}, new String[]{"Ann", "7"}, new String[]{"Bo", "9"});
        Path db = dir.resolve("class.db");
        // With no current file, Save opens a chooser just as Save As does.
        answer(chooseFile(db.toFile()));
        click(menuItem(w, "Save"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Successfully saved file."), "save alert");
        assertEquals(List.of("Ann|7", "Bo|9"), stored(db));
        assertEquals(db.toString(), field(w, "currentFile"));
        // etraxion_tables names the table after the file name without its extension, so class.db
        // gives "class".
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = conn.createStatement().executeQuery("SELECT table_name FROM etraxion_tables")) {
            assertTrue(rs.next());
            assertEquals("class", rs.getString(1));
        }

        // A second save writes the edit in place, with no chooser.
        TestSupport.seenDialogs.clear();
        onEdt(() -> {
            // Row 1, column 1 is the second row's Mark cell.
            table().setValueAt("8", 1, 1);
            return null;
        });
        // No chooser answer is queued, because a file is already set.
        click(menuItem(w, "Save"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Successfully saved file."), "second save alert");
        assertEquals(List.of("Ann|7", "Bo|8"), stored(db));

        Path copy = dir.resolve("copy.db");
        saveAs(copy);
        assertEquals(List.of("Ann|7", "Bo|8"), stored(copy));
        assertEquals(copy.toString(), field(w, "currentFile"));
    }

    // Job 7
    @Test
    void openLoadsTheSavedProjectAndRefusesOtherFiles() throws Exception {
        project(new String[]{"Name", "Mark"}, new String[]{"Ann", "7"});
        // The template field is set directly and cleared after New, so the check after Open shows
        // it came back from the file.
        w.template = "Dear {Name}";
        Path db = dir.resolve("open.db");
        saveAs(db);
        newProject();
        w.template = "";

        answer(chooseFile(db.toFile()));
        click(menuItem(w, "Open"));
        assertEquals(List.of("Ann|7"), rows());
        assertEquals("Mark", onEdt(() -> table().getColumnName(1)));
        assertEquals("Dear {Name}", w.template);
        assertEquals(db.toString(), field(w, "currentFile"));

        // A plain text file stands for a file in the wrong format.
        Path text = Files.writeString(dir.resolve("notes.txt"), "x");
        answer(chooseFile(text.toFile()));
        click(menuItem(w, "Open"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("error 0x1"), "wrong format alert");
        // A failed open leaves the previously opened file current.
        assertEquals(db.toString(), field(w, "currentFile"));
    }

    // Job 8
    @Test
    void recentFileReopensTheProject() {
        project(new String[]{"Name"}, new String[]{"Cy"});
        Path db = dir.resolve("recent.db");
        saveAs(db);
        newProject();
        assertEquals(List.of(), rows());

        // A save adds the file's full path as the text of a recent-files menu item.
        click(menuItem(w, db.toString()));
        assertEquals(List.of("Cy"), rows());
        assertEquals(db.toString(), field(w, "currentFile"));
    }

    // Job 9 (and issue 7: CSV import)
    @Test
    void csvImportAppendsRowsByHeaderAndRejectsUnknownHeaders() throws Exception {
        project(new String[]{"Name", "Mark"}, new String[]{"Ann", "7"});
        // The header lists Mark before name, in lower case, and the second row's name is quoted
        // with a comma and doubled quotes, so this checks matching by header name and CSV
        // unquoting.
        Path csv = Files.writeString(dir.resolve("in.csv"), "Mark,name\n9,\"Bo, \"\"B\"\"\"\n5,Cy\n");
        answer(chooseFile(csv.toFile()));
        click(menuItem(w, "Import Data from CSV"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Data imported successfully."), "import alert");
        // Imported rows are appended after the existing row, each value under its matching column.
        assertEquals(List.of("Ann|7", "Bo, \"B\"|9", "Cy|5"), rows());

        Path wrong = Files.writeString(dir.resolve("wrong.csv"), "Colour\nred\n");
        answer(chooseFile(wrong.toFile()));
        click(menuItem(w, "Import Data from CSV"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Could not import data from the CSV file."), "failure alert");
        // An unknown header rejects the whole file: the table keeps its 3 rows.
        assertEquals(3, rows().size());
    }

    // Job 10
    @Test
    void newDatabaseFromAnExistingDatabaseOrAConfigurationFile() throws Exception {
        project(new String[]{"Name", "Mark"}, new String[]{"Ann", "7"});
        Path source = dir.resolve("source.db");
        saveAs(source);

        Path empty = dir.resolve("fromdb.db");
        // The first queued chooser answer picks the source database, the second the new file to
        // create.
        answer(chooseFile(source.toFile()));
        answer(chooseFile(empty.toFile()));
        click(menuItem(w, "Import Structure from Existing Database File"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("structure was imported successfully"), "import alert");
        assertEquals(empty.toString(), field(w, "currentFile"));
        assertEquals(List.of("Name", "Mark"), onEdt(() -> List.of(table().getColumnName(0), table().getColumnName(1))));
        // Only the structure is copied: the new file has the columns but neither the table nor the
        // file holds rows.
        assertEquals(List.of(), rows());
        assertEquals(List.of(), stored(empty));

        // A minimal structure: one table and one LIST column whose data is a JSON-encoded list of
        // two choices.
        Path json = Files.writeString(dir.resolve("structure.json"), "{\"format\":\"eTraxion-structure\",\"version\":6,"
                + "\"tables\":{\"0\":{\"id\":\"t1\",\"name\":\"Pupils\",\"display_order\":\"0\"}},"
                + "\"columns\":{\"0\":{\"id\":\"c1\",\"name\":\"Pupil\",\"type\":\"LIST\",\"data\":\"[\\\"A\\\",\\\"B\\\"]\","
                + "\"display_order\":\"0\",\"display_width\":\"\",\"table_id\":\"t1\"}}}");
        Path fromJson = dir.resolve("fromjson.db");
        answer(chooseFile(json.toFile()));
        answer(chooseFile(fromJson.toFile()));
        click(menuItem(w, "Import Columns from Configuration File"));
        // The new file becoming current marks success, so no alert text is awaited.
        TestSupport.waitFor(() -> field(w, "currentFile").equals(fromJson.toString()), "opened new database");
        assertEquals("Pupil", onEdt(() -> table().getColumnName(0)));
        assertEquals(DataTable.ColumnType.LIST, onEdt(() -> table().getColumnData().get(0).getType()));

        // Truncated JSON that cannot be parsed.
        Path broken = Files.writeString(dir.resolve("broken.json"), "{\"format\":");
        answer(chooseFile(broken.toFile()));
        answer(chooseFile(dir.resolve("never.db").toFile()));
        click(menuItem(w, "Import Columns from Configuration File"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Could not create database from structure"), "failure alert");
        // The failed import leaves the last opened database current.
        assertEquals(fromJson.toString(), field(w, "currentFile"));
    }

    // Job 12
    @Test
    void autoSaveTogglesAndSavesEditsInTheBackground() throws Exception {
        // gui.properties sits directly in the install path.
        File properties = new File(eTraxion.INSTALL_PATH, "gui.properties");
        // Each click flips AUTO_SAVE: if it starts false one click makes it true; if true, the
        // first click makes it false and the second true again, so auto save is on from here
        // either way.
        boolean on = menuItem(w, "Auto Save").isSelected();
        click(menuItem(w, "Auto Save"));
        assertEquals(String.valueOf(!on), load(properties).getProperty("AUTO_SAVE"));
        if (on) {
            click(menuItem(w, "Auto Save"));
        }
        assertEquals("true", load(properties).getProperty("AUTO_SAVE"));

        project(new String[]{"Name"}, new String[]{"Ann"});
        Path db = dir.resolve("auto.db");
        saveAs(db);
        onEdt(() -> {
            table().setValueAt("Anne", 0, 0);
            return null;
        });
        // No Save is clicked, so the edit can only reach the file through auto save.
        awaitStored(db, List.of("Anne"));

        // Rows imported from a CSV are saved as typed ones are.
        Path csv = Files.writeString(dir.resolve("auto.csv"), "Name\nBo\n");
        answer(chooseFile(csv.toFile()));
        click(menuItem(w, "Import Data from CSV"));
        awaitStored(db, List.of("Anne", "Bo"));
    }

    private static void awaitStored(Path db, List<String> rows) throws Exception {
        // Polls every 200 ms for up to 15 s, then compares once more, so a timeout fails with the
        // last stored rows in the message.
        long end = System.currentTimeMillis() + 15000;
        while (!stored(db).equals(rows) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(rows, stored(db));
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    // Job 13 (and issue 7: CSV export)
    @Test
    void exportWritesTheTableAsCsv() throws Exception {
        project(new String[]{"Name", "Mark"}, new String[]{"Bo, \"B\"", "9"}, new String[]{"Cy", "5"});
        Path csv = dir.resolve("out.csv");
        answer(chooseFile(csv.toFile()));
        click(menuItem(w, "Export table to CSV"));
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("Successfully exported data to CSV."), "export alert");
        // The header comes first, the value with a comma and quotes is quoted with its quotes
        // doubled, and every line ends in "\n".
        assertEquals("Name,Mark\n\"Bo, \"\"B\"\"\",9\nCy,5\n", Files.readString(csv));
    }
}
