/*
 * Tests the Edit menu and typing into cells in one shared report builder window. The data is a
 * two-table file that pupils writes through the program's own full save, and each test opens a
 * fresh copy of it from its own temporary folder. Helpers select cells, type as a user would, and
 * read cells as text on the event thread. Menu clicks and dialog answers go through TestSupport,
 * with each answer given before the click that opens its dialog. The tests follow undo and redo of
 * cell edits, column deletes, pastes, clears and replacements; they compare copied text with the
 * system clipboard and check that the calculated Double column follows Mark.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Edit menu and typing into cells, on a table the program saved and opened through File > Open. */
class EditMenuTest {

    /**
     * One window for all tests, so each test opens its own file first instead of relying on what
     * the previous test left.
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
     * Pupils (Name; Mark, numbers only; Double = Mark * 2; Grade, a map; Class, a link to Classes) and
     * Classes (Title), written by the program's own full save.
     */
    static File pupils(Path dir) {
        // The Pupils table gets a fixed id so that the report_data query in the undo test can pick
        // out its rows; the Classes table's id, "classes", is the sourceTableId its LINK column
        // names.
        File file = dir.resolve("pupils.db").toFile();
        TestSupport.onEdt(() -> {
            DataTable classes = table("classes", new Object[][]{{"Maths"}, {"Art"}}, "title", "Title", "TEXT", "");
            // Each row is Name, Mark, Double (null, worked out from Mark), a Grade map key, and
            // the row id of a Classes row; Nia has no class. Ann's Mark of 7 gives a Double of 14.
            DataTable pupils = table("00000000-0000-0000-0000-000000000001", new Object[][]{
                            {"Ann", "7", null, "A", classes.getRowId(0)}, {"Bob", "4", null, "B", classes.getRowId(1)}, {"Nia", "9", null, "A", null}},
                    "name", "Name", "TEXT", "", "mark", "Mark", "TEXT", "", "double", "Double", "CALCULATED", "Mark * 2",
                    "grade", "Grade", "MAP", "{\"A\": \"${Name} did well\", \"B\": \"${Name} tried\"}",
                    "class", "Class", "LINK", "{\"mode\":\"LOOKUP\",\"sourceTableId\":\"classes\",\"displayColumnIds\":[\"title\"]}");
            // Column 1, Mark, accepts numbers only, which typingEditsMovesValidatesAndRecalculates
            // sets off by typing "x".
            pupils.getColumnData().get(1).setValidationRules("{\"numeric\": true}");
            // Both tables are written through one connection after the schema is set up;
            // try-with-resources closes it before the file is opened through the menu.
            try (Connection c = eTraxionHelperFunctions.getConnection(file.getPath())) {
                eTraxionHelperFunctions.initialiseDatabase(c);
                eTraxionHelperFunctions.saveCellsTableFullRebuild("Pupils", pupils, c, pupils.getFullColumnData());
                eTraxionHelperFunctions.saveCellsTableFullRebuild("Pupils", classes, c, classes.getFullColumnData());
            }
            return null;
        });
        return file;
    }

    /** Columns as id, name, type, data. */
    private static DataTable table(String id, Object[][] rows, String... columns) {
        // The model starts with one null header per column (four strings describe each column);
        // names, types and data come from updateColumns.
        DataTable t = new DataTable(new DefaultTableModel(rows, new Object[columns.length / 4]));
        t.setLogicalTableId(id);
        ArrayList<DataTable.DataColumn> data = new ArrayList<>();
        // The strings come in groups of four: id, name, type, data. Display order is the group
        // index, so the group starting at i = 8 gets order 2.
        for (int i = 0; i < columns.length; i += 4) {
            DataTable.DataColumn column = new DataTable.DataColumn(columns[i]);
            column.setName(columns[i + 1]);
            column.setTypeFromString(columns[i + 2]);
            column.setData(columns[i + 3]);
            column.setDisplayOrder(i / 4);
            data.add(column);
        }
        t.updateColumns(data);
        return t;
    }

    /**
     * Opening can finish after the menu click returns, so the helper waits until currentFile holds
     * the file's absolute path.
     */
    static void openFile(ReportBuilderMain w, File file) {
        TestSupport.answer(TestSupport.chooseFile(file));
        TestSupport.click(TestSupport.menuItem(w, "Open"));
        TestSupport.waitFor(() -> file.getAbsolutePath().equals(w.currentFile), "the file to open");
    }

    /**
     * Looks the column up in the column model by identifier, so the result is a view index that
     * follows any moved column.
     */
    static int col(String name) {
        return table.getColumnModel().getColumnIndex(name);
    }

    /** The cell's text (calculated cells hold script values), or null. */
    static String cell(int row, String name) {
        // An empty cell comes back as null, not as the text "null".
        return TestSupport.onEdt(() -> java.util.Objects.toString(table.getValueAt(row, col(name)), null));
    }

    /**
     * Both ranges are inclusive view indices: rows first, then columns.
     */
    static void select(int row1, int col1, int row2, int col2) {
        TestSupport.onEdt(() -> {
            table.setRowSelectionInterval(row1, row2);
            table.setColumnSelectionInterval(col1, col2);
            return null;
        });
    }

    /**
     * Sends only a KEY_PRESSED event, with no typed or released event.
     */
    static void key(java.awt.Component target, int code, char ch) {
        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
    }

    /**
     * As a user types: the first key starts the edit on the selected cell (what it sets off runs
     * before the next key), Enter commits it.
     */
    private static void type(int row, String column, String text) {
        // The first character goes in as a typed key on the table so that the table starts its own
        // editor; the rest goes into that editor directly in a second event-thread task.
        TestSupport.onEdt(() -> {
            table.changeSelection(row, col(column), false, false);
            table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(0)));
            return null;
        });
        TestSupport.onEdt(() -> {
            // Assumes the column's editor is a text field; Enter commits the edit.
            JTextField editor = (JTextField) table.getEditorComponent();
            editor.replaceSelection(text.substring(1));
            key(editor, KeyEvent.VK_ENTER, '\n');
            return null;
        });
    }

    /**
     * Reads the system clipboard as a string and throws if it holds no text.
     */
    private static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    // Job 20
    @Test
    void undoAndRedoRevertAndReapplyACellEditWithItsCalculatedCell(@TempDir Path dir) {
        // Mark 7 becomes 8, so Double becomes 16; Undo brings back 7 and 14, and Redo brings back
        // 8 and 16.
        openFile(w, pupils(dir));
        type(0, "Mark", "8");
        assertEquals("16", cell(0, "Double"));
        assertEquals("Undo Cell Edit", w.undoMenuItem.getText());
        TestSupport.click(w.undoMenuItem);
        assertEquals("7", cell(0, "Mark"));
        assertEquals("14", cell(0, "Double"));
        assertEquals("Redo Cell Edit", w.redoMenuItem.getText());
        TestSupport.click(w.redoMenuItem);
        assertEquals("8", cell(0, "Mark"));
        assertEquals("16", cell(0, "Double"));
        // Returns to the original values before the column steps.
        TestSupport.click(w.undoMenuItem);

        // A deleted column comes back in its place with its own values; Redo deletes it again. The
        // calculated Double, moved first, fills only its own cells.
        TestSupport.onEdt(() -> {
            // With Double moved to view position 0, the selection from Mark to Grade covers just
            // those two columns; the callable records each column's name and row-1 value in view
            // order, so Undo must restore both the positions and the values.
            table.moveColumn(col("Double"), 0);
            return null;
        });
        java.util.concurrent.Callable<String> shown = () -> {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < table.getColumnCount(); c++) {
                cells.add(table.getColumnName(c) + "=" + table.getValueAt(1, c));
            }
            return cells.toString();
        };
        String before = TestSupport.onEdt(shown);
        select(0, col("Mark"), 0, col("Grade"));
        // Two Yes answers are given because deleting the columns asks twice.
        TestSupport.answer(TestSupport.press("Yes"));
        TestSupport.answer(TestSupport.press("Yes"));
        TestSupport.click(TestSupport.menuItem(w, "Delete Selected Column(s)"));
        TestSupport.click(w.undoMenuItem);
        assertEquals(before, TestSupport.onEdt(shown));
        TestSupport.click(w.redoMenuItem);
        // After Redo, neither deleted column appears in the view.
        assertFalse(TestSupport.onEdt(shown).contains("Grade=") || TestSupport.onEdt(shown).contains("Mark="));
        TestSupport.click(w.undoMenuItem);
        // After Undo restores the columns, Save writes them, and the saved rows, read back by
        // rowid, still carry each pupil's grade.
        TestSupport.click(TestSupport.menuItem(w, "Save"));
        assertEquals(List.of("A", "B", "A"), TestSupport.onEdt(() -> TableMenuTest.query(w.currentFile,
                "SELECT grade FROM report_data WHERE table_id = '00000000-0000-0000-0000-000000000001' ORDER BY rowid")));
        // A second fresh file must start with empty undo and redo history.
        Path again = dir.resolve("again");
        again.toFile().mkdirs();
        openFile(w, pupils(again));
        assertFalse(w.undoMenuItem.isEnabled(), "a file opened afresh has no edits to undo");
        assertFalse(w.redoMenuItem.isEnabled());
    }

    // Job 21
    @Test
    void cutCopyAndPasteUseTheSystemClipboard(@TempDir Path dir) throws Exception {
        openFile(w, pupils(dir));
        // Rows 0-1 and columns 0-1 are copied as tab-separated lines, each ending in a newline.
        select(0, 0, 1, 1);
        TestSupport.click(TestSupport.menuItem(w, "Copy"));
        assertEquals("Ann\t7\nBob\t4\n", clipboard());
        // Row 3 is the spare row after the three entries; the two pasted lines fill it and add row
        // 4, and Double is worked out from the pasted marks (7 gives 14, 4 gives 8).
        select(3, 0, 3, 0);
        TestSupport.click(TestSupport.menuItem(w, "Paste"));
        assertEquals(List.of("Ann", "7", "14", "Bob", "4", "8"),
                java.util.Arrays.asList(cell(3, "Name"), cell(3, "Mark"), cell(3, "Double"), cell(4, "Name"), cell(4, "Mark"), cell(4, "Double")));
        assertEquals(3, table.getSelectedRow());
        assertEquals("Undo Paste", w.undoMenuItem.getText());
        TestSupport.click(w.undoMenuItem);
        // Undo removes both pasted rows, leaving three entries and the spare row.
        assertEquals(4, table.getRowCount());
        assertEquals(java.util.Arrays.asList(null, null), java.util.Arrays.asList(cell(3, "Name"), cell(3, "Double")), "the spare row is blank again");

        select(2, 0, 2, 1);
        TestSupport.click(TestSupport.menuItem(w, "Cut"));
        // Cut puts Nia and 9 on the clipboard, then clears both cells.
        assertEquals("Nia\t9\n", clipboard());
        assertNull(cell(2, "Name"));
        assertNull(cell(2, "Mark"));

        // Two copied columns pasted into the last column: the extra one is dropped, with a warning.
        select(0, 4, 0, 4);
        // The target is column 4, the last one (Class), and the clipboard still holds the two cut
        // columns, so the second has nowhere to go.
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(w, "Paste"));
        assertTrue(TestSupport.lastDialog().contains("Extra columns will not be pasted."));

        // A new database with one column: two lines pasted onto its spare row, then undone.
        if (TestSupport.onEdt(table::hasChanges)) {
            // Given only when the table has changes, the case in which New asks before discarding
            // them.
            TestSupport.answer(TestSupport.press("No"));
        }
        TestSupport.click(TestSupport.menuItem(w, "New"));
        TestSupport.onEdt(() -> {
            DataTable.DataColumn column = new DataTable.DataColumn("pupil");
            column.setName("Pupil");
            column.setTypeFromString("TEXT");
            column.setData("");
            // Adds one TEXT column directly, then puts three lines on the clipboard in the same
            // event-thread task.
            table.addColumnData(column);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("Zed\nAmy\nBo"), null);
            return null;
        });
        select(0, 0, 0, 0);
        TestSupport.click(TestSupport.menuItem(w, "Paste"));
        // The three lines fill rows 0-2, and a new spare row follows at row 3.
        assertEquals(java.util.Arrays.asList("Zed", "Amy", "Bo", null), List.of(0, 1, 2, 3).stream().map(r -> cell(r, "Pupil")).toList());
        TestSupport.click(w.undoMenuItem);
        // Undo removes every pasted row, leaving only the spare row.
        assertEquals(1, table.getRowCount());

        // Blanks pasted over the entries leave only the spare row; Undo and Redo then write to
        // rows they add back first.
        TestSupport.click(w.redoMenuItem);
        // Redo has already put the three names back, so the blank lines here paste over real
        // entries.
        TestSupport.onEdt(() -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("\n\n\n"), null);
            return null;
        });
        select(0, 0, 0, 0);
        TestSupport.click(TestSupport.menuItem(w, "Paste"));
        // Three blank lines pasted from row 0 empty all three entries, which leaves only the spare
        // row.
        assertEquals(1, table.getRowCount());
        // Undo adds the rows back first and then writes the names into them; Redo empties them
        // again.
        TestSupport.click(w.undoMenuItem);
        assertEquals(List.of("Zed", "Amy", "Bo"), List.of(cell(0, "Pupil"), cell(1, "Pupil"), cell(2, "Pupil")));
        TestSupport.click(w.redoMenuItem);
        assertEquals(1, table.getRowCount());
    }

    // Job 22
    @Test
    void deleteKeyClearsTheSelectedCellsAsOneUndoableEdit(@TempDir Path dir) {
        openFile(w, pupils(dir));
        select(0, 0, 1, 1);
        // The Delete key clears the whole 2x2 block, Name and Mark of Ann and Bob.
        TestSupport.onEdt(() -> {
            key(table, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
            return null;
        });
        assertEquals(List.of(), TestSupport.onEdt(() -> {
            List<Object> left = new ArrayList<>();
            for (int r = 0; r <= 1; r++) {
                for (int c = 0; c <= 1; c++) {
                    if (table.getValueAt(r, c) != null) {
                        left.add(table.getValueAt(r, c));
                    }
                }
            }
            return left;
        }));
        // With Mark cleared, Double's formula Mark * 2 gives "!ERROR".
        assertEquals("!ERROR", cell(0, "Double"), "a cleared Mark is worked out again");
        assertTrue(TestSupport.onEdt(table::hasChanges), "cleared cells are changes to save");
        assertEquals("Undo Clear Cells", w.undoMenuItem.getText());
        TestSupport.click(w.undoMenuItem);
        // One Undo restores all four cells, which shows the clear was recorded as a single edit.
        assertEquals(List.of("Ann", "7", "Bob", "4"), List.of(cell(0, "Name"), cell(0, "Mark"), cell(1, "Name"), cell(1, "Mark")));
    }

    // Job 23
    @Test
    void findAndReplaceChangesMatchingCells(@TempDir Path dir) {
        openFile(w, pupils(dir));
        // Holds the row and the highlighted column of the first match, read inside the dialog
        // handler.
        int[] found = new int[2];
        TestSupport.answer(dialog -> {
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            // "zz" matches nothing, so Find Next shows "No more matches found.", answered by the
            // first OK.
            fields.get(0).setText("zz");
            TestSupport.button(dialog, "Find Next").doClick();
            // Matching ignores case, as "n" finds Ann at (0, 0). Replace changes every match in
            // that cell, Ann to Amm. Replace All then changes only Nia to mia, which gives the
            // reported "1 replacements made."
            fields.get(0).setText("n");
            fields.get(1).setText("m");
            TestSupport.button(dialog, "Find Next").doClick();
            found[0] = table.getSelectedRow();
            found[1] = table.highlightedColumn;
            TestSupport.button(dialog, "Replace").doClick();
            TestSupport.button(dialog, "Replace All").doClick();
            dialog.dispose();
        });
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(w, "Find"));
        assertTrue(TestSupport.seenDialogs.stream().anyMatch(text -> text.contains("No more matches found.")));
        assertTrue(TestSupport.lastDialog().contains("1 replacements made."));
        assertEquals(List.of(0, 0), List.of(found[0], found[1]));
        assertEquals(List.of("Amm", "Bob", "mia"), List.of(cell(0, "Name"), cell(1, "Name"), cell(2, "Name")));
        // A replacement is undone to the value it replaced.
        TestSupport.click(w.undoMenuItem);
        // Undo reverts only the last replacement, so Nia comes back while Amm stays.
        assertEquals("Nia", cell(2, "Name"));
        // With case ignored, an accented letter is replaced in either case.
        TestSupport.onEdt(() -> {
            // The cell is set to a lower-case ë, and the search below looks for the upper-case Ë.
            table.setValueAt("Zo\u00eb", 2, col("Name"));
            return null;
        });
        TestSupport.answer(dialog -> {
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            fields.get(0).setText("\u00cb");
            fields.get(1).setText("e");
            TestSupport.button(dialog, "Replace All").doClick();
            dialog.dispose();
        });
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(w, "Find"));
        assertEquals("Zoe", cell(2, "Name"));

        // A link cell is found by the text it shows; replacing leaves its stored row id ("-" in it) alone.
        TestSupport.answer(dialog -> {
            List<JTextField> fields = TestSupport.findAll(dialog, JTextField.class);
            // "Art" is found in Bob's Class cell (row 1) by its displayed title. The replace steps
            // then look for "-", which appears only in stored row ids, so nothing changes.
            fields.get(0).setText("Art");
            TestSupport.button(dialog, "Find Next").doClick();
            found[0] = table.getSelectedRow();
            found[1] = table.getSelectedColumn();
            fields.get(0).setText("-");
            fields.get(1).setText(" ");
            TestSupport.button(dialog, "Replace").doClick();
            TestSupport.button(dialog, "Replace All").doClick();
            dialog.dispose();
        });
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(w, "Find"));
        assertTrue(TestSupport.lastDialog().contains("0 replacements made."));
        assertEquals(List.of(1, col("Class")), List.of(found[0], found[1]));
        assertEquals(List.of("Maths", "Art"), TestSupport.onEdt(() -> List.of(table.getDisplayValueAt(0, col("Class")), table.getDisplayValueAt(1, col("Class")))));
    }

    // Job 24
    @Test
    void emojiPickerInsertsIntoTheCellBeingEdited(@TempDir Path dir) {
        // The first button in the Emoji dialog adds its emoji to Bob's Name cell, which the Emojis
        // item opened for editing; stopCellEditing commits it.
        openFile(w, pupils(dir));
        select(1, 0, 1, 0);
        TestSupport.click(TestSupport.menuItem(w, "Emojis"));
        TestSupport.onEdt(() -> {
            for (Window owned : w.getOwnedWindows()) {
                if (owned.isShowing() && owned instanceof JDialog dialog && "Emoji".equals(dialog.getTitle())) {
                    TestSupport.findAll(owned, JButton.class).get(0).doClick();
                }
            }
            return table.getCellEditor().stopCellEditing();
        });
        assertEquals("Bob\ud83d\ude00", cell(1, "Name"));

        // Column 3 is Grade, a map column, whose editor is not a text editor, so the Emojis item
        // shows a message instead of a picker.
        select(1, 3, 1, 3);
        TestSupport.answer(TestSupport.press("OK"));
        TestSupport.click(TestSupport.menuItem(w, "Emojis"));
        assertTrue(TestSupport.lastDialog().contains("The selected cell does not use a text editor."));
        TestSupport.onEdt(() -> {
            // The test expects an editor to be open here and cancels it, so no edit carries over
            // to the next test on the shared window.
            table.getCellEditor().cancelCellEditing();
            return null;
        });
    }

    // Job 25
    @Test
    void typingEditsMovesValidatesAndRecalculates(@TempDir Path dir) {
        openFile(w, pupils(dir));
        // Nia's Mark goes from 9 to 12, so her Double becomes 24.
        type(2, "Mark", "12");
        assertEquals("24", cell(2, "Double"));
        // Typing into the spare row, row 3, makes it an entry and adds a new spare row, giving 5
        // rows.
        type(3, "Name", "Dan");
        assertEquals("Dan", cell(3, "Name"));
        assertEquals(5, table.getRowCount());
        // Undo takes the entry away with its spare row; Redo brings both back.
        TestSupport.click(w.undoMenuItem);
        assertEquals(4, table.getRowCount());
        TestSupport.click(w.redoMenuItem);
        assertEquals(List.of("Dan", 5), List.of(cell(3, "Name"), table.getRowCount()));

        TestSupport.answer(TestSupport.press("OK"));
        // "x" fails the numeric rule, and the alert may appear after typing returns, so the test
        // waits for it; Bob's Mark stays 4.
        type(1, "Mark", "x");
        TestSupport.waitFor(() -> TestSupport.lastDialog().contains("The value must be numeric."), "the validation alert");
        assertEquals("4", cell(1, "Mark"));

        // Tab from (0, 0) moves to (0, 1), then Enter moves down to (1, 1).
        assertEquals(List.of(0, 1, 1, 1), TestSupport.onEdt(() -> {
            table.changeSelection(0, 0, false, false);
            key(table, KeyEvent.VK_TAB, '\t');
            List<Integer> at = new ArrayList<>(List.of(table.getSelectedRow(), table.getSelectedColumn()));
            key(table, KeyEvent.VK_ENTER, '\n');
            at.addAll(List.of(table.getSelectedRow(), table.getSelectedColumn()));
            return at;
        }));
    }
}
