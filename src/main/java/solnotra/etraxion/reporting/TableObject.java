/*
 * Exposes a DataTable to ZPE scripts as a "Table" structure whose native methods read, write and
 * remove cells and rows, export the table as CSV, open charts, highlight cells, rows and columns,
 * search a column and filter the visible rows. Each command is a nested class with no fields of
 * its own, and all of them are gathered once into the shared Methods.ALL map that
 * getStaticNativeMethods hands to the runtime. Every run call reads its arguments from a
 * name-keyed map, turns numeric ones into ints through their string form, and reaches the wrapped
 * table through getTable, which rejects any other kind of object. Filter is the one command that
 * leaves live objects behind: a row filter on the table's sorter and a model listener, both
 * sharing one map of per-row answers.
 */
package solnotra.etraxion.reporting;

import solnotra.helpers.ColourUtils;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Script-facing wrapper around one DataTable; all behaviour comes from the static native-method
 * map, so instances differ only in the table they hold.
 */
public class TableObject extends ZPEStructure{

    /**
     * The table every command acts on; getTable reads it after checking that the receiver is a
     * TableObject.
     */
    DataTable table;
    /**
     * The structure name and the id are both set to "Table", so scripts see every instance under
     * that one name.
     */
    protected TableObject(ZPERuntimeEnvironment environment, ZPEPropertyWrapper parent, DataTable table) {
        super (environment, parent, "Table");
        this.table = table;
        this.setId("Table"); 
    } 
    
    /**
     * Holder class for the command map. The JVM initialises it the first time Methods.ALL is read,
     * which builds the map lazily and exactly once, and the same map is then shared by every
     * TableObject.
     */
    private static final class Methods {
        /**
         * Each command's getName gives the script-level name, so adding a command means writing
         * its class and also listing it here, or scripts cannot reach it.
         */
        static final Map<String, ZPEVariable> ALL = createNativeMethods(
            new row_count_Command(),
            new column_count_Command(),
            new read_cell_Command(),
            new write_cell_Command(),
            new empty_cell_Command(),
            new remove_row_Command(),
            new to_csv_Command(),
            new get_column_number_by_name_Command(),
            new generate_chart_on_column_Command(),
            new generate_chart_on_row_Command(),
            new highlight_row_Command(),
            new unhighlight_row_Command(),
            new highlight_column_Command(),
            new unhighlight_column_Command(),
            new search_by_column_Command(),
            new filter_Command(),
            new remove_filter_Command(),
            new highlight_cell_Command(),
            new unhighlight_cell_Command()
        );
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        // Returns the shared map rather than a per-instance copy, so every command must find its
        // table through the zpeObject argument and never through a field.
        return Methods.ALL;
    }

    /**
     * Common entry point for every command: it turns a call on the wrong kind of object into a
     * ZPERuntimeException with a readable message instead of a ClassCastException.
     */
    private static DataTable getTable(ZPEObject object) throws ZPERuntimeException {
        if(!(object instanceof TableObject)){
            throw new ZPERuntimeException("A Table method was called without a Table object.");
        }
        return ((TableObject) object).table;
    }

    static class row_count_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] {  };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The count comes straight from the table on each call, so it reflects any rows added
            // or removed since the last call.
            return new ZPENumber(getTable(zpeObject).getRowCount());
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "row_count";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 120 };
        }
    }

    static class column_count_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] {  };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // Like row_count, this reads the table on every call and keeps no cached value.
            return new ZPENumber(getTable(zpeObject).getColumnCount());
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "column_count";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 120 };
        }
        
    }

    static class read_cell_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row", "column" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // Arguments arrive as ZPE values, so each is converted through its string form; a
            // script number 3 becomes the int 3.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // Reads the display value rather than the stored value, so the script sees what the
            // table shows in that cell.
            Object value = getTable(zpeObject).getDisplayValueAt(r, c);
            if(value != null){
                // Text that looks numeric comes back as a number and anything else as a string; a
                // cell showing "42" yields 42, while "42a" stays the string "42a".
                if(HelperFunctions.isNumeric(value.toString())){
                    return new ZPENumber(HelperFunctions.stringToDouble(value.toString()));
                }else{
                    return new ZPEString(value.toString());
                }
            }else{
                // An empty cell holds null and is returned as an empty string, so scripts cannot
                // tell an empty cell from one holding "".
                return new ZPEString("");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "read_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 119 };
        } 
    }

    static class write_cell_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row", "column", "value" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "number", "mixed" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // The ZPE value object itself is stored, with no conversion, so the cell holds
            // whatever ZPEType the script passed.
            Object value = params.get("value");
            getTable(zpeObject).setValueAt(value, r, c);
            // Success is reported once setValueAt returns; any exception it throws propagates to
            // the script instead.
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "write_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }

    static class empty_cell_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row", "column" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // Storing null is what marks a cell as empty; read_cell then returns "" for it and
            // search_by_column skips it.
            getTable(zpeObject).setValueAt(null, r, c);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "empty_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }

    static class remove_row_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The index is handed to the model unchanged, so it counts rows in model order, not in
            // any filtered or sorted view.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            ((DefaultTableModel)getTable(zpeObject).getModel()).removeRow(r);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "remove_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class to_csv_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "filename" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            
            // The whole table is turned into CSV text before the file is opened, so a failed write
            // leaves nothing half-built in memory to clean up.
            String output = eTraxionHelperFunctions.toCSV(getTable(zpeObject));
            try {
                // The filename string is passed through as given; where a relative path lands
                // depends on FileHelperFunctions.
                FileHelperFunctions.writeFile(params.get("filename").toString(), output, false);
            } catch (IOException e) {
                // An I/O failure is reported to the script as false instead of an exception; other
                // exceptions still propagate.
                return new ZPEBoolean(false);
            }
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_csv";
        }
        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class get_column_number_by_name_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "name" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            String name = params.get("name").toString();
            // The counter tracks each column's position in getColumnData, and that position is the
            // number returned.
            int i = 0;
            
            for(DataTable.DataColumn c : getTable(zpeObject).getColumnData()){
                // The match is exact and case-sensitive; with duplicate names the first column
                // wins. For columns "Id", "Name", "Name", asking for "Name" gives 1 and asking for
                // "name" gives false.
                if(c.getName().equals(name)){
                    return new ZPENumber(i);
                }
                i++;
            }
            // No match returns false rather than a number, which is why returnTypes lists two
            // entries.
            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "get_column_number_by_name";
        }

        @Override
        public byte[] returnTypes() {
            // Two return types are declared because the result is either the column index or
            // false.
            return new byte[] { 120, 121 };
        } 
    }


    static class generate_chart_on_column_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "column_number", "title" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The column number is passed to the chart view as given, with no range check here.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            // The chart window is made visible and the command returns true at once, without
            // waiting for the window to close.
            new ColumnChartView(getTable(zpeObject), number, params.get("title").toString()).setVisible(true);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class generate_chart_on_row_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row_number", "title" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            DataTable table = getTable(zpeObject);
            // A TreeMap keyed by column index keeps the names in ascending column order whatever
            // order they were put in, so the chart receives them sorted.
            Map<Integer, String> columns = new TreeMap<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                // Every column is included; the map lists them all and the row number picks which
                // row's values to chart.
                columns.put(column, table.getColumnName(column));
            }
            // The whole table, the row number, the column names and the title all go to
            // RowChartView, which does the charting.
            RowChartView.showChart(table, number, columns, params.get("title").toString());
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class highlight_row_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row_number", "background", "foreground" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "string", "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // Which branch runs below depends on whether the optional colour arguments were
            // supplied at all, not on their values.
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            // With neither colour supplied, the row is drawn with black text on green.
            if (!params.containsKey("foreground") && !params.containsKey("background")) {
                getTable(zpeObject).highlightRow(number, Color.BLACK, Color.GREEN);
            } else if (!params.containsKey("foreground")) {
                // When only a background is supplied, the foreground defaults to black, for
                // example black text on a background parsed from "yellow".
                Color background = ColourUtils.parseColor(params.get("background").toString());
                getTable(zpeObject).highlightRow(number, Color.BLACK, background);
            } else {
                // In this branch both colours are parsed, and highlightRow takes them in the order
                // foreground, background.
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());
                getTable(zpeObject).highlightRow(number, foreground, background);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "highlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class unhighlight_row_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row_number" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            // Removes whatever colours highlight_row set for that row number.
            getTable(zpeObject).unhighlightRow(number);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_row";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class highlight_column_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "column_number", "background", "foreground" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "string", "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The defaults mirror highlight_row: no colours gives black on green, a lone
            // background keeps black text.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            if (!params.containsKey("foreground") && !params.containsKey("background")) {
                getTable(zpeObject).highlightColumn(number, Color.BLACK, Color.GREEN);
            } else if (!params.containsKey("foreground")) {
                Color background = ColourUtils.parseColor(params.get("background").toString());
                getTable(zpeObject).highlightColumn(number, Color.BLACK, background);
            } else {
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = ColourUtils.parseColor(params.get("background").toString());
                // Same argument order as in highlight_row: column number, foreground, background.
                getTable(zpeObject).highlightColumn(number, foreground, background);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "highlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }

    static class unhighlight_column_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "column_number" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            // Removes whatever colours highlight_column set for that column number.
            getTable(zpeObject).unhighlightColumn(number);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class search_by_column_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "column_number", "search_term" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "string" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            ZPEList result = new ZPEList();
            // The term is matched as a plain case-sensitive substring; "an" matches "Banana" but
            // not "AN".
            String searchTerm = params.get("search_term").toString();

            // The row count is read on each pass, and the indices collected are the loop's own, so
            // they follow the same row numbering as getRowCount.
            for (int i = 0; i < getTable(zpeObject).getRowCount(); i++) {
                // Empty cells hold null and never match
                Object value = getTable(zpeObject).getValueAt(i, number);
                if (value != null && value.toString().contains(searchTerm)) {
                    // Indices are appended in ascending order; if nothing matches, the result is
                    // an empty list rather than false.
                    result.add(new ZPENumber(i));
                }
            }
            return result;
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "search_by_column";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 122 };
        } 
    }


    static class filter_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "function" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "function" };
        }

        
        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The script function acts as a predicate called once per model row with that row's
            // index.
            ZPEFunction f = (ZPEFunction)params.get("function");
            String paramName;

            // The first declared parameter receives the row index whatever it is called, so
            // function(r) and function(row) both work.
            if (!f.getParameterNames().isEmpty()) {
                paramName = f.getParameterNames().get(0);
            } else {
                paramName = "row";
                // A function with no parameters is given one named "row" so that setParameter
                // below has a slot to fill; the function object is changed for good.
                f.addParameter("row", (byte) 120);
            }

            TableRowSorter<TableModel> sorter;
            // An existing TableRowSorter is reused so that other users of it stay connected; only
            // when there is none is a new one created and attached.
            if (getTable(zpeObject).getRowSorter() instanceof TableRowSorter) {
                sorter = (TableRowSorter<TableModel>) getTable(zpeObject).getRowSorter();
            } else {
                sorter = new TableRowSorter<TableModel>(getTable(zpeObject).getModel());
                getTable(zpeObject).setRowSorter(sorter);
            }

            // Answers are worked out once, here, and the RowFilter only looks them up; the script
            // function is never called again during sorting or repainting.
            final Map<Integer, Boolean> allowedRows = new HashMap<>();

            // The loop runs over model rows, not view rows, so rows already hidden by an earlier
            // filter are re-evaluated too.
            for (int modelRow = 0; modelRow < getTable(zpeObject).getModel().getRowCount(); modelRow++) {

                try {
                    f.setParameter(paramName, new ZPENumber(modelRow));

                    // Each call sees one row index, so the predicate must read the row's data
                    // itself through the table.
                    ZPEType result = f.run();

                    // Only a boolean true keeps a row; any other result, such as a number or
                    // string, counts as false.
                    boolean allowed = result instanceof ZPEBoolean && ((ZPEBoolean) result).toBoolean();
                    allowedRows.put(modelRow, allowed);
                }// End try
                catch (Exception ex) {
                    // error evaluating row → treat as not allowed
                    allowedRows.put(modelRow, false);
                }// End catch
            }// End for

            // The new filter replaces any filter already on the sorter rather than combining with
            // it.
            sorter.setRowFilter(new RowFilter<Object, Object>() {
                @Override
                public boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry) {
                    // A TableRowSorter entry's identifier is the model row index, which matches
                    // the keys stored in allowedRows.
                    int modelRow = (Integer)entry.getIdentifier();
                    // Rows missing from the map are hidden, so rows inserted after the filter is
                    // applied stay hidden until filter is run again.
                    return allowedRows.getOrDefault(modelRow, false);
                }// End include
            });

            // Removing rows moves the later rows up, so their answers move up with them. Once a
            // later filter or remove_filter replaces this filter, the listener removes itself.
            RowFilter<? super TableModel, ? super Integer> installed = sorter.getRowFilter();
            TableModel model = getTable(zpeObject).getModel();
            model.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent event) {
                    // Comparing by identity means any later setRowFilter call, including setting
                    // null, counts as replacement; the listener then removes itself on the next
                    // model event it receives.
                    if (sorter.getRowFilter() != installed) {
                        model.removeTableModelListener(this);
                    } else if (event.getType() == TableModelEvent.DELETE) {
                        Map<Integer, Boolean> kept = new HashMap<>();
                        // Removed is the size of the deleted block; deleting rows 2 to 3 gives 3 -
                        // 2 + 1 = 2.
                        int removed = event.getLastRow() - event.getFirstRow() + 1;
                        allowedRows.forEach((row, allowed) -> {
                            if (row < event.getFirstRow() || row > event.getLastRow()) {
                                // Rows before the block keep their index and rows after it move up
                                // by the block size; with rows 0 to 5 and rows 2 to 3 deleted,
                                // rows 0 and 1 stay, row 4 becomes 2 and row 5 becomes 3.
                                kept.put(row < event.getFirstRow() ? row : row - removed, allowed);
                            }
                        });
                        // A fresh map is built first and then copied back, because rewriting keys
                        // in place could overwrite an entry that has not been moved yet.
                        allowedRows.clear();
                        allowedRows.putAll(kept);
                    }
                }
            });

            // Sorting applies the new filter at once, so the view changes before this command
            // returns.
            sorter.sort();
            // Revalidate and repaint make the table refresh its layout and drawing for the new set
            // of visible rows.
            getTable(zpeObject).revalidate();
            getTable(zpeObject).repaint();
               
            // The result is true however many rows the predicate kept, including none.
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "filter";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }


    static class remove_filter_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] {   };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] {  };
        }

        
        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            // The filter and any sort order are cleared on the table's own sorter, which stays in
            // place, so the window's filters and sorting keep working through it.
            if (getTable(zpeObject).getRowSorter() instanceof TableRowSorter) {
                TableRowSorter<?> sorter = (TableRowSorter<?>) getTable(zpeObject).getRowSorter();
                // A null row filter shows every row again; it also makes any listener left by
                // filter remove itself on the next model event.
                sorter.setRowFilter(null);
                // Null sort keys drop any column sort, so rows return to model order.
                sorter.setSortKeys(null);
            }
               
            // True is returned even when the table has no TableRowSorter and nothing was changed.
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "remove_filter";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { 121 };
        } 
    }

    static class highlight_cell_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row", "column" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            
            // Both coordinates are converted the same way as in read_cell before the highlight is
            // applied.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // Highlight selected cell
            getTable(zpeObject).highlightCell(r, c);
                
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "highlight_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { };
        } 
    }

    static class unhighlight_cell_Command implements ZPEObjectNativeMethod {
        
        @Override
        public String[] getParameterNames(){
            return new String[] { "row", "column" };
        }
        
        @Override
        public String[] getParameterTypes(){
            return new String[] { "number", "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt{
            
            // The row and column must match the ones given to highlight_cell for that cell's
            // highlight to be removed.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // Remove highlight from selected cell
            getTable(zpeObject).clearHighlightedCell(r, c);
                
            return ZPEBoolean.TRUE();
        }

        @Override
        public int getRequiredPermissionLevel() {
           return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_cell";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] { };
        } 
    }
}
