package solnotra.etraxion.reporting;

import solnotra.HelperFunctions;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Dialog for selecting which table columns to include.
 * <p>
 * This class provides functionality for Report column selection and is part of the reporting system.
 */
public class ColumnSelectionDialog extends JDialog {

  /**
   * A LinkedHashMap keeps the checkboxes in column order, so the selected columns come back in
   * table order.
   */
  private final Map<Integer, JCheckBox> indexToCheckBox = new LinkedHashMap<>();
  /**
   * Set to null on Cancel and replaced with a new map on OK; closing the window any other way
   * leaves the empty map from construction.
   */
  private Map<Integer, String> selectedColumns = new LinkedHashMap<>();
  /**
   * Null in the first constructor, which leaves every checkbox unchecked.
   */
  private ArrayList<Integer> currentColumns;

  /**
   * Create a new ColumnSelectionDialog instance.
   *
   * @param message the message to display
   * @param parent the parent window
   * @param table the table
   * @param allowMaps whether to allow map columns
   */
  public ColumnSelectionDialog(String message, JFrame parent, JTable table, boolean allowMaps) {
    super(parent, "Select Columns", true);
    setup(message, parent, table, allowMaps);
  }

  /**
   * Create a new ColumnSelectionDialog instance.
   *
   * @param message the message to display
   * @param parent the parent window
   * @param table the table
   * @param selectedColumns the selected columns
   * @param allowMaps whether to allow map columns
   */
  public ColumnSelectionDialog(
          String message,
          JFrame parent,
          JTable table,
          ArrayList<Integer> selectedColumns,
          boolean allowMaps
  ) {
    super(parent, "Select Columns to Include", true);
    // This must be set before setup runs, because setup reads it to pre-check the boxes.
    this.currentColumns = selectedColumns;
    setup(message, parent, table, allowMaps);
  }

  /**
   * Set up the dialog.
   *
   * @param message the message to display
   * @param parent the parent window
   * @param table the table
   * @param allowMaps whether to allow map columns
   */
  private void setup(String message, JFrame parent, JTable table, boolean allowMaps) {
    setSize(400, 400);
    setLocationRelativeTo(parent);
    setLayout(new BorderLayout(10, 10));

    JLabel instruction = new JLabel(message);
    instruction.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
    add(instruction, BorderLayout.NORTH);

    JPanel checkboxPanel = new JPanel();
    checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));

    // Populate columns from the JTable
    for (int i = 0; i < table.getColumnCount(); i++) {
      TableCellEditor editor = table.getColumnModel().getColumn(i).getCellEditor();
      // Columns edited with a combo box are treated as map columns and left out unless allowMaps
      // is set.
      if (editor instanceof DefaultCellEditor defaultEditor) {
        Component comp = defaultEditor.getComponent();
        if (comp instanceof JComboBox && !allowMaps) {
          continue;
        }
      }
      String colName = table.getColumnName(i);
      JCheckBox checkBox = new JCheckBox(colName, true);
      checkBox.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14));
      // This overrides the true passed to the constructor: a box is checked only if its index is
      // in currentColumns.
      checkBox.setSelected(currentColumns != null && currentColumns.contains(i));
      checkboxPanel.add(checkBox);
      // Keys are model-view column indexes from the table as shown, so skipped map columns leave
      // gaps in the indexes.
      indexToCheckBox.put(i, checkBox);
    }

    JScrollPane scrollPane = new JScrollPane(checkboxPanel);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    add(scrollPane, BorderLayout.CENTER);

    // Buttons
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
    BalfButton okButton = new BalfButton("OK", -1);
    okButton.disableDarkMode();
    BalfButton cancelButton = new BalfButton("Cancel", -1);
    cancelButton.disableDarkMode();

    okButton.addActionListener(e -> {
      selectedColumns = new LinkedHashMap<>();
      for (Map.Entry<Integer, JCheckBox> entry : indexToCheckBox.entrySet()) {
        if (entry.getValue().isSelected()) {
          selectedColumns.put(entry.getKey(), entry.getValue().getText());
        }
      }
      dispose();
    });

    cancelButton.addActionListener(e -> {
      selectedColumns = null;
      dispose();
    });

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Retrieves the columns that were selected in the dialog.
   *
   * <p>The returned map contains only the columns that were checked by the user,
   * keyed by column index with the column name as value. It is null if the dialog was cancelled.</p>
   *
   * @return a map of selected column indexes to column names
   */
  public Map<Integer, String> getSelectedColumns() {
    return selectedColumns;
  }
}
