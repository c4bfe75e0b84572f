/*
 * Drives one shared report builder window through the empty table's action button and the Insert
 * Column dialog, with every column type. The tests run in a fixed order and share the temporary
 * folder, the window and its table. A dialog is answered by a handler given to answer before the
 * click that opens it. newColumn builds that handler: it fills in the name, picks the type by
 * combo-box index, supplies that type's own data, and itself answers the nested dialogs that its
 * buttons open. Results are checked on screen through the table and in the database file through
 * queries.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfSearchBox;

/** The Insert Column dialog with every column type, and the empty table's buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColumnTypesTest {

    /**
     * JUnit fills this static field once for the class, so both ordered tests write into the same
     * folder.
     */
    @TempDir
    static Path dir;
    /**
     * Opened once before all tests and closed after them, so the state left by one test is still
     * there in the next.
     */
    static ReportBuilderMain w;
    static DataTable table;

    @BeforeAll
    static void open() {
        w = openWindow();
        table = field(w, "table");
    }

    @AfterAll
    static void shut() {
        close(w);
    }

    /** Answers the Insert Column dialog: a name, the type at this index, and the type's own data. */
    static Consumer<Window> newColumn(String name, int type) {
        // The type index follows the order of the types array in insertColumnAddsEveryColumnType:
        // 0 TEXT, 1 LIST, 2 MAP, 3 CALCULATED, 4 COMMENT_BANK, 5 LINK, 6 TEXTAREA. Types 0 and 6
        // need only a name and fall through to default.
        return dialog -> {
            find(dialog, JTextField.class).setText(name);
            ((JComboBox<?>) find(dialog, JComboBox.class)).setSelectedIndex(type);
            switch (type) {
                // The answer is set before Add Item, so the prompt that Add Item opens receives
                // "Red" and OK; the saved data is then ["Red"].
                case 1 -> {
                    answer(type("Red", "OK"));
                    TableMenuTest.shown(dialog, "Add Item").doClick();
                }
                // Only the confirmed B entry should be in the saved data, {"B" : "Good"}.
                case 2 -> {
                    // Issue 11 (7): a cancelled key-value entry adds nothing, a confirmed one is added.
                    answer(mapEntry("A", "Excellent", "Cancel"));
                    TableMenuTest.shown(dialog, "Add Item").doClick();
                    answer(mapEntry("B", "Good", "OK"));
                    TableMenuTest.shown(dialog, "Add Item").doClick();
                }
                // A formula over the fixture's Mark column, checked later as Ann's 140.
                case 3 -> find(dialog, JTextArea.class).setText("Mark * 2");
                case 4 -> {
                    answer(type("Well done", "OK"));
                    button(dialog, "Add Comment").doClick();
                }
                // The LINK editor's own dialog is answered by pressing Link Column; the saved data
                // is expected to point at the Staff table's c_teacher column.
                case 5 -> answer(press("Link Column"));
                default -> {
                }
            }
            // Save comes last for every type, after any nested dialogs have been answered.
            button(dialog, "Save").doClick();
        };
    }

    private static Consumer<Window> mapEntry(String key, String value, String buttonText) {
        return dialog -> {
            // Relies on the key field coming before the value field in the dialog's component
            // order.
            List<JTextComponent> fields = findAll(dialog, JTextComponent.class);
            fields.get(0).setText(key);
            fields.get(1).setText(value);
            button(dialog, buttonText).doClick();
        };
    }

    // Job 60
    @Test
    @Order(1)
    void emptyTableButtonsCreateTheDatabaseThenAddAColumn() throws Exception {
        // The button's label follows the window's state: "Create Database" with no file open, then
        // "Add Column" once the database exists.
        BalfButton action = field(w, "emptyTableAction");
        assertEquals("Create Database", action.getText());
        File file = dir.resolve("school.db").toFile();
        // The file chooser opened by the button is answered with this path.
        answer(chooseFile(file));
        onEdt(() -> {
            action.doClick(0);
            return null;
        });
        // Creating the database registers one table named after the file without its extension:
        // school.db gives school.
        assertEquals(List.of("school"), TableMenuTest.query(file.getPath(), "SELECT table_name FROM etraxion_tables"));
        assertEquals("Add Column", action.getText());

        answer(newColumn("Pupil", 0));
        onEdt(() -> {
            action.doClick(0);
            return null;
        });
        // After its first column is added, the table has no entries but shows one spare row for
        // typing.
        assertEquals("noEntries", field(w, "visibleTableState"));
        assertEquals(1, onEdt(table::getRowCount), "one spare row");
        // The new column may reach the file only after the click returns, so the test polls
        // column_info instead of reading it once.
        waitFor(() -> {
            try {
                return TableMenuTest.query(file.getPath(), "SELECT column_name FROM column_info").equals(List.of("Pupil"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "the new column saved");
        // The card's Add Entry button shows the table with the new row being edited.
        onEdt(() -> {
            button(w, "Add Entry").doClick(0);
            return null;
        });
        assertEquals("data", field(w, "visibleTableState"));
        // The row being edited already has a stored row id, so Add Entry creates the row before it
        // starts editing; the view row is converted to a model row before the lookup.
        assertTrue(onEdt(() -> table.isEditing() && table.getExistingRowId(table.convertRowIndexToModel(table.getEditingRow())) != null));
    }

    // Job 50 (and issue 11 (7): MapDataEntry's Cancel)
    @Test
    @Order(2)
    void insertColumnAddsEveryColumnType() throws Exception {
        // The fixture's table already has three columns, so each inserted column is expected at
        // view index 3 plus its type index.
        String db = TableMenuTest.openFixture(w, dir, "j50");
        String[] types = {"TEXT", "LIST", "MAP", "CALCULATED", "COMMENT_BANK", "LINK", "TEXTAREA"};
        for (int type = 0; type < types.length; type++) {
            answer(newColumn("New " + types[type], type));
            click(menuItem(w, "Insert Column"));
            assertEquals("New " + types[type], table.getColumnName(3 + type));
        }
        // Column 6 is the CALCULATED column (3 + 3), and Ann's value starts with 140; startsWith
        // allows for whatever follows in its text form.
        assertTrue(String.valueOf(onEdt(() -> table.getValueAt(0, 6))).startsWith("140"), "Mark * 2 for Ann");
        TableMenuTest.save(w);
        // The LINK column's data names its source table by id, so the Staff id is read from the
        // file to build the expected JSON.
        String staff = TableMenuTest.query(db, "SELECT table_id FROM etraxion_tables WHERE table_name = 'Staff'").get(0);
        // Rows come in display order, as type, a space, then data; TEXT and TEXTAREA store empty
        // data, so their lines end in the space.
        assertEquals(List.of("TEXT ", "LIST [\"Red\"]", "MAP {\"B\" : \"Good\"}", "CALCULATED Mark * 2",
                        "COMMENT_BANK {\"1\" : [\"Well done\"],\"2\" : [],\"3\" : [],\"4\" : []}",
                        "LINK {\"mode\":\"SYNCHRONISED\",\"sourceTableId\":\"" + staff + "\",\"displayColumnIds\":[\"c_teacher\"]}",
                        "TEXTAREA "),
                TableMenuTest.query(db, "SELECT column_type || ' ' || column_data FROM column_info WHERE column_name LIKE 'New %' "
                        + "ORDER BY display_order"));

        // Rows that link to nothing show an empty link cell, on screen and to the search box.
        assertEquals("", onEdt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 8), 0, 8)).getText()));
        // Column 8 is the LINK column (3 + 5); the table's id before the double click is kept to
        // compare with the id afterwards.
        String pupils = table.getLogicalTableId();
        onEdt(() -> {
            Rectangle link = table.getCellRect(0, 8, true);
            // A synthetic click with a click count of 2, three pixels inside the link cell, acts
            // as a double click.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, link.x + 3, link.y + 3, 2,
                    false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(pupils, table.getLogicalTableId(), "double-clicking no link goes nowhere");
        BalfSearchBox box = find(w.getTitleBar(), BalfSearchBox.class);
        // The search runs on a key release, so one is dispatched after the text is set.
        // Afterwards, only rows whose first cell is null, such as the spare row, may remain, so an
        // empty list means no entry matched "Missing".
        assertEquals(List.of(), onEdt(() -> {
            box.setText("Missing");
            box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'g'));
            return IntStream.range(0, table.getRowCount()).mapToObj(r -> table.getValueAt(r, 0)).filter(Objects::nonNull).toList();
        }));
    }
}
