/*
 * Exercises the save and load calls of eTraxionHelperFunctions without a window, on DataTables
 * built in memory by the helpers below. Each test fills a table with column and rows, writes it
 * with save, which follows File ▸ Save's steps in one transaction, and reads it back through load
 * or a fresh table on another connection. One test round-trips column types, rules, widths, cells,
 * macros, markings and settings; one merges a save made on a second connection into a table loaded
 * on the first; one checks a synchronised link column. All Swing work runs inside
 * TestSupport.onEdt.
 */
package solnotra.etraxion.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.etraxion.reporting.eTraxionHelperFunctions.LogicalTable;

/** Issue 7: the persistence layer, called as ReportBuilderMain calls it, on DataTables of its own. */
class PersistenceTest {

    /**
     * A new temporary folder for each test, so each database file starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Each column gets a random UUID as its id, its type parsed from the given string, and data
     * holding the type's settings, such as a LIST's JSON choices; columns are added in call order.
     */
    private static DataTable.DataColumn column(DataTable table, String name, String type, String data) {
        DataTable.DataColumn column = new DataTable.DataColumn(UUID.randomUUID().toString());
        column.setName(name);
        column.setTypeFromString(type);
        column.setData(data);
        table.addColumnData(column);
        return column;
    }

    /** Replaces the rows (and the spare row adding columns left) with these. */
    private static void rows(DataTable table, Object[]... rows) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // Clearing the count first leaves exactly the given rows; called with none, the table is
        // left empty.
        model.setRowCount(0);
        for (Object[] row : rows) {
            model.addRow(row);
        }
    }

    private static DataTable table(String tableId) {
        // Each table has its own empty DefaultTableModel and is tied to one logical table by id.
        DataTable table = new DataTable(new DefaultTableModel());
        table.setLogicalTableId(tableId);
        return table;
    }

    /** As File ▸ Save does: cells, then macros and settings, in one transaction. */
    private static void save(Connection conn, DataTable table, boolean newFile) throws Exception {
        // Auto-commit is off so that all the cells land in one commit, then turned back on so
        // later calls on the same connection commit as usual.
        conn.setAutoCommit(false);
        // "Class 7" is the name stored with the table; loadGenericTableData returns it on reload.
        eTraxionHelperFunctions.saveCellsTableWithDynamicColumns("Class 7", table, conn, table.getFullColumnData(), newFile, newFile);
        conn.commit();
        conn.setAutoCommit(true);
        // The table's pending removed columns, updated rows and deleted row ids are cleared only
        // after the commit, so the next save writes only later changes.
        table.purgeRemovedColumns();
        table.clearUpdatedRows();
        table.clearDeletedRowIds();
    }

    private static DataTable load(Connection conn, String tableId) throws Exception {
        DataTable table = table(tableId);
        // A fresh table is filled from the database for its logical id, with null as the second
        // argument.
        eTraxionHelperFunctions.loadGenericTableData(conn, null, (DefaultTableModel) table.getModel(), table);
        return table;
    }

    private static List<String> cells(DataTable table, int column) {
        List<String> cells = new ArrayList<>();
        // Walks the view rows and converts each to its model row, because rowIsBlank takes a model
        // index. Blank records are skipped and the displayed text is kept, so a link cell yields
        // the source's name rather than the stored row id.
        for (int r = 0; r < table.getRowCount(); r++) {
            if (!table.rowIsBlank(table.convertRowIndexToModel(r))) {
                cells.add(table.getDisplayValueAt(r, column));
            }
        }
        return cells;
    }

    @Test
    void projectSavedAndOpenedAgainKeepsEverything() throws Exception {
        String db = dir.resolve("project.db").toString();
        TestSupport.onEdt(() -> {
            String tableId;
            try (Connection conn = eTraxionHelperFunctions.getConnection(db)) {
                eTraxionHelperFunctions.initialiseDatabase(conn);
                LogicalTable notes = eTraxionHelperFunctions.createLogicalTable(conn, "Notes");
                LogicalTable pupils = eTraxionHelperFunctions.createLogicalTable(conn, "Pupils");
                // The tables are created as Notes then Pupils and then reordered, so the reload
                // must list Pupils first.
                eTraxionHelperFunctions.reorderLogicalTables(conn, List.of(pupils.id, notes.id));
                tableId = pupils.id;
                DataTable table = table(tableId);
                DataTable.DataColumn name = column(table, "Name", "TEXT", "");
                name.setValidationRules("{\"required\":\"true\"}");
                name.setFormattingRules("[{\"rule\":\"Name == 'Ann'\",\"theme\":\"good\",\"priority\":\"2\"}]");
                column(table, "Set", "LIST", "[\"A\",\"B\"]");
                column(table, "Grade", "MAP", "{\"1\" : \"Low\",\"2\" : \"High\"}");
                column(table, "Comment", "COMMENT_BANK", "{\"1\" : [],\"2\" : [\"Good work\"],\"3\" : [],\"4\" : []}");
                column(table, "Notes", "TEXTAREA", "");
                column(table, "Mark", "TEXT", "");
                column(table, "Double", "CALCULATED", "Mark * 2");
                // The width is set on the view column; after reload it must come back both as the
                // column's display width and as the view column's preferred width.
                table.getColumnModel().getColumn(0).setWidth(140);
                // One row with a value per column in order; the calculated Double holds 14 for
                // Mark 7, matching "Mark * 2".
                rows(table, new Object[]{"Ann", "B", "2", "2", "line 1\nline 2", "7", "14"});
                // Row 0, column 3 is the comment bank column, and its accepted comment must
                // survive the reload.
                table.setAcceptedCommentBankComment(0, 3, "Good work");
                save(conn, table, true);
                // One button macro on this table and one column-changed macro under ALL_TABLES_ID
                // watching Name; getMacros for the table later returns both.
                eTraxionHelperFunctions.saveMacros(conn, tableId, List.of(new MacroDefinition(null, "Mark done", "Table.write_cell(0, 1, 'A')",
                        tableId, MacroDefinition.Trigger.BUTTON, null, "*", "#112233")));
                eTraxionHelperFunctions.saveMacros(conn, MacroDefinition.ALL_TABLES_ID, List.of(new MacroDefinition(null, "On edit", "1",
                        MacroDefinition.ALL_TABLES_ID, MacroDefinition.Trigger.COLUMN_CHANGED, name.getId(), null, null)));
                RecordMarking star = new RecordMarking(UUID.randomUUID().toString(), "Star", new Color(200, 10, 20), 0);
                eTraxionHelperFunctions.saveRecordMarking(conn, star);
                // Marks record 0 with the saved marking, using the row id the save gave that
                // record.
                eTraxionHelperFunctions.setRecordMarkingAssignment(conn, tableId, table.getRowId(0), star.id, true);
                eTraxionHelperFunctions.saveSetting(conn, "template", "Dear {Name}");
            }

            // A second connection, opened after the first is closed, so everything is read back
            // from the file.
            try (Connection conn = eTraxionHelperFunctions.getConnection(db)) {
                assertEquals("[Pupils, Notes]", eTraxionHelperFunctions.getLogicalTables(conn).toString());
                DataTable table = table(tableId);
                assertEquals("Class 7", eTraxionHelperFunctions.loadGenericTableData(conn, null, (DefaultTableModel) table.getModel(), table));
                List<DataTable.DataColumn> columns = table.getColumnData();
                assertEquals("[Name:TEXT, Set:LIST, Grade:MAP, Comment:COMMENT_BANK, Notes:TEXTAREA, Mark:TEXT, Double:CALCULATED]",
                        columns.stream().map(c -> c.getName() + ":" + c.getTypeAsString()).toList().toString());
                assertEquals("[\"A\",\"B\"]", columns.get(1).getData());
                assertEquals("Mark * 2", columns.get(6).getData());
                assertTrue(columns.get(0).getValidation().required);
                assertEquals("good", columns.get(0).getFormatRules().get(0).theme);
                assertEquals(140, columns.get(0).getDisplayWidth());
                assertEquals(140, table.getColumnModel().getColumn(0).getPreferredWidth());
                List<String> row = new ArrayList<>();
                for (int c = 0; c < 7; c++) {
                    row.add(String.valueOf(table.getValueAt(0, c)));
                }
                assertEquals(List.of("Ann", "B", "2", "2", "line 1\nline 2", "7", "14"), row);
                assertEquals("Good work", table.getAcceptedCommentBankComment(0, 3));

                // Sorted so the check does not depend on the order in which the macros are
                // returned.
                assertEquals("[Mark done:BUTTON, On edit:COLUMN_CHANGED]", eTraxionHelperFunctions.getMacros(conn, tableId).stream()
                        .map(m -> m.name + ":" + m.trigger).sorted().toList().toString());
                RecordMarking star = eTraxionHelperFunctions.getRecordMarkings(conn).get(0);
                assertEquals("Star", star.name);
                assertEquals(new Color(200, 10, 20), star.colour);
                assertEquals(Map.of(table.getRowId(0), Set.of(star.id)), eTraxionHelperFunctions.getRecordMarkingAssignments(conn, tableId));
                assertEquals("Dear {Name}", eTraxionHelperFunctions.getSetting(conn, "template"));
                // An unknown key gives null rather than an empty string.
                assertNull(eTraxionHelperFunctions.getSetting(conn, "no.such.key"));
            }
            return null;
        });
    }

    @Test
    void saveOnASecondConnectionIsMergedIntoTheFirst() throws Exception {
        String db = dir.resolve("shared.db").toString();
        TestSupport.onEdt(() -> {
            // A fixed id used directly, without creating a logical table record.
            String tableId = "00000000-0000-0000-0000-000000000001";
            // Two open connections to one file stand for two running copies of the program.
            try (Connection first = eTraxionHelperFunctions.getConnection(db);
                 Connection second = eTraxionHelperFunctions.getConnection(db)) {
                eTraxionHelperFunctions.initialiseDatabase(first);
                DataTable mine = table(tableId);
                column(mine, "Name", "TEXT", "");
                column(mine, "Mark", "TEXT", "");
                rows(mine, new Object[]{"Ann", "7"}, new Object[]{"Bo", "5"});
                save(first, mine, true);
                // Reloaded so that mine holds the rows with the ids the save stored, which the
                // merge matches against.
                mine = load(first, tableId);

                // The other side changes Ann's Mark from 7 to 8 and adds Cy, then saves as an
                // existing file.
                DataTable theirs = load(second, tableId);
                theirs.setValueAt("8", 0, 1);
                ((DefaultTableModel) theirs.getModel()).addRow(new Object[]{"Cy", "6"});
                save(second, theirs, false);
                // A local edit to another cell of the same row is kept.
                mine.setValueAt("Anne", 0, 0);

                // The merge reports true here. Afterwards Name reads Anne, Bo, Cy and Mark reads
                // 8, 5, 6: the external Mark and the new row arrive, while the local, unsaved name
                // edit on the same row stays.
                assertTrue(eTraxionHelperFunctions.mergeExternalRows(first, mine, null));
                assertEquals(List.of("Anne", "Bo", "Cy"), cells(mine, 0));
                assertEquals(List.of("8", "5", "6"), cells(mine, 1));
            }
            return null;
        });
    }

    @Test
    void synchronisedLinkColumnShowsAndFollowsItsSourceTable() throws Exception {
        String db = dir.resolve("linked.db").toString();
        TestSupport.onEdt(() -> {
            try (Connection conn = eTraxionHelperFunctions.getConnection(db)) {
                eTraxionHelperFunctions.initialiseDatabase(conn);
                LogicalTable pupils = eTraxionHelperFunctions.createLogicalTable(conn, "Pupils");
                LogicalTable reports = eTraxionHelperFunctions.createLogicalTable(conn, "Reports");
                DataTable source = table(pupils.id);
                DataTable.DataColumn name = column(source, "Name", "TEXT", "");
                rows(source, new Object[]{"Ann"}, new Object[]{"Bo"});
                save(conn, source, true);

                // The link config picks synchronised mode, Pupils as the source and Name as the
                // shown column; its JSON becomes the LINK column's data.
                LinkColumnConfig config = new LinkColumnConfig();
                config.mode = LinkColumnConfig.Mode.SYNCHRONISED;
                config.sourceTableId = pupils.id;
                config.displayColumnIds.add(name.getId());
                DataTable linked = table(reports.id);
                column(linked, "Pupil", "LINK", config.toJson());
                column(linked, "Report", "TEXT", "");
                // Saved with no rows at all; the rows seen below come from the load.
                rows(linked);
                save(conn, linked, false);

                // Loading adds a row for every source record, shown by the source's name.
                linked = load(conn, reports.id);
                assertEquals(List.of("Ann", "Bo"), cells(linked, 0));
                // The link cell stores the source row's id while showing its name, and the CSV
                // export writes the shown names with empty Report cells.
                assertEquals(source.getRowId(1), linked.getValueAt(1, 0));
                assertEquals("Pupil,Report\nAnn,\nBo,\n", eTraxionHelperFunctions.toCSV(linked));
                assertEquals(pupils.id, eTraxionHelperFunctions.getLinkedSourceTableId(conn, reports.id));
                // With Reports already linking to Pupils, the check in the order Pupils, Reports
                // finds a cycle and the reverse order does not.
                assertTrue(eTraxionHelperFunctions.wouldCreateLinkCycle(conn, pupils.id, reports.id));
                assertFalse(eTraxionHelperFunctions.wouldCreateLinkCycle(conn, reports.id, pupils.id));
            }
            return null;
        });
    }
}
