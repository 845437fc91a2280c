/*
 * Opens a window with a bar chart of one table row: each mapped column becomes a bar whose height
 * is that cell's value, converted with HelperFunctions.stringToInteger. The constructor builds the
 * dataset for the table's selected row, styles the chart, and wires the Previous and Next buttons
 * plus the Alt+Left and Alt+Right keys to step through rows. Each step moves currentRow and
 * reselects that row in the JTable. It then calls updateChart, which rebuilds the dataset and
 * swaps it into the existing plot, so the renderer styling set once in the constructor is kept.
 */
package solnotra.etraxion.reporting;

import solnotra.HelperFunctions;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class RowChartView extends JFrame {

	private final JTable table;
	/**
	 * Maps a model column index to the category label shown under its bar; only the columns in
	 * this map are charted.
	 */
	private final Map<Integer, String> columns;
	private JFreeChart chart;
	private ChartPanel chartPanel;
	/**
	 * Row being charted; it starts as the table's selection, which JTable reports as -1 when
	 * nothing is selected.
	 */
	private int currentRow;


	BalfButton backButton = new BalfButton("Previous", 15);
	BalfButton nextButton = new BalfButton("Next", 15);
	

	public RowChartView(JTable table, Map<Integer, String> columns, String chartTitle) {
		this.table = table;
		this.columns = columns;
		this.currentRow = table.getSelectedRow();

		backButton.disableDarkMode();
		nextButton.disableDarkMode();
		
		// WHEN_IN_FOCUSED_WINDOW makes the Alt+arrow keys work whichever component in the frame
		// has focus; the actions only click the buttons, so keyboard and mouse go through the same
		// bounds checks in the listeners below.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getRootPane().getActionMap();

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), "Next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), "Back");

		actionMap.put("Next", new AbstractAction()
		{
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
		    	nextButton.doClick();
		    }
		});

		actionMap.put("Back", new AbstractAction()
		{
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
		    	backButton.doClick();
		    }
		});


		setTitle(chartTitle);
		setSize(600, 450);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Build the dataset for the selected row
		DefaultCategoryDataset dataset = buildDataset(currentRow);

		// Create the chart
		chart = ChartFactory.createBarChart(
		    chartTitle, "Category", "",
		    dataset
		);

		CategoryPlot plot = chart.getCategoryPlot();
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setBarPainter(new StandardBarPainter());         // Flat bars, no gradient
		renderer.setDrawBarOutline(false);
		renderer.setDefaultItemLabelsVisible(true);

		Color[] colours = {
		    new Color(94, 14, 143), // purple
		    new Color(255, 128, 0),   // orange
		    new Color(40, 75, 99),   // dark blue
		    new Color(120, 120, 120), // gray
			new Color(72, 213, 253),   // light blue
		};

		// Set colour for each bar (series)
		for (int i = 0; i < dataset.getRowCount(); i++) {
		    // Every value is added under the single series key Count, so the dataset has at most
		    // one series and this loop paints it with the first colour; the modulo keeps any
		    // larger series count inside the array.
		    renderer.setSeriesPaint(i, colours[i % colours.length]);
		}
		
		chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(580, 370));
		

		
		backButton.addActionListener(e -> {
		    // Stops at row 0; on a successful step the table selection follows, so the table and
		    // the chart show the same row.
		    if (currentRow > 0) {
		        currentRow--;
		        table.setRowSelectionInterval(currentRow, currentRow);
		        updateChart();
		    }
		});
		
		
		nextButton.addActionListener(e -> {
		    // Stops at the last row: for a table of 10 rows, currentRow goes no higher than 9.
		    if (currentRow < table.getRowCount() - 1) {
		        currentRow++;
		        table.setRowSelectionInterval(currentRow, currentRow);
		        updateChart();
		    }
		});

		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(backButton);
		buttonPanel.add(nextButton);

		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(chartPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
	}

	/**
	 * Reads each mapped column of the given row, skips null or blank cells, and adds one bar per
	 * column label under the series Count. Because values pass through a HashMap keyed by label,
	 * two columns sharing a label leave only one bar, and bar order follows hash order rather than
	 * column order.
	 */
	private DefaultCategoryDataset buildDataset(int rowIndex) {
		Map<String, Integer> valueCounts = new HashMap<>();

		for (int col : columns.keySet()) {
			Object value = table.getValueAt(rowIndex, col);
			if (value != null && !value.toString().trim().isEmpty()) {
				valueCounts.put(columns.get(col), HelperFunctions.stringToInteger(value.toString()));
			}
		}

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (Map.Entry<String, Integer> entry : valueCounts.entrySet()) {
			dataset.addValue(entry.getValue(), "Count", entry.getKey());
		}

		return dataset;
	}

	/**
	 * Setting a new dataset on the same plot keeps the flat painter, hidden outlines and item
	 * labels set in the constructor; both titles become Row n with the zero-based index, replacing
	 * the title first passed in.
	 */
	private void updateChart() {
		DefaultCategoryDataset newDataset = buildDataset(currentRow);
		chart.getCategoryPlot().setDataset(newDataset);
		chart.setTitle("Row " + currentRow);
		setTitle("Row " + currentRow);
	}

	/**
	 * Builds and shows the frame on the Swing event thread; the title uses the selected row index,
	 * so selecting the fourth row gives Row 3.
	 */
	public static void showChart(JTable table, Map<Integer, String> selectedRowData) {
        SwingUtilities.invokeLater(() -> {

            RowChartView frame = new RowChartView(table, selectedRowData, "Row " + table.getSelectedRow());

            frame.setVisible(true);

        });
	} 


}
