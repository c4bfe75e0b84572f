/*
 * Shows a non-modal dialog holding one JFreeChart bar chart, styled by DashboardViewPanel and
 * owned by the table's frame. The public constructor counts each distinct non-blank cell value in
 * one column and charts those counts. The package constructor takes a ready dataset and a
 * value-axis label instead, which is how RowChartView reuses the same window. showChart builds the
 * dialog and makes it visible.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfPanel;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Non-modal window with a bar chart of how often each value occurs in one view column, drawn as
 * the dashboard draws its charts.
 */
public class ColumnChartView extends BalfDialog {

  public ColumnChartView(DataTable table, int column, String title) {
    this(table, title, counts(table, column), "Count");
  }

  ColumnChartView(DataTable table, String title, DefaultCategoryDataset values, String valueLabel) {
    // The last argument false makes the dialog non-modal, so the table stays usable while the
    // chart is open.
    super(eTraxionHelperFunctions.findOwningFrame(table), title, false);
    setTitleBarColours(new Color(40, 75, 99), Color.WHITE);
    JFreeChart chart = ChartFactory.createBarChart(title, null, valueLabel, values);
    DashboardViewPanel.style(chart, new Color(40, 75, 99));
    ChartPanel chartPanel = new ChartPanel(chart, false);
    chartPanel.setBackground(DashboardViewPanel.widgetBackground());
    BalfPanel content = new BalfPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(chartPanel, BorderLayout.CENTER);
    setContentPane(content);
    setSize(720, 480);
    // Swing centres the dialog over the owning frame, or on the screen when no owner was found.
    setLocationRelativeTo(getOwner());
  }

  public static void showChart(DataTable table, int column, String title) {
    new ColumnChartView(table, column, title).setVisible(true);
  }

  /**
   * Blank cells are not counted. Values keep their first-seen order, which becomes the bar
   * order.
   */
  private static DefaultCategoryDataset counts(DataTable table, int column) {
    // Example: cells "A", "B", "", "A" give A=2 and B=1, so bar A comes before bar B, all in the
    // single series "Count".
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      String value = ReportGenerator.directReadCell(table, row, column);
      if (!value.isEmpty()) {
        // A value seen for the first time starts at 0 + 1; later hits add one to the stored count.
        counts.put(value, counts.getOrDefault(value, 0) + 1);
      }
    }
    DefaultCategoryDataset set = new DefaultCategoryDataset();
    for (Map.Entry<String, Integer> item : counts.entrySet()) {
      set.addValue(item.getValue(), "Count", item.getKey());
    }
    return set;
  }
}
