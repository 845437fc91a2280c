/*
 * Counts how often each trimmed, non-blank value appears in one table column and plots those
 * counts as a bar chart in a separate window. The constructor works in four steps: tally the rows
 * into a sorted map, copy the tallies into a category dataset, build and style the chart, then put
 * it in a ChartPanel. showChart defers all of this to the Swing event thread.
 */
package solnotra.etraxion.reporting;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Window that charts one table column as bars, one bar per distinct value, showing how many rows
 * hold that value. Blank cells are not counted.
 */
public class ColumnChartView extends JFrame {

  public ColumnChartView(JTable table, int column, String chartTitle) {
    setTitle(chartTitle);
    setSize(600, 450);
    setLocationRelativeTo(null);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    Map<String, Integer> valueCounts = new TreeMap<>();
    // Row count and row indices are JTable view coordinates, so a sorted or filtered table charts
    // only the rows it currently shows.
    for (int row = 0; row < table.getRowCount(); row++) {
      Object value = table.getValueAt(row, column);
      if (value != null && !value.toString().trim().isEmpty()) {
        // Values are trimmed before counting, so " A" and "A" share one bar; for cells "b", "a",
        // "b", "" the map ends up {a=1, b=2}.
        valueCounts.merge(value.toString().trim(), 1, Integer::sum);
      }
    }

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    for (Map.Entry<String, Integer> entry : valueCounts.entrySet()) {
      // Every bar belongs to the single series "Count", which is why colouring series 0 below
      // colours all of them.
      dataset.addValue(entry.getValue(), "Count", entry.getKey());
    }

    JFreeChart chart = ChartFactory.createBarChart(chartTitle, table.getColumnName(column), "Count", dataset);
    BarRenderer renderer = (BarRenderer) chart.getCategoryPlot().getRenderer();
    renderer.setBarPainter(new StandardBarPainter());
    renderer.setDrawBarOutline(false);
    renderer.setDefaultItemLabelsVisible(true);
    renderer.setSeriesPaint(0, new Color(94, 14, 143));

    setContentPane(new ChartPanel(chart));
  }

  public static void showChart(JTable table, int column, String columnName) {
    // Both reading the table and building the frame happen later on the event dispatch thread, so
    // this may be called from any thread; the columnName argument becomes the window and chart
    // title.
    SwingUtilities.invokeLater(() -> new ColumnChartView(table, column, columnName).setVisible(true));
  }
}
