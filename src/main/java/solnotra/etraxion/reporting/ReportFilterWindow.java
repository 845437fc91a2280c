package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

/**
 * Shows a filter window for reports
 */
public class ReportFilterWindow extends JDialog {
	/**
	 * Modal dialog listing the distinct values of each non-combo column for multi-select
	 * filtering; the chosen values are read back through getSelectedFilters.
	 */
	private final JTable table;
	private final Map<Integer, Set<String>> selectedFilters = new HashMap<>();

	/**
	 * Creates a new ReportFilterWindow object
	 * @param parent
	 * @param table
	 */
	public ReportFilterWindow(JFrame parent, JTable table) {
		super(parent, "Select Filters", true);
		this.table = table;

		setLayout(new BorderLayout());
		// Zero rows with one column, so each filter panel is stacked vertically and the grid grows
		// with the number of columns.
		JPanel centerPanel = new JPanel(new GridLayout(0, 1, 10, 10));

		for (int col = 0; col < table.getColumnCount(); col++) {
			String colName = table.getColumnName(col);

			// Check if the column has a combo box editor
			TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();
			DefaultCellEditor defaultEditor;
			// Columns edited through a combo box get no filter panel, so their indexes never
			// appear in selectedFilters.
			if (editor instanceof DefaultCellEditor && (defaultEditor = (DefaultCellEditor) editor).getComponent() instanceof JComboBox) {
				continue;
			}

			JPanel filterPanel = new JPanel(new BorderLayout());
			filterPanel.setBorder(BorderFactory.createTitledBorder(colName));

			// Collect unique column values
			Set<String> uniqueValues = new TreeSet<>();
			for (int row = 0; row < table.getRowCount(); row++) {
				Object value = table.getValueAt(row, col);
				if (value != null) {
					uniqueValues.add(value.toString());
				}
			}

			// Create a multi-select list of the values
			JList<String> valueList = new JList<>(uniqueValues.toArray(new String[0]));
			valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			JScrollPane scrollPane = new JScrollPane(valueList);
			filterPanel.add(scrollPane, BorderLayout.CENTER);

			centerPanel.add(filterPanel);
			// The loop variable cannot be captured by the lambda, so its value is copied into a
			// final variable.
			final int finalCol = col;
			valueList.addListSelectionListener(e -> {
				// The map is updated only after the selection settles; it is keyed by model column
				// index, as RowFilter.Entry reads it, and each update replaces the previous set.
				if (!e.getValueIsAdjusting()) {
					selectedFilters.put(table.convertColumnIndexToModel(finalCol), new HashSet<>(valueList.getSelectedValuesList()));
				}

				for (Map.Entry<Integer, Set<String>> entry : selectedFilters.entrySet()) {
					Set<String> filterValues = entry.getValue();
				}

			});
		}
		add(new JScrollPane(centerPanel), BorderLayout.CENTER);

        	// Apply only closes the dialog; the caller reads getSelectedFilters afterwards.
        	BalfButton applyButton = new BalfButton("Apply Filter", 15);
		applyButton.addActionListener(e -> {
			setVisible(false);
			dispose();
		});

		JPanel bottomPanel = new JPanel();
		bottomPanel.add(applyButton);
        	BalfButton clearFilterButton = new BalfButton("Clear Filter", 15);
        	clearFilterButton.addActionListener(e -> {
        	    	// Clear empties the chosen filters, so the caller drops every active filter from the
        	    	// table's own row sorter.
        	    	selectedFilters.clear();
        	    	setVisible(false);
        	    	dispose();
        	});
		bottomPanel.add(clearFilterButton);
		add(bottomPanel, BorderLayout.SOUTH);

		setSize(400, 500);
		setLocationRelativeTo(parent);
	}

	/**
	 * Gets the selected filters from the window
	 * @return
	 */
	public Map<Integer, Set<String>> getSelectedFilters() {
		// This returns the live map, not a copy; columns the user never touched have no entry.
		return selectedFilters;
	}
}
