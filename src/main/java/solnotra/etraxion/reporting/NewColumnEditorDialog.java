package solnotra.etraxion.reporting;

import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * The column editor started empty, with the type to pick, adding a new column to the table on
 * Save.
 */
public class NewColumnEditorDialog extends ColumnInfoEditorDialog {

  public NewColumnEditorDialog(JFrame parent, DataTable table, ArrayList<DataTable.DataColumn> columns) {
    super(parent, table, "", -1, new DataTable.DataColumn(""));
    // Placed after all existing columns: with 3 columns its display order is 3.
    displayOrder = columns.size();
  }
}
