/*
 * Drives the script objects Table, Database, Window, Event, XLSX and DOCX through macros run in
 * one shared report window, then checks the result in the table model, the painted cell colours,
 * charts, exported files and the .db. Each test opens its own project in that window. Macros
 * usually write their results into cell (0, 3) with write_cell, so a single assertion can compare
 * them as one joined string. The tests are ordered so that the test which leaves the table sorted
 * and searched runs last.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.*;
import static solnotra.etraxion.reporting.ToolsMenuTest.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.components.BalfSearchBox;

/** Job 66 (the objects scripts get), issue 9 (XLSX and DOCX) and issue 11 (6) (row charts from scripts). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptObjectsTest {
    /**
     * Shared by every test in the class because it is static, so each test names its own files
     * inside it.
     */
    @TempDir
    static Path dir;
    /**
     * One window for the whole class; each test loads a different database into it rather than
     * opening a new window.
     */
    private static ReportBuilderMain w;
    private static DataTable table;

    @BeforeAll
    static void openWindow() {
        w = TestSupport.openWindow();
        // Kept so tests can read cells and renderers directly from the same table the macros act
        // on.
        table = field(w, "table");
    }

    @AfterAll
    static void closeWindow() {
        close(w);
    }

    /**
     * Builds a project with the shared COLUMNS and ROWS under the temp folder and loads it into
     * the window.
     */
    private static File open(String name) throws Exception {
        return ToolsMenuTest.open(w, project(dir.resolve(name).toFile(), COLUMNS, ROWS));
    }

    /**
     * Forward slashes are needed because the path is pasted inside a quoted script string, where a
     * backslash would start an escape sequence.
     */
    private static String path(String name) {
        return dir.resolve(name).toString().replace("\\", "/");
    }

    /** Runs the code as a button macro runs and waits until it has finished. */
    private static void runMacro(String code) {
        // runMacro is called by name, so the call does not block until the script ends; the wait
        // on macroRunning below is what makes a test's checks see the finished macro.
        call(w, "runMacro", code, null);
        AtomicBoolean running = field(w, "macroRunning");
        waitFor(() -> !running.get(), "the macro");
    }

    /**
     * Asks the table for a prepared renderer on the EDT, so the colour includes highlights and
     * formatting rules exactly as they would be painted.
     */
    private static Color background(int row, int column) {
        return onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground());
    }

    // Job 66: Table (last, because it leaves the window sorted and searched)
    @Test
    @Order(Integer.MAX_VALUE)
    void tableCommandsWorkFromAMacro() throws Exception {
        // The selection is cleared so the selection colour cannot hide highlight colours when the
        // backgrounds are read later.
        open("table.db");
        onEdt(() -> {
            table.clearSelection();
            return null;
        });
        // Worked trace of r: row_count 4, column_count 4, read_cell(1, 1) gives 7, Score is column
        // 1, an unknown name gives false, and the search result joins to "2". After remove_row(2)
        // the filter hides row 1, so two rows are visible; remove_filter then shows 3.
        String csv = path("table.csv");
        runMacro("var r = [Table.row_count(), Table.column_count(), Table.read_cell(1, 1), Table.get_column_number_by_name('Score'),"
                + " Table.get_column_number_by_name('Nope'), Table.search_by_column(0, 'a').join('/')];"
                + "Table.empty_cell(1, 1); Table.to_csv('" + csv + "'); Table.remove_row(2);"
                + "Table.filter(function (row) { return row != 1; }); r.push(Table.row_count());"
                + "Table.remove_filter(); r.push(Table.row_count());"
                + "Table.highlight_row(0, '#ff0000'); Table.highlight_column(1, '#ff0000'); Table.unhighlight_column(1);"
                + "Table.highlight_row(1, '#ff0000'); Table.unhighlight_row(1);"
                + "Table.highlight_cell(1, 0); Table.highlight_cell(1, 2); Table.unhighlight_cell(1, 2);"
                + "Table.generate_chart_on_column(0, 'Names');"
                + "Table.write_cell(0, 3, r.join(';'));");
        // The macro writes r into cell (0, 3), so the whole trace is checked with one joined
        // string.
        assertEquals("4;4;7;1;false;2;2;3", cell(table, 0, 3));
        assertNull(onEdt(() -> table.getValueAt(1, 1)));
        assertEquals(List.of("Ann", "Bob", ""), visibleNames(table).stream().map(n -> n.equals("null") ? "" : n).toList());
        // Bob's score of 7 was emptied before to_csv ran, which is why his line reads "Bob,,8,".
        assertEquals("Name,Score,Test,Note\nAnn,5,6,\nBob,,8,\nCal,9,1,\n", Files.readString(Path.of(csv)));
        // Row 0 stays highlighted, and the first row's Note cell therefore shows red.
        assertEquals(Color.RED, background(0, 3));
        // Column 1 and row 1 were highlighted and then unhighlighted, so neither of them may still
        // be red.
        assertTrue(!Color.RED.equals(background(2, 1)) && !Color.RED.equals(background(1, 3)));
        // highlight_cell with no colour argument gives this colour; cell (1, 2) was unhighlighted
        // again, so it must not have it.
        assertEquals(new Color(52, 197, 72), background(1, 0));
        assertTrue(!new Color(52, 197, 72).equals(background(1, 2)));
        // The name chart counts each remaining name once and leaves out the empty name.
        assertEquals(Map.of("Ann", 1, "Bob", 1), chart("Names"));

        // After remove_filter the window's own header sort and search box still work.
        Rectangle name = onEdt(() -> table.getTableHeader().getHeaderRect(0));
        BalfSearchBox box = find(w.getTitleBar(), BalfSearchBox.class);
        // Two clicks on the Name header change the sort twice, which gives the descending order
        // checked below.
        for (int click = 0; click < 2; click++) {
            onEdt(() -> {
                table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0,
                        InputEvent.BUTTON1_DOWN_MASK, name.x + 5, 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
        }
        assertEquals(List.of("Bob", "Ann", "null"), visibleNames(table));
        onEdt(() -> {
            box.setText("an");
            // Setting the text alone is not enough; the search box reacts to the key-release event
            // sent after it.
            box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_N, 'n'));
            return null;
        });
        // The search "an" keeps Ann and the empty-named row and hides Bob.
        assertEquals(List.of("Ann", "null"), visibleNames(table));
        // A filter's answers stay with their rows when an earlier row is removed (an edit first makes the removal filter afresh).
        runMacro("Table.filter(function (row) { return row == 1; }); Table.write_cell(0, 3, 'Kind'); Table.remove_row(0);");
        assertEquals(List.of("Bob", "null"), visibleNames(table));
    }

    // Job 66: Database
    @Test
    void databaseCommandsWorkFromAMacro() throws Exception {
        // The extra table is added straight through SQL before the file is opened, so the window
        // loads two logical tables.
        File db = project(dir.resolve("database.db").toFile(), COLUMNS, ROWS);
        try (Connection c = eTraxionHelperFunctions.getConnection(db.getPath())) {
            addTable(c, "extra", "Extra", 1, new String[]{"Item"}, new String[][]{{"x"}, {"y"}});
        }
        ToolsMenuTest.open(w, db);
        // get_table(7) asks for a table index that does not exist, and the script receives false
        // for it.
        runMacro("Table.write_cell(0, 3, [Database.table_count(), Database.get_table_name(1), Database.current_table().row_count(),"
                + " Database.get_table(1).read_cell(1, 0), Database.get_table_by_id('extra').row_count(), Database.get_table(7)].join(';'))");
        // Expected: two tables, the second named Extra, the current table has 4 rows, Extra's row
        // 1 holds "y", Extra has 2 rows, and the out-of-range lookup gives false.
        assertEquals("2;Extra;4;y;2;false", cell(table, 0, 3));
    }

    // Job 66: Window
    @Test
    void windowCommandsWorkFromAMacro() throws Exception {
        open("window.db");
        String copy = path("copy.db");
        // Answers are set up in the order the macro opens its dialogs: OK for the alert, then one
        // chosen file for each save_dialog.
        answer(press("OK"));
        answer(chooseFile(dir.resolve("export").toFile()));
        answer(chooseFile(dir.resolve("plain").toFile()));
        // save_dialog with the filter "Text:txt" adds the .txt extension to the chosen file, while
        // the call with no filter returns the file as chosen.
        runMacro("Window.set_status_text('Half term'); Window.alert('Reports are ready');"
                + "var a = Window.save_dialog('Export', 'Text:txt'); var b = Window.save_dialog('Plain');"
                + "Table.write_cell(0, 3, a + '|' + b); Window.save('" + copy + "'); Window.open('" + copy + "');");
        assertTrue(texts(w.getFooter()).contains("Half term"));
        assertTrue(seenDialogs.stream().anyMatch(text -> text.contains("Reports are ready")));
        String paths = dir.resolve("export.txt") + "|" + dir.resolve("plain");
        // The note is read back from the saved copy and not from the window, which proves
        // Window.save wrote the edit into that file.
        assertEquals(List.of(paths), query(new File(copy), "SELECT Report_Note FROM report_data WHERE row_uuid = 'Report_0'"));
        // Window.open has switched the window to the copy.
        assertEquals(new File(copy).getPath(), new File(w.getCurrentDatabasePath()).getPath());
    }

    // Job 66: Event
    @Test
    void eventCommandsDescribeTheEditThatTriggeredTheMacro() throws Exception {
        // The extra row defines a macro set off by TABLE_CHANGED on the Report table; it writes
        // every Event value into the Note cell of the row that was edited.
        File db = project(dir.resolve("event.db").toFile(), COLUMNS, ROWS,
                new String[]{"e1", "Log", "Table.write_cell(Event.row(), 3, [Event.table_name(), Event.column_name(), Event.row_uuid(),"
                        + " Event.row(), Event.old_value(), Event.new_value()].join('|'))", REPORT, "TABLE_CHANGED", null});
        ToolsMenuTest.open(w, db);
        onEdt(() -> {
            // Changing Score in row 1 from 7 to 8 sets off the macro.
            table.setValueAt("8", 1, 1);
            return null;
        });
        waitFor(() -> !cell(table, 1, 3).isEmpty(), "the triggered macro");
        // Traced: table Report, column Score, row id Report_1, row 1, old value 7, new value 8.
        assertEquals("Report|Score|Report_1|1|7|8", cell(table, 1, 3));
        AtomicBoolean running = field(w, "macroRunning");
        // The note appears before the macro is marked done, so the test also waits for the flag to
        // stop the next test from starting while it still runs.
        waitFor(() -> !running.get(), "the macro");
    }

    // Issue 9 (job 66: XLSX and DOCX)
    @Test
    void xlsxAndDocxStructuresWriteFilesThatPoiReadsBack() throws Exception {
        open("office.db");
        String xlsx = path("table.xlsx");
        String docx = path("notes.docx");
        // A folder that does not exist, so both save calls there must return false instead of
        // writing.
        String missing = path("no/such/folder/out");
        runMacro("var x = new XLSX(); var d = new DOCX(); d.add_paragraph('Report notes'); d.add_paragraph(Table.read_cell(1, 0));"
                + "var r = [x.save('" + xlsx + "'), d.save('" + docx + "'), x.save('" + missing + ".xlsx'), d.save('" + missing + ".docx')];"
                + "Table.write_cell(0, 3, r.join(';'));");
        // The two saves into the temp folder return true and the two into the missing folder
        // return false.
        assertEquals("true;true;false;false", cell(table, 0, 3));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            XSSFSheet sheet = book.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            // getLastRowNum is zero-based, so 3 means four sheet rows: the header in row 0 and the
            // data rows below it.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("Name Score Test Note", String.join(" ", text.formatCellValue(sheet.getRow(0).getCell(0)),
                    text.formatCellValue(sheet.getRow(0).getCell(1)), text.formatCellValue(sheet.getRow(0).getCell(2)),
                    text.formatCellValue(sheet.getRow(0).getCell(3))));
            assertEquals("Cal", text.formatCellValue(sheet.getRow(3).getCell(0)));
            // Sheet row 2 is the second data row, Bob, whose Test value is 8.
            assertEquals("8", text.formatCellValue(sheet.getRow(2).getCell(2)));
        }
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx))) {
            // The second paragraph came from read_cell(1, 0), which is Bob's name.
            assertEquals(List.of("Report notes", "Bob"), document.getParagraphs().stream().map(XWPFParagraph::getText).toList());
        }
    }

    // Issue 11 (6)
    @Test
    void generateChartOnRowChartsThatRowsNumbers() throws Exception {
        open("rowchart.db");
        // Row 1 is Bob's row.
        runMacro("Table.generate_chart_on_row(1, 'Bob scores')");
        // Only the number cells of the row are charted, keyed by column name and held as doubles;
        // Name and the empty Note are left out.
        assertEquals(Map.of("Score", 7.0, "Test", 8.0), chart("Bob scores"));
    }
}
