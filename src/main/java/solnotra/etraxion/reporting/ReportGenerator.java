/*
 * Fills Word and text templates with values from the rows of a JTable, mostly a DataTable.
 * generateIndividualReports reopens a .docx template for each non-blank row and fills placeholders
 * in body paragraphs, headers, footers and table cells through replaceInRuns. It then writes one
 * file per row, named from chosen columns. exportTableToWord instead builds a single new document
 * with a table of cell values and a rendered report per row. produceIndividualReport is the shared
 * rendering entry: DataTable rows go to TemplateResolver, other tables to parseTemplate's name
 * substitution, which uses parseColumnData to turn JSON column data into lookup maps.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

class ReportGenerator {

    /**
     * Returns the trimmed text shown for a cell: a DataTable gives its display value, other tables
     * the value's toString, and a null value gives an empty string. For a plain JTable, row and
     * col are view indices, as in getValueAt.
     */
    static String directReadCell(JTable t, int row, int col) {


        if(t instanceof DataTable){
            return ((DataTable) t).getDisplayValueAt(row, col).trim();
        }

        if(t.getValueAt(row, col) != null){
            return t.getValueAt(row, col).toString().trim();
        }
        return "";



    }

    /**
     * Fills the paragraph's placeholders, one at a time, which gives the same text as rendering it
     * whole.
     */
    private static void replaceInParagraph(XWPFParagraph para, int row, DataTable table, ArrayList<DataTable.DataColumn> columnData) {
        // The whole matched text of each placeholder is rendered on its own as a template for the
        // row, and that result becomes the placeholder's value.
        replaceInRuns(para.getRuns(), TemplateResolver.PLACEHOLDER,
                placeholder -> produceIndividualReport(placeholder.group(), row, table, columnData));
    }

    /**
     * Word may split one placeholder across several runs, so the text elements of all runs are
     * joined before matching. Each match's value goes into the text element where it starts, so
     * runs without placeholders keep their formatting and pictures.
     */
    static void replaceInRuns(List<XWPFRun> runs, Pattern pattern, Function<MatchResult, String> value) {
        // Every text element of every run is read in order, so offsets in fullText line up with
        // the elements as they are walked again below.
        StringBuilder fullText = new StringBuilder();
        for (XWPFRun run : runs) {
            for (int element = 0; element < run.getCTR().sizeOfTArray(); element++) {
                fullText.append(run.getText(element));
            }
        }

        // position maps each offset of the full text to the replaced text; offsets inside a
        // placeholder map to the end of its value.
        Matcher placeholders = pattern.matcher(fullText);
        StringBuilder replacedText = new StringBuilder();
        int[] position = new int[fullText.length() + 1];
        int next = 0;
        // Example: text "Hi ${A} x" where ${A} becomes "Bob" maps offsets 0 to 3 onto 0 to 3,
        // offsets 4 to 6 onto 6, and offsets 7 to 9 onto 6 to 8. If the runs were "Hi $" and "{A}
        // x", the first gets "Hi Bob" and the second " x".
        while (placeholders.find()) {
            // shift is fixed once per match from the text appended so far. The match's start
            // offset is included, so it maps to the start of its value.
            for (int shift = replacedText.length() - next; next <= placeholders.start(); next++) position[next] = next + shift;
            // quoteReplacement makes $ and backslash in a value literal, so they are not read as
            // group references.
            placeholders.appendReplacement(replacedText, Matcher.quoteReplacement(value.apply(placeholders)));
            while (next < placeholders.end()) position[next++] = replacedText.length();
        }
        // Offsets after the last match, the end offset included, shift by the same amount; with no
        // match at all, shift is zero and every offset maps to itself.
        for (int shift = replacedText.length() - next; next <= fullText.length(); next++) position[next] = next + shift;
        placeholders.appendTail(replacedText);

        // Each text element takes its own part of the replaced text
        int start = 0;
        for (XWPFRun run : runs) {
            for (int element = 0; element < run.getCTR().sizeOfTArray(); element++) {
                // The start += inside the second index runs after the first index is read, so each
                // element takes replaced text from its own start offset to its end offset, and
                // start moves on to the next element.
                String part = replacedText.substring(position[start], position[start += run.getText(element).length()]);
                // Elements whose text did not change are left as they are.
                if (!part.equals(run.getText(element))) {
                    run.setText(part, element);
                }
            }
        }
    }


/**
 * Writes one .docx per non-blank view row into path, so sorting and filtering in the view decide
 * which rows get files. An IOException, including one from the folder check, stops the loop, and
 * files written before it remain.
 */
public static void generateIndividualReports(String template, String path, DataTable table, ArrayList<DataTable.DataColumn> columnData, boolean individualFolders, String prepend, ArrayList<Integer> nameColumns) throws IOException {

        // Load column headers from JTable

        ArrayList<String> cols = new ArrayList<>();
        // cols is in model order, so cols.get(i) is the name of model column i; nameColumns
        // indexes into this list.
        for(int i = 0; i < table.getModel().getColumnCount(); i++){
            cols.add(table.getModel().getColumnName(i));
        }

        // Prepare column data
        HashMap<Integer, ZPEType> columnDataMap = parseColumnData(columnData);

        // Iterate over each row
        for (int row = 0; row < table.getRowCount(); row++) {

            // Prepare placeholder map
            Map<String, String> placeholders = new HashMap<>();
            // The placeholder map is read only to build the output file name; the document text is
            // filled separately by replaceInParagraph.
            for (int col = 0; col < cols.size(); col++) {

                // col is a model index; a hidden column has no view column and is read from the model.
                int viewCol = table.convertColumnIndexToView(col);
                TableCellEditor editor = viewCol < 0 ? null : table.getColumnModel().getColumn(viewCol).getCellEditor();

                // For a hidden column, the view row is converted to its model row before the model
                // is read, and a null value becomes an empty string.
                String cellValue = viewCol < 0 ? Objects.toString(table.getModel().getValueAt(table.convertRowIndexToModel(row), col), "").trim() : directReadCell(table, row, viewCol);

                // For combo-box or text-field editors, the column's decoded JSON map turns the
                // stored value into its display value, but only when the value is a key in that
                // map. columnData lists the visible columns, so it is indexed by the view column.
                if (editor instanceof final DefaultCellEditor defaultEditor) {
                    final Component comp = defaultEditor.getComponent();

                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        if (columnDataMap.get(viewCol) instanceof ZPEMap d) {
                            ZPEType v = d.get(new ZPEString(cellValue));
                            if (v != null) {
                                cellValue = v.toString();
                            }
                        }
                    }
                }

                // The cell's text is itself rendered as a template for the row, so a cell that
                // holds placeholders contributes its filled text.
                placeholders.put(cols.get(col), cellValue != null ? produceIndividualReport(cellValue, row, table, columnData) : "");
            }


            // Blank rows still have their values read above, but they produce no file.
            if (!table.rowIsBlank(table.convertRowIndexToModel(row))) {

                // Load a fresh copy of the template each time
                FileInputStream fis = new FileInputStream(template);
                // The template is reopened for every row because the replacements change the
                // loaded document in place.
                XWPFDocument doc = new XWPFDocument(fis);

                // Replace in all parts of the Word document
                for (XWPFParagraph para : doc.getParagraphs()) {
                    replaceInParagraph(para, row, table, columnData);
                }

                for (XWPFHeader header : doc.getHeaderList()) {
                    for (XWPFParagraph para : header.getParagraphs()) {
                        replaceInParagraph(para, row, table, columnData);
                    }
                }

                for (XWPFFooter footer : doc.getFooterList()) {
                    for (XWPFParagraph para : footer.getParagraphs()) {
                        replaceInParagraph(para, row, table, columnData);
                    }
                }

                // Only the paragraphs held directly in each cell are visited.
                for (XWPFTable t : doc.getTables()) {
                    for (XWPFTableRow r : t.getRows()) {
                        for (XWPFTableCell cell : r.getTableCells()) {
                            for (XWPFParagraph para : cell.getParagraphs()) {
                                replaceInParagraph(para, row, table, columnData);
                            }
                        }
                    }
                }


                // The default is written back into the parameter, so it also applies to every
                // later row.
                if(prepend == null){
                    prepend = "report";
                }

                // Build the output file name from the name columns
                String outputFileName = path+"/";

                StringBuilder appendage = new StringBuilder();

                // Example: name values "Ada" and "Lovelace" give "Ada Lovelace ", which after
                // trimming names path/reportAda Lovelace.docx, or path/Ada Lovelace/report.docx
                // with individual folders. Empty values add nothing. Two rows with the same name
                // values write the same file, and the later row replaces the earlier one.
                for(int x = 0; x < nameColumns.size(); x++){
                    String v = placeholders.getOrDefault(cols.get(nameColumns.get(x)), "");
                    if(!v.isEmpty()){
                        v += " ";
                    }
                    appendage.append(v);
                }

                if (individualFolders) {
                    outputFileName += appendage.toString().trim() + "/";
                    // The folder is checked before mkdirs, so a name value that leads outside path
                    // fails before any folder is created.
                    checkInsideFolder(path, outputFileName);
                    (new File(outputFileName)).mkdirs();
                    outputFileName += prepend + ".docx";
                } else {
                    outputFileName += prepend + appendage.toString().trim() + ".docx";
                }

                // The full file path is checked again before anything is written.
                checkInsideFolder(path, outputFileName);

                FileOutputStream fos = new FileOutputStream(outputFileName);
                doc.write(fos);
                fos.close();
                doc.close();
                fis.close();
            }
        }

        System.out.println("All templates filled successfully!");
    }

    /**
     * Canonical forms resolve .. segments and links, and Path.startsWith compares whole name
     * elements. With folder /out, a target /out/a/x.docx passes, while /out/../x.docx and
     * /out2/x.docx throw.
     */
    private static void checkInsideFolder(String folder, String fileName) throws IOException {
        File base = new File(folder + "/").getCanonicalFile();
        File target = new File(fileName).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Output path is outside the output folder: " + fileName);
        }
    }

    // Fills the placeholders of a template string for one row
    public static String parseTemplate(String template, JTable table, int rowIndex, HashMap<Integer, ZPEType> columnData) {
        // A DataTable is rendered through produceIndividualReport with the table's own column data
        // in place of the columnData argument.
        if (table instanceof DataTable) {
            DataTable dataTable = (DataTable) table;
            return produceIndividualReport(template, rowIndex, dataTable, dataTable.getColumnData());
        }

        // Each view column's name is replaced by its cell text. The replacements run column by
        // column on the growing result, so text inserted for one column is also searched by the
        // columns after it.
        for (int col = 0; col < table.getColumnCount(); col++) {
            String columnName = table.getColumnName(col);
            Object cellValue = directReadCell(table, rowIndex, col);

            String replacement = (cellValue != null) ? cellValue.toString() : "";

            TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();

            if (editor instanceof final DefaultCellEditor dce) {
                final Component comp = dce.getComponent();

                // Only combo-box columns whose columnData entry, indexed by view column, is a map
                // turn a stored key into its display value; a key not in the map stays as read.
                if (comp instanceof JComboBox) {
                    // check for data list
                    if(columnData.get(col) instanceof ZPEMap){

                        ZPEMap data;
                        if(columnData.get(col) == null){
                            data = new ZPEMap();
                        }else{
                            data = (ZPEMap) columnData.get(col);
                        }

                        if (cellValue != null && data.containsKey(new ZPEString(cellValue.toString()))) {
                            replacement = data.get(new ZPEString(cellValue.toString())).toString();
                        }

                    }

                }

            }

            // Example: column Name holding "ada" turns ${Name} into ada, ${!Name} into Ada and
            // ${?Name} into ada.
            template = template.replace("${" + columnName + "}", replacement);
            template = template.replace("${!" + columnName + "}", capitalise(replacement));
            template = template.replace("${?" + columnName + "}", replacement.toLowerCase());
        }

        return template;
    }

    /**
     * Builds a new document with a title and a table. For each non-blank view row it fills the
     * cells of the listed columns, then puts the rendered report in a last cell. Success and
     * IOException are both reported to the user by alert, and nothing is thrown.
     */
    public static void exportTableToWord(String template, DataTable table, File filePath, Map<Integer, String> columns, ArrayList<DataTable.DataColumn> columnData) {

        try (XWPFDocument doc = new XWPFDocument()) {


            // Add title
            XWPFParagraph title = doc.createParagraph();
            title.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun titleRun = title.createRun();
            titleRun.setText("Exported Table Data");
            titleRun.setBold(true);
            titleRun.setFontSize(16);

            // Create table with +1 column for additional output
            XWPFTable wordTable = doc.createTable(table.getRowCount() + 1, columns.size() + 1);

            // Populate table rows, last first, so removing a blank row's Word row leaves the rows still to fill in place
            for (int row = table.getRowCount() - 1; row >= 0; row--) {
                // Word row r holds view row r, and cells are filled left to right in the key order
                // of columns, whose keys are view column indices.
                if(table.rowIsBlank(table.convertRowIndexToModel(row)) == false) {

                    String report = produceIndividualReport(template, row, table, columnData);

                    int i = 0;

                    for (int col : columns.keySet()) {
                        // Use helper that reads the display value of the cell
                        String cellValue = directReadCell(table, row, col);
                        wordTable.getRow(row).getCell(i).setText(cellValue);

                        i++;
                    }

                    // Add extra output in the last column, preserving paragraphs
                    XWPFTableCell cell = wordTable.getRow(row).getCell(i);
                    XWPFParagraph para = cell.getParagraphs().get(0);
                    XWPFRun run = para.createRun();

                    // \R splits on any line break, including \r\n. Each line goes into one run
                    // with a break between lines, so a report "a\nb" shows as two lines in the
                    // cell, and an empty report adds a single empty text.
                    String[] lines = report.split("\\R");
                    for (int j = 0; j < lines.length; j++) {
                        run.setText(lines[j]);        // Set the current line
                        if (j < lines.length - 1) {   // Add break except for last line
                            run.addBreak();
                        }
                    }
                }else{
                    wordTable.removeRow(row);
                }
            }

            // Write to file
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                doc.write(out);
            }

            BalfLafManager.showAlert(eTraxionHelperFunctions.findOwningFrame(table), "Exported to Word successfully!", "Export complete");
        } catch (IOException e) {
            e.printStackTrace();
            BalfLafManager.showAlert(eTraxionHelperFunctions.findOwningFrame(table), "Failed to export: " + e.getMessage(), "Error");
        }
    }



    /**
     * Upper-cases only the first character, so "smith jones" becomes "Smith jones"; null and empty
     * strings come back unchanged.
     */
    static String capitalise(String word) {
        if (word == null || word.isEmpty()) {
            return word;
        }
        if (word.length() == 1) {
            return word.toUpperCase();
        }
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Lower-cases only the first character, so "ABC" becomes "aBC"; null and empty strings come
     * back unchanged.
     */
    static String lowerFirst(String word) {
        if (word == null || word.isEmpty()) {
            return word;
        }
        if (word.length() == 1) {
            return word.toLowerCase();
        }
        return word.substring(0, 1).toLowerCase() + word.substring(1);
    }


    /**
     * Key i is the position of the column in columnData. MAP and LIST columns get their data
     * decoded from JSON and other columns map to null; malformed JSON stops the whole call with a
     * RuntimeException.
     */
    public static HashMap<Integer, ZPEType> parseColumnData(ArrayList<DataTable.DataColumn> columnData) {
        HashMap<Integer, ZPEType> columnDataMap = new HashMap<>();
// Build column data map
        int i = 0;
        ZenithJSONParser parser = new ZenithJSONParser();
        for (DataTable.DataColumn column : columnData) {

            if(column.getType() != DataTable.ColumnType.MAP && column.getType() != DataTable.ColumnType.LIST) {
                columnDataMap.put(i, null);
            } else {
                try {
                    columnDataMap.put(i, parser.jsonDecode(column.getData(), false));
                } catch (MalformedJSONException e) {
                    throw new RuntimeException(e);
                }
            }

            i++;
        }

        return columnDataMap;
    }

    /** Produce the final text for a given row. Uses DataTable logic when available. */
    public static String produceIndividualReport(String template, int rowIndex, JTable table, ArrayList<DataTable.DataColumn> columnData) {
        // rowIndex is a view index, and an out-of-range row gives this marker text instead of an
        // exception.
        if (rowIndex < 0 || rowIndex >= table.getRowCount()) {
            return "[Invalid row index]";
        }

        if (table instanceof DataTable) {
            // The resolver is closed when rendering ends, even if render throws.
            try (TemplateResolver resolver =
                         new TemplateResolver((DataTable) table, rowIndex, columnData)) {
                return resolver.render(template);
            }
        } else {
            // Plain tables reach parseTemplate with freshly parsed column data, and parseTemplate
            // calls back here only for a DataTable, so the two never loop.
            return parseTemplate(template, table, rowIndex, parseColumnData(columnData));
        }
    }

}
