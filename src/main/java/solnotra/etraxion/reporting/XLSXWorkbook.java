/*
 * Wraps a DataTable as a script object with one native method, save, which writes the table to an
 * .xlsx file. The first sheet row holds the column names. Each displayed row follows in display
 * order, apart from the table's spare trailing row. save returns false on an IOException.
 */
package solnotra.etraxion.reporting;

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

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Script-facing "XLSX" structure. It writes the table it was built over to an Excel workbook.
 */
public class XLSXWorkbook extends ZPEStructure {
  /**
   * Only a reference is kept, so save exports the table's contents at the time it is called.
   */
  private final DataTable table;

  XLSXWorkbook(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, DataTable table) {
    super(runtime, parent, "XLSX");
    this.table = table;
  }

  /**
   * This holder builds the one-entry method map once, on first use, and every instance shares it.
   */
  private static final class Methods {
    static final Map<String, ZPEVariable> ALL = createNativeMethods(
        new save_Command());
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return Methods.ALL;
  }

  private static DataTable getTable(ZPEObject object) throws ZPERuntimeException {
    // Any other object type gets a script runtime error instead of a ClassCastException.
    if (!(object instanceof XLSXWorkbook workbook)) {
      throw new ZPERuntimeException("An XLSX method was called without an XLSX object.");
    }
    return workbook.table;
  }

  /**
   * The spare row is the last model row while it is blank and has no row id, as in
   * PinnedTrailingRowSorter.
   */
  private static boolean isSpareRow(DataTable table, int row) {
    // Callers pass a view row, which is converted so it can be compared with the model's last row.
    int modelRow = table.convertRowIndexToModel(row);
    // All three conditions must hold. A last row that has a row id, or that is not blank, is still
    // exported.
    return modelRow == table.getModel().getRowCount() - 1
        && table.rowIsBlank(modelRow) && table.getExistingRowId(modelRow) == null;
  }

  private static final class save_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      DataTable table = getTable(parent);
      // Headers come from this list in its order, and each data cell is read with the same index
      // c.
      ArrayList<DataTable.DataColumn> columns = table.getColumnData();
      // One header row of column names, then the visible rows as they are displayed.
      try (XSSFWorkbook workbook = new XSSFWorkbook();
           FileOutputStream out = new FileOutputStream(parameters.get("filename").toString())) {
        Sheet sheet = workbook.createSheet();
        Row header = sheet.createRow(0);
        for (int c = 0; c < columns.size(); c++) {
          header.createCell(c).setCellValue(columns.get(c).getName());
        }
        // next moves only when a row is written, so a skipped spare row leaves no gap. Example:
        // with view rows 0 to 3 and row 3 spare, the data fills sheet rows 1 to 3.
        int next = 1;
        for (int r = 0; r < table.getRowCount(); r++) {
          if (isSpareRow(table, r)) {
            continue;
          }
          Row row = sheet.createRow(next++);
          for (int c = 0; c < columns.size(); c++) {
            row.createCell(c).setCellValue(table.getDisplayValueAt(r, c));
          }
        }
        // The workbook is written before the resources close, which happens in reverse order: the
        // stream first, then the workbook.
        workbook.write(out);
      } catch (IOException e) {
        // An IOException from opening, writing or closing gives the script false instead of an
        // error.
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
      return "save";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }
}
