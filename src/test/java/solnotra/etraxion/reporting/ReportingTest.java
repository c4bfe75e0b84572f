/*
 * Drives the Reporting menu of one window opened before all tests, on project files written
 * straight to the database by Project and on .docx templates made with Apache POI. Each test
 * builds a file, opens it with open, queues TestSupport answers for the dialogs a menu item will
 * show, clicks the item and checks the result. The result may be the last dialog's text, a window
 * field, a value read from the saved file with query, or a written document read back. Answers
 * must be queued before the click that opens their dialog. Several tests dispose of or toggle back
 * what they opened, so the shared window is left as they found it.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 37-43: the Reporting menu, on project files and .docx templates the tests write. */
class ReportingTest {

    /**
     * Shared by every test; open replaces the project shown in it.
     */
    private static ReportBuilderMain window;
    private static DataTable table;

    @BeforeAll
    static void openWindow() {
        window = TestSupport.openWindow();
        // The window's field named table, read once and used by every test.
        table = TestSupport.field(window, "table");
    }

    @AfterAll
    static void closeWindow() {
        TestSupport.close(window);
    }

    // Job 37
    @Test
    void templateEditorInsertsAFieldAndTheTemplateIsSavedInTheFile(@TempDir Path dir) throws Exception {
        // Starts with an empty template and one pupil.
        File db = pupils(dir, "", "Ann");
        // The editor answer types "Dear ", puts the caret after it at offset 5, selects field 1,
        // sends a two-click MOUSE_CLICKED inside that cell to insert it, then saves. Field 1 comes
        // out as the table-qualified Surname placeholder.
        TestSupport.answer(dialog -> {
            JTextArea area = TestSupport.find(dialog, JTextArea.class);
            area.setText("Dear ");
            area.setCaretPosition(5);
            JList<?> fields = TestSupport.find(dialog, JList.class);
            fields.setSelectedIndex(1);
            Rectangle cell = fields.getCellBounds(1, 1);
            fields.dispatchEvent(new MouseEvent(fields, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
            TestSupport.button(dialog, "Save").doClick();
        });
        TestSupport.click(TestSupport.menuItem(window, "Open Report Template Editor"));
        assertTrue(TestSupport.lastDialog().contains("Template saved successfully."));
        // The template is held on the window at once, but it reaches the settings table only when
        // the project is saved.
        assertEquals("Dear ${Pupils::Surname}", window.template);
        TestSupport.click(TestSupport.menuItem(window, "Save"));
        assertEquals("Dear ${Pupils::Surname}", query(db, "SELECT setting_value FROM settings WHERE setting_id = ?", "template"));
    }

    // Job 38, with two blank records in the middle (issue 11, mend 9)
    @Test
    void listOfReportsHasEachRowInItsPlaceWithTheChosenColumns(@TempDir Path dir) throws Exception {
        // Two blank records sit between Ann and Ben; the list must skip them and keep Ann, Ben and
        // Cal in order.
        open(pupils(dir, "Report for ${Forename}", "Ann", "", "", "Ben", "Cal"));
        File out = dir.resolve("list.docx").toFile();
        // Queued in the order the dialogs appear: the file chooser first, then the column choice,
        // where Mark is unticked.
        TestSupport.answer(TestSupport.chooseFile(out));
        TestSupport.answer(dialog -> {
            TestSupport.findAll(dialog, JCheckBox.class).stream().filter(box -> box.getText().equals("Mark")).forEach(box -> box.setSelected(false));
            TestSupport.button(dialog, "OK").doClick();
        });
        TestSupport.click(TestSupport.menuItem(window, "Generate List of Reports"));
        // Searched among every dialog seen rather than only the last one.
        assertTrue(TestSupport.seenDialogs.stream().anyMatch(text -> text.contains("Exported to Word successfully!")));
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out))) {
            XWPFTable words = doc.getTables().get(0);
            List<String> rows = new ArrayList<>();
            // Each row is read as Forename|Surname|report; with Mark unticked, the third cell
            // holds the filled-in template.
            for (int row = 0; row < 3; row++) {
                rows.add(words.getRow(row).getCell(0).getText() + "|" + words.getRow(row).getCell(1).getText() + "|" + words.getRow(row).getCell(2).getText());
            }
            assertEquals(List.of("Ann|Lee|Report for Ann", "Ben|Lee|Report for Ben", "Cal|Lee|Report for Cal"), rows);
        }
        // No column picked: nothing is written.
        File none = dir.resolve("none.docx").toFile();
        TestSupport.answer(TestSupport.chooseFile(none));
        // Cancel on the column dialog leaves no column picked, so no file is written.
        TestSupport.answer(TestSupport.press("Cancel"));
        TestSupport.click(TestSupport.menuItem(window, "Generate List of Reports"));
        assertTrue(TestSupport.lastDialog().contains("No columns were picked."));
        assertFalse(none.exists());
    }

    // Job 39, on a LIST column beside a hidden column (issue 11, mend 8)
    @Test
    void mailMergeWritesOneNamedDocxPerRecord(@TempDir Path dir) throws Exception {
        // Secret is an ordinary TEXT column in the file; it is hidden in the window below, after
        // the file is opened.
        Project project = new Project(dir.resolve("merge.db").toFile());
        String pupils = project.table("Pupils");
        List<String> columns = List.of(project.column(pupils, "Forename", "TEXT", ""),
            project.column(pupils, "Subject", "LIST", "[\"Maths\",\"Art\"]"),
            project.column(pupils, "Secret", "TEXT", ""),
            project.column(pupils, "House", "MAP", "{\"R\":\"Red\",\"B\":\"Blue\"}"));
        // Each row gives values for the four columns in order, including a LIST choice and a MAP
        // key, "R" or "B".
        project.row(pupils, columns, "Ann", "Maths", "s1", "R");
        project.row(pupils, columns, "Ben", "Art", "s2", "B");
        project.close();
        open(project.file);
        TestSupport.onEdt(() -> {
            // Selecting a cell in column 2, Secret, makes it the column that Hide Column(s) hides.
            table.changeSelection(0, 2, false, false);
            return null;
        });
        TestSupport.click(TestSupport.menuItem(window, "Hide Column(s)"));
        // The paragraph is split at '|' into three runs, so ${Forename} is broken across two runs
        // and must still be filled in; the table cell holds a placeholder too.
        File template = docx(dir.resolve("letter.docx").toFile(), "Dear ${Fore|name}, ${Subject} in ${House}.| Yours", "${Forename}");
        File out = dir.resolve("out").toFile();
        out.mkdirs();
        TestSupport.answer(dialog -> {
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            fields.get(0).setText(template.getPath());
            fields.get(1).setText(out.getPath());
            // Entries 0 and 2 are picked for the file names, which come out as "report" followed
            // by Ann and Red; the MAP column gives its value, Red, for key R.
            TestSupport.find(dialog, JList.class).setSelectedIndices(new int[] {0, 2});
            TestSupport.button(dialog, "Generate").doClick();
        });
        TestSupport.click(TestSupport.menuItem(window, "Mail Merge Reports"));
        assertEquals(List.of("reportAnn Red.docx", "reportBen Blue.docx"), Arrays.stream(out.list()).sorted().toList());
        // Expected: the paragraph with every placeholder filled, the filled table cell, and the
        // untouched "End" paragraph; the empty link adds no text.
        assertEquals(List.of("Dear Ann, Maths in Red. Yours", "Ann", "End"), texts(new File(out, "reportAnn Red.docx")));
        // The filled paragraph's last run must still be bold and still carry its picture.
        assertTrue(keepsTemplateRun(new File(out, "reportAnn Red.docx")));
    }

    // Job 40, on a sorted table (issue 11, mend 5)
    @Test
    void previewPopupShowsTheSelectedRowsReport(@TempDir Path dir) throws Exception {
        open(pupils(dir, "Preview of ${Forename}", "Ann", "Ben", "Cal"));
        // The menu item toggles the popups; the finally block clicks it again to switch them off
        // for later tests.
        TestSupport.click(TestSupport.menuItem(window, "Use Report Preview Popups"));
        try {
            TestSupport.onEdt(() -> {
                // Sorting Forename in descending order puts Cal in view row 0, so a preview of Cal
                // shows that the selection was mapped to the right model row.
                table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                table.clearSelection();
                table.changeSelection(0, 0, false, false);
                return null;
            });
            // The popup window and its pane are read from the window's fields of those names.
            JWindow popup = TestSupport.field(window, "hoverReportPreviewWindow");
            JEditorPane pane = TestSupport.field(window, "hoverReportPreviewPane");
            assertTrue(popup.isVisible());
            String shown = TestSupport.onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
            assertTrue(shown.contains("Preview of Cal"), shown);
        } finally {
            TestSupport.click(TestSupport.menuItem(window, "Use Report Preview Popups"));
        }
    }

    // Job 41
    @Test
    void reportViewFollowsTheSelectedRow(@TempDir Path dir) throws Exception {
        open(pupils(dir, "Report for ${Forename}", "Ann", "Ben", "Cal"));
        // View row 1 is Ben here, because this table is not sorted.
        select(1);
        TestSupport.click(TestSupport.menuItem(window, "Open Report View"));
        ReportView view = window.linkedReporter;
        try {
            assertTrue(view.isVisible());
            assertEquals("Report for Ben", TestSupport.find(view, JTextArea.class).getText());
            // Selecting another row must refresh the view that is already open.
            select(2);
            assertEquals("Report for Cal", TestSupport.find(view, JTextArea.class).getText());
            // Two link columns that show each other: the cycle ends in "" (find 13).
            Project project = new Project(dir.resolve("cycle.db").toFile());
            String a = project.table("A"), b = project.table("B");
            List<String> toB = List.of(project.column(a, "Name", "TEXT", ""), project.column(a, "ToB", "LINK", ""));
            // ToA is created already pointing at A and showing ToB; ToB starts with empty data and
            // is configured afterwards.
            String toA = project.column(b, "ToA", "LINK", "{\"sourceTableId\":\"" + a + "\",\"displayColumnIds\":[\"" + toB.get(1) + "\"]}");
            String ann = project.row(a, toB, "Ann", "");
            // Ann's ToB cell is set to the id of a B row whose ToA holds Ann's id, which closes
            // the loop between the two records.
            project.execute("UPDATE report_data SET " + eTraxionHelperFunctions.quoteIdentifier(toB.get(1)) + " = ? WHERE row_uuid = ?", project.row(b, List.of(toA), ann), ann);
            // Only now does ToB's configuration name B as its source and ToA as its shown column.
            project.execute("UPDATE column_info SET column_data = ? WHERE column_id = ?", "{\"sourceTableId\":\"" + b + "\",\"displayColumnIds\":[\"" + toA + "\"]}", toB.get(1));
            project.setting("template", "${Name}: ${B::ToA}");
            project.close();
            // Opened in the same window while the report view stays open; the view must follow the
            // selection in the newly opened file.
            open(project.file);
            select(0);
            assertEquals("Ann: ", TestSupport.find(view, JTextArea.class).getText());
        } finally {
            // The view is disposed and the window's reference is cleared, so a later Open Report
            // View starts a new one.
            TestSupport.onEdt(() -> {
                view.dispose();
                window.linkedReporter = null;
                return null;
            });
        }
    }

    // Job 42, and jobs 40-41 on its comments
    @Test
    void commentBankCommentsAreRegeneratedAndSaved(@TempDir Path dir) throws Exception {
        Project project = new Project(dir.resolve("bank.db").toFile());
        String pupils = project.table("Pupils");
        // The comment bank data maps each band to its choices: band 1 to "Works hard", band 2 to
        // "Tries".
        List<String> columns = List.of(project.column(pupils, "Forename", "TEXT", ""),
            project.column(pupils, "Effort", "COMMENT_BANK", "{\"1\":[\"Works hard\"],\"2\":[\"Tries\"]}"));
        // A comment bank cell is stored as JSON with the band and the comment text. Ann starts
        // with "old" and Ben with his own text, and a blank record sits between them.
        String ann = project.row(pupils, columns, "Ann", "{\"band\":\"1\",\"comment\":\"old\"}");
        project.row(pupils, columns, "", "");
        String ben = project.row(pupils, columns, "Ben", "{\"band\":\"2\",\"comment\":\"Ben's\"}");
        project.setting("template", "${Forename}: ${Effort}");
        // A saved sort, stored under "table.sort." plus the table id as "<column id>,DESCENDING",
        // orders Forename descending when the file is opened: Ben, Ann, then the blank record.
        project.setting("table.sort." + pupils, columns.get(0) + ",DESCENDING");
        project.close();
        open(project.file);
        // Reopened with its saved sort, Ann's view row is the blank record's model row.
        select(0);
        TestSupport.click(TestSupport.menuItem(window, "Open Report View"));
        ReportView view = window.linkedReporter;
        try {
            // The view shows Ben's stored comment as it is, without regenerating it.
            assertEquals("Ben: Ben's", TestSupport.find(view, JTextArea.class).getText());
        } finally {
            TestSupport.onEdt(() -> {
                view.dispose();
                window.linkedReporter = null;
                return null;
            });
        }
        // View row 1 is Ann. Regenerating her row after confirming with OK replaces "old" with
        // band 1's "Works hard" and leaves Ben's comment alone.
        select(1);
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(window, "Regenerate For This Row"));
        assertTrue(TestSupport.lastDialog().contains("1 comment bank comment(s) regenerated."));
        TestSupport.click(TestSupport.menuItem(window, "Save"));
        // The comment bank column's own id names the report_data column in which its values are
        // stored.
        String sql = "SELECT " + eTraxionHelperFunctions.quoteIdentifier(columns.get(1)) + " FROM report_data WHERE row_uuid = ?";
        assertEquals("{\"band\":\"1\",\"comment\":\"Works hard\"}", query(project.file, sql, ann));
        assertEquals("{\"band\":\"2\",\"comment\":\"Ben's\"}", query(project.file, sql, ben));
        TestSupport.onEdt(() -> {
            table.clearSelection();
            return null;
        });
        // With no row selected, the single-row item shows a message instead of regenerating.
        TestSupport.click(TestSupport.menuItem(window, "Regenerate For This Row"));
        assertTrue(TestSupport.lastDialog().contains("You must select a row"));
        TestSupport.answer(TestSupport.press("OK"));
        // Regenerate All counts 2 over the three records, and Ben's comment now becomes band 2's
        // "Tries".
        TestSupport.click(TestSupport.menuItem(window, "Regenerate All"));
        assertTrue(TestSupport.lastDialog().contains("2 comment bank comment(s) regenerated."));
        TestSupport.click(TestSupport.menuItem(window, "Save"));
        assertEquals("{\"band\":\"1\",\"comment\":\"Works hard\"}", query(project.file, sql, ann));
        assertEquals("{\"band\":\"2\",\"comment\":\"Tries\"}", query(project.file, sql, ben));

        // Comments stay with their pupil and column when the column is dragged and a row removed.
        TestSupport.onEdt(() -> {
            // Dragging the comment column to the front changes only the view order, so the saved
            // value must stay with Ann's record.
            table.moveColumn(1, 0);
            return null;
        });
        TestSupport.click(TestSupport.menuItem(window, "Save"));
        assertEquals("{\"band\":\"1\",\"comment\":\"Works hard\"}", query(project.file, sql, ann));
        // Removing the record at view row 1 and saving must leave Ben's comment as it was.
        select(1);
        TestSupport.click(TestSupport.menuItem(window, "Remove Selected Entries"));
        TestSupport.click(TestSupport.menuItem(window, "Save"));
        assertEquals("{\"band\":\"2\",\"comment\":\"Tries\"}", query(project.file, sql, ben));
    }

    // Job 43
    @Test
    void recordViewEditsTheRecordAndItsLinkedRecord(@TempDir Path dir) throws Exception {
        Project project = new Project(dir.resolve("linked.db").toFile());
        // Reports is created before Pupils; its Pupil column is a LOOKUP link to Pupils that shows
        // Forename.
        String reports = project.table("Reports");
        String pupils = project.table("Pupils");
        String forename = project.column(pupils, "Forename", "TEXT", "");
        String ann = project.row(pupils, List.of(forename), "Ann");
        List<String> columns = List.of(project.column(reports, "Pupil", "LINK",
            "{\"mode\":\"LOOKUP\",\"sourceTableId\":\"" + pupils + "\",\"displayColumnIds\":[\"" + forename + "\"]}"),
            project.column(reports, "Effort", "TEXT", ""));
        // Grade is not in the columns list, so both rows leave it empty in the file.
        project.column(reports, "Grade", "LIST", "[\"A\", \"B\"]");
        // Both report rows link to Ann's record through her row id.
        project.row(reports, columns, ann, "Good");
        project.row(reports, columns, ann, "Fair");
        project.setting("template", "${Effort} from ${Pupils::Forename}");
        project.close();
        open(project.file);
        select(0);
        List<String> shown = new ArrayList<>();
        TestSupport.answer(dialog -> {
            // The dialog shows Effort and the linked Forename as text fields, then the filled
            // report in a text area.
            TestSupport.findAll(dialog, JTextField.class).forEach(field -> shown.add(field.getText()));
            shown.add(TestSupport.find(dialog, JTextArea.class).getText());
            // A locked report stays read-only on the next record.
            TestSupport.button(dialog, "Lock Report").doClick();
            // Moving Next while locked must leave the next record's field disabled; the lock is
            // then lifted and Previous returns to the first report.
            TestSupport.button(dialog, "Next").doClick();
            shown.add(String.valueOf(TestSupport.find(dialog, JTextField.class).isEnabled()));
            TestSupport.button(dialog, "Unlock Report").doClick();
            TestSupport.button(dialog, "Previous").doClick();
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            // Field 0 changes this report's Effort, and field 1 changes the linked pupil's
            // Forename.
            fields.get(0).setText("Great");
            fields.get(1).setText("Anna");
            dialog.dispose();
        });
        TestSupport.click(TestSupport.menuItem(window, "Open Record View"));
        // The table is then read on the event thread: Effort in view row 0 is now Great, and Grade
        // in column 2 stays null.
        assertEquals(List.of("Good", "Ann", "Good from Ann", "false"), shown);
        // The empty Grade cell stays empty rather than taking the first choice.
        assertEquals(Arrays.asList("Great", null), TestSupport.onEdt(() -> Arrays.asList(table.getValueAt(0, 1), table.getValueAt(0, 2))));
        // The linked Forename is read from the file without any Save, so the record view wrote it
        // to the pupils record directly.
        assertEquals("Anna", query(project.file, "SELECT " + eTraxionHelperFunctions.quoteIdentifier(forename)
            + " FROM report_data WHERE row_uuid = ?", ann));
    }

    private static void open(File db) {
        // Opens the file on the event thread, then flushes so that everything queued by the open
        // has run before the test goes on.
        TestSupport.onEdt(() -> {
            window.openFile(db.getPath());
            return null;
        });
        TestSupport.flush();
    }

    private static void select(int row) {
        TestSupport.onEdt(() -> {
            // The row is a view index. The flush lets listeners, such as an open report view,
            // update before the caller checks anything.
            table.clearSelection();
            table.changeSelection(row, 0, false, false);
            return null;
        });
        TestSupport.flush();
    }

    /** A Pupils table (Forename, Surname "Lee" unless the forename is blank, Mark), opened in the window. */
    private static File pupils(Path dir, String template, String... forenames) throws Exception {
        // Always pupils.db in the test's folder. A blank forename gives a row of empty strings,
        // and the file is opened in the window before its path is returned.
        Project project = new Project(dir.resolve("pupils.db").toFile());
        String pupils = project.table("Pupils");
        List<String> columns = List.of(project.column(pupils, "Forename", "TEXT", ""), project.column(pupils, "Surname", "TEXT", ""),
            project.column(pupils, "Mark", "TEXT", ""));
        for (String name : forenames) {
            project.row(pupils, columns, name, name.isEmpty() ? "" : "Lee", name.isEmpty() ? "" : "5");
        }
        project.setting("template", template);
        project.close();
        open(project.file);
        return project.file;
    }

    /**
     * A .docx of one paragraph (an empty link, then runs split at '|', the last bold and holding a
     * picture), a one-cell table and a paragraph "End".
     */
    static File docx(File file, String paragraph, String cell) throws Exception {
        // createHyperlinkRun adds a link with no text at the start of the paragraph.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            XWPFParagraph words = doc.createParagraph();
            words.createHyperlinkRun("https://example.com/");
            // "a|b|c" gives the three runs "a", "b" and "c"; a paragraph without '|' gives one
            // run.
            for (String run : paragraph.split("\\|")) {
                words.createRun().setText(run);
            }
            words.getRuns().get(words.getRuns().size() - 1).setBold(true);
            // Only the last run, which ends the template, is made bold and given a small picture,
            // so keepsTemplateRun can tell whether that run's formatting survived.
            words.getRuns().get(words.getRuns().size() - 1).addPicture(new ByteArrayInputStream(new byte[] {1}), Document.PICTURE_TYPE_PNG, "logo.png", 9525, 9525);
            doc.createTable(1, 1).getRow(0).getCell(0).setText(cell);
            doc.createParagraph().createRun().setText("End");
            doc.write(out);
        }
        return file;
    }

    /** Whether the last run of the document's first paragraph, the template's last run, is still bold with its picture. */
    static boolean keepsTemplateRun(File docx) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx))) {
            List<XWPFRun> runs = doc.getParagraphs().get(0).getRuns();
            XWPFRun run = runs.get(runs.size() - 1);
            // get(0) throws if the run has lost its picture, so the test fails there rather than
            // through a false result.
            return run.isBold() && run.getEmbeddedPictures().get(0).getPictureData() != null;
        }
    }

    /** The document's non-empty paragraphs and the text of each table cell, in the body's order. */
    static List<String> texts(File docx) throws Exception {
        List<String> texts = new ArrayList<>();
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx))) {
            for (IBodyElement element : doc.getBodyElements()) {
                // Paragraphs with no text are skipped; tables add each cell's text, row by row.
                if (element instanceof XWPFParagraph paragraph && !paragraph.getText().isEmpty()) {
                    texts.add(paragraph.getText());
                } else if (element instanceof XWPFTable words) {
                    words.getRows().forEach(row -> row.getTableCells().forEach(cell -> texts.add(cell.getText())));
                }
            }
        }
        return texts;
    }

    /**
     * Opens its own connection to the file, binds the single parameter, and returns the first
     * column of the first row, or null when no row matches.
     */
    static String query(File db, String sql, String value) throws Exception {
        try (Connection conn = eTraxionHelperFunctions.getConnection(db.getPath()); PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, value);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Writes a project file as the program stores it: logical tables, columns and rows. */
    static final class Project implements AutoCloseable {
        final File file;
        private final Connection conn;

        /**
         * Creating a Project initialises the database, so tables and columns can be added at once.
         */
        Project(File file) throws Exception {
            this.file = file;
            conn = eTraxionHelperFunctions.getConnection(file.getPath());
            eTraxionHelperFunctions.initialiseDatabase(conn);
        }

        String table(String name) throws Exception {
            return eTraxionHelperFunctions.createLogicalTable(conn, name).id;
        }

        String column(String tableId, String name, String type, String data) throws Exception {
            // The id is "c" followed by a UUID without hyphens. It is both the column_info key and
            // the name of the column added to report_data, so the cells of every table share
            // report_data and are told apart by table_id.
            String id = "c" + UUID.randomUUID().toString().replace("-", "");
            // display_order is the number of columns the table already has, counted before the
            // insert: 0 for its first column, 1 for the next.
            execute("INSERT INTO column_info (column_id, column_name, column_type, column_data, display_order, table_id) "
                + "VALUES (?, ?, ?, ?, (SELECT COUNT(*) FROM column_info WHERE table_id = ?), ?)", id, name, type, data, tableId, tableId);
            try (Statement st = conn.createStatement()) {
                st.execute("ALTER TABLE report_data ADD COLUMN " + eTraxionHelperFunctions.quoteIdentifier(id) + " TEXT");
            }
            return id;
        }

        String row(String tableId, List<String> columns, String... values) throws Exception {
            String id = UUID.randomUUID().toString();
            // Builds an INSERT that names row_uuid, table_id and the given columns, with one
            // placeholder for each, e.g. two columns give "VALUES (?, ?, ?, ?)"; the values must
            // match the columns in count and order.
            StringBuilder sql = new StringBuilder("INSERT INTO report_data (row_uuid, table_id");
            for (String column : columns) {
                sql.append(", ").append(eTraxionHelperFunctions.quoteIdentifier(column));
            }
            // The new row id and the table id go first, then the values, in the same order as the
            // column list.
            Object[] all = new Object[values.length + 2];
            all[0] = id;
            all[1] = tableId;
            System.arraycopy(values, 0, all, 2, values.length);
            execute(sql.append(") VALUES (?, ?").append(", ?".repeat(values.length)).append(")").toString(), all);
            return id;
        }

        void setting(String key, String value) throws Exception {
            eTraxionHelperFunctions.saveSetting(conn, key, value);
        }

        /**
         * Binds each value in order to the 1-based parameters with setObject, then runs the
         * statement as an update.
         */
        private void execute(String sql, Object... values) throws Exception {
            try (PreparedStatement st = conn.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    st.setObject(i + 1, values[i]);
                }
                st.executeUpdate();
            }
        }

        @Override
        public void close() throws Exception {
            conn.close();
        }
    }
}
