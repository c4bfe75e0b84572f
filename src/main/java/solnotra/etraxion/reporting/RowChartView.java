package solnotra.etraxion.reporting;

import solnotra.ui.BalfLafManager;

import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart of the selected row's values across chosen columns, in a ColumnChartView window.
 */
public class RowChartView {

  /**
   * Keys are view column indices. Cells that are not numbers are left out of the chart.
   */
  public static void showChart(DataTable table, Map<Integer, String> columns) {
    showChart(table, table.getSelectedRow(), columns, null);
  }

  /** Charts the view row; a null title names the row. */
  static void showChart(DataTable table, int row, Map<Integer, String> columns, String title) {
    if (row < 0) {
      BalfLafManager.showAlert(eTraxionHelperFunctions.findOwningFrame(table), "Select a row to chart first.", "Chart");
      return;
    }
    DefaultCategoryDataset values = new DefaultCategoryDataset();
    for (Map.Entry<Integer, String> column : columns.entrySet()) {
      try {
        values.addValue(Double.parseDouble(ReportGenerator.directReadCell(table, row, column.getKey())), "Value", column.getValue());
      } catch (NumberFormatException ignored) {
      }
    }
    new ColumnChartView(table, title == null ? "Row " + (row + 1) : title, values, "Value").setVisible(true);
  }
}
