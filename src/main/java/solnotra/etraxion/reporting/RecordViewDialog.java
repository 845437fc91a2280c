/*
 * Builds a form with one editor per column for a single DataTable row and lets Previous/Next move
 * through the rows, keeping the table's selection in step. Index i in editors belongs to view
 * column i. showRow copies the row's values into the editors while the loading flag is set, and
 * writeBack copies one editor's value into the table at the current row. Each write is followed by
 * showRow, so every field, including calculated ones, always shows what the table holds.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Form view of one table row: a label and an editor per column, with Previous and Next. A changed
 * field is written back to the table when it loses focus, when Enter is pressed, or when a
 * dropdown value is picked. Calculated columns are shown read-only.
 */
public class RecordViewDialog extends JDialog {

  private final DataTable table;
  private final List<JComponent> editors = new ArrayList<>();
  private final JLabel positionLabel = new JLabel();
  /**
   * View row being shown; it starts at the table's selected row, or at 0 when nothing is selected
   * (getSelectedRow returns -1).
   */
  private int row;
  /**
   * True while showRow fills the editors; setSelectedItem on a combo fires its action listener,
   * and without this flag that would write the loaded value straight back.
   */
  private boolean loading = false;

  public RecordViewDialog(ReportBuilderMain owner, DataTable table) {
    super(owner, "Record View", false);
    this.table = table;
    this.row = Math.max(table.getSelectedRow(), 0);

    JPanel form = new JPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.fill = GridBagConstraints.HORIZONTAL;

    for (int col = 0; col < table.getColumnCount(); col++) {
      final int c = col;
      JComponent editor;
      TableCellEditor cellEditor = table.getColumnModel().getColumn(col).getCellEditor();
      // Only a DefaultCellEditor exposes its component, so columns with other editors get a plain
      // text field.
      Component comp = cellEditor instanceof DefaultCellEditor ? ((DefaultCellEditor) cellEditor).getComponent() : null;
      if (comp instanceof JComboBox) {
        JComboBox<?> tableCombo = (JComboBox<?>) comp;
        JComboBox<Object> combo = new JComboBox<>();
        // Items are copied once, so later changes to the table's combo are not seen by this form.
        for (int i = 0; i < tableCombo.getItemCount(); i++) {
          combo.addItem(tableCombo.getItemAt(i));
        }
        combo.addActionListener(e -> writeBack(c, combo.getSelectedItem()));
        editor = combo;
      } else {
        JTextField field = new JTextField(25);
        field.setEditable(table.getColumnData().get(col).getType() != DataTable.ColumnType.CALCULATED);
        // Enter and focus loss can both fire for the same edit; the second call finds the values
        // equal and does nothing.
        field.addActionListener(e -> writeBack(c, field.getText()));
        field.addFocusListener(new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent e) {
            writeBack(c, field.getText());
          }
        });
        editor = field;
      }
      editors.add(editor);
      // Each column gets its own grid row; the label has zero weight, so extra width goes to the
      // editor.
      gbc.gridy = col;
      gbc.gridx = 0;
      gbc.weightx = 0;
      form.add(new JLabel(table.getColumnName(col) + ":"), gbc);
      gbc.gridx = 1;
      gbc.weightx = 1;
      form.add(editor, gbc);
    }

    BalfButton previousButton = new BalfButton("Previous", 15);
    BalfButton nextButton = new BalfButton("Next", 15);
    previousButton.disableDarkMode();
    nextButton.disableDarkMode();
    previousButton.addActionListener(e -> showRow(row - 1));
    nextButton.addActionListener(e -> showRow(row + 1));

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(previousButton);
    buttons.add(positionLabel);
    buttons.add(nextButton);

    setLayout(new BorderLayout());
    add(new JScrollPane(form), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    showRow(row);
    pack();
    // Width at least 450, height kept between 250 and 600; a packed size of 380x700 becomes
    // 450x600.
    setSize(Math.max(getWidth(), 450), Math.min(Math.max(getHeight(), 250), 600));
    setLocationRelativeTo(owner);
  }

  private void showRow(int newRow) {
    // Indices out of range are ignored, so Previous on the first row and Next on the last do
    // nothing; on an empty table the fields stay blank and the position label stays empty.
    if (newRow < 0 || newRow >= table.getRowCount()) {
      return;
    }
    row = newRow;
    loading = true;
    for (int col = 0; col < editors.size(); col++) {
      Object value = table.getValueAt(row, col);
      if (editors.get(col) instanceof JComboBox) {
        ((JComboBox<?>) editors.get(col)).setSelectedItem(value == null ? null : value.toString());
      } else {
        ((JTextField) editors.get(col)).setText(value == null ? "" : value.toString());
      }
    }
    loading = false;
    positionLabel.setText("Record " + (row + 1) + " of " + table.getRowCount());
    // Selects the shown row in the table (column 0), so the main view follows the form.
    table.changeSelection(row, 0, false, false);
  }

  private void writeBack(int col, Object value) {
    if (loading || table.getColumnData().get(col).getType() == DataTable.ColumnType.CALCULATED) {
      return;
    }
    Object old = table.getValueAt(row, col);
    // Values are compared as strings with null read as "", so a cell holding Integer 5 and a field
    // reading "5" count as equal, and leaving an untouched blank field does not replace null with
    // "".
    if (!Objects.equals(old == null ? "" : old.toString(), value == null ? "" : value.toString())) {
      table.setValueAt(value, row, col);
      // Calculated columns of the row are recomputed by the table, so their fields are refreshed.
      showRow(row);
    }
  }
}
