/*
 * Builds a modal Swing editor for one DataTable column, where the user sets the name and, for a
 * new column only, the type, then edits type-specific data on one of five CardLayout cards keyed
 * by the internal type strings. The constructor builds the cards, loads the incoming column's data
 * into them through loadExistingColumnData, and wires Save, Cancel and Import. Import appends
 * lines from a text file to the active card. Save serialises the active card with saveData into a
 * JSON-like string, raw text for calculated columns and empty for text columns. It then builds a
 * fresh DataColumn and either appends it to the DataTable or replaces the column at the given
 * index. wasSaved and wasCommentBankDataChanged report the outcome once the dialog is disposed.
 */
package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog for editing a column's name and data in the reporting UI.
 * <p>
 * This class is part of the reporting system.
 */
public class ColumnInfoEditorDialog extends JDialog {

  /**
   * Always this dialog itself, assigned in the constructor, and handed to MapDataEntry as its
   * owner from inside the add-item lambda.
   */
  private final JDialog _frame;
  private final String columnName;
  private final JTextField columnNameField = new JTextField();
  /**
   * Item order fixes the indices used by loadExistingColumnData: 0 TEXT, 1 LIST, 2 MAP, 3
   * CALCULATED, 4 COMMENT_BANK. Each internal value also names a card in columnDataPanel.
   */
  private final JComboBox<ColumnTypeItem> columnTypeCombo =
      new JComboBox<>(new ColumnTypeItem[]{
          new ColumnTypeItem("Text", "TEXT"),
          new ColumnTypeItem("Dropdown List", "LIST"),
          new ColumnTypeItem("Value Lookup", "MAP"),
          new ColumnTypeItem("Calculated Column", "CALCULATED"),
          new ColumnTypeItem("Comment Bank", "COMMENT_BANK")
      });
  /**
   * Cards are registered under the same strings as the combo values, so showing the selected value
   * switches the visible editor.
   */
  private final JPanel columnDataPanel = new JPanel(new CardLayout());
  /**
   * One more than the column number, so a new column, passed as -1, gets 0. The value is written
   * into the DataColumn built on Save.
   */
  int displayOrder;
  private final JPanel textPanel = new JPanel();
  private final JTextArea calculateTextField = new JTextArea();
  /**
   * Backs the LIST card, and saveData writes its items out in model order.
   */
  private final DefaultListModel<String> listModel = new DefaultListModel<>();
  /**
   * Rows loaded from an existing column hold ZPEString objects while rows added or imported hold
   * Strings, so every reader goes through toString.
   */
  private final JTable mapTable = new JTable(new DefaultTableModel(
      new Object[]{"Display Name", "Value"}, 0
  ));
  /**
   * The band cell holds "1" to "4" as text, and buildCommentBankJson matches rows to bands by that
   * text.
   */
  private final JTable commentBankTable = new JTable(new DefaultTableModel(
      new Object[]{"Band", "Comment"}, 0
  ));
  /**
   * Created only after loadExistingColumnData has run, so it is still null during the first panel
   * switch.
   */
  private BalfButton importButton;
  /**
   * Set only by the Save handler, so Cancel or closing the window leaves it false.
   */
  private boolean saved = false;
  private boolean commentBankDataChanged = false;
  /**
   * Snapshot of the stored data, compared with the serialised result on Save to detect comment
   * bank changes.
   */
  private final String originalColumnData;

  /**
   * Create a new ColumnInfoEditorDialog instance.
 *
 * @param parent the parent parameter
 * @param dataTable the DataTable instance
 * @param columnName the column name
 * @param columnNumber the column number
 * @param columnData the column data value
   */
  public ColumnInfoEditorDialog(
          JFrame parent,
          DataTable dataTable,
          String columnName,
          int columnNumber,
          DataTable.DataColumn columnData
  ) {
    // A negative column number means a column is being created rather than edited.
    super(parent, columnNumber < 0 ? "New Column" : "Edit Column Info", true);
    this._frame = this;

    this.displayOrder = columnNumber + 1;
    this.columnName = columnName;
    // A null stored value becomes "", so the equals check on Save always compares two strings.
    this.originalColumnData = columnData.getData() == null ? "" : columnData.getData();

    columnNameField.setText(columnName);

    setLayout(new BorderLayout());

    JPanel formPanel = new JPanel(new GridBagLayout());
    formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;

    // Column Name field
    gbc.gridx = 0;
    // gridy starts at 0 and is incremented before each row is added, so the three form rows land
    // on rows 1, 2 and 3.
    gbc.gridy++;
    formPanel.add(new JLabel("Column Name:"), gbc);

    gbc.gridx = 1;
    formPanel.add(columnNameField, gbc);

    // Column Type dropdown
    gbc.gridx = 0;
    gbc.gridy++;
    formPanel.add(new JLabel("Column Type:"), gbc);

    gbc.gridx = 1;
    formPanel.add(columnTypeCombo, gbc);
    // The type of an existing column is shown but cannot be changed; a new column (number -1,
    // from NewColumnEditorDialog) picks its type here.
    columnTypeCombo.setEnabled(columnNumber < 0);

    // Column Data Panel
    gbc.gridx = 0;
    gbc.gridy++;
    formPanel.add(new JLabel("Column Data:"), gbc);

    gbc.gridx = 1;
    formPanel.add(columnDataPanel, gbc);

    add(formPanel, BorderLayout.CENTER);

    // Initialize column data panels
    textPanel.add(new JLabel("No extra configuration needed."));

    // ListPanel
    JList<String> listBox = new JList<>(listModel);
    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);

    columnTypeCombo.setFocusable(false);
    BalfButton addItemBtn = new BalfButton("Add Item", 30);
    addItemBtn.disableDarkMode();
    addItemBtn.addActionListener(e -> {
      String input = JOptionPane.showInputDialog(this, "Add new list item:");

      // A cancelled prompt returns null and blank input is ignored; stored items are trimmed.
      if (input != null && !input.trim().isEmpty()) {
        listModel.addElement(input.trim());
      }
    });
    listPanel.add(addItemBtn, BorderLayout.SOUTH);

    // MapPanel
    JPanel mapPanel = createMapPanel();

    // Calculated panel
    JPanel calculatedPanel = new JPanel(new BorderLayout());
    var calculatedScrollPane = new BalfScrollbarPane(calculateTextField);
    calculatedPanel.add(calculatedScrollPane, BorderLayout.CENTER);

    JPanel commentBankPanel = createCommentBankPanel();

    // CardLayout so only the selected panel is visible
    columnDataPanel.add(textPanel, "TEXT");
    columnDataPanel.add(listPanel, "LIST");
    columnDataPanel.add(mapPanel, "MAP");
    columnDataPanel.add(calculatedPanel, "CALCULATED");
    columnDataPanel.add(commentBankPanel, "COMMENT_BANK");

    // Switch panel when dropdown changes
    columnTypeCombo.addActionListener(e -> switchColumnDataPanel());
    // Loading runs after the combo listener is attached, so both paths reach switchColumnDataPanel
    // while importButton is still null; the button's state is set once it exists, further down.
    loadExistingColumnData(columnData);

    // Button panel
    JPanel buttonPanel = new JPanel();
    BalfButton saveButton = new BalfButton("Save", 30);
    saveButton.disableDarkMode();
    BalfButton cancelButton = new BalfButton("Cancel", 30);
    cancelButton.disableDarkMode();
    importButton = new BalfButton("Import", 30);
    importButton.disableDarkMode();

    cancelButton.addActionListener(e -> dispose());

    saveButton.addActionListener(e -> {
      String savedColumnData = saveData();
      // The column key is the name lowercased with only spaces removed, so "Final Grade" becomes
      // "finalgrade".
      DataTable.DataColumn data =
          new DataTable.DataColumn(
              columnNameField.getText().toLowerCase().replace(" ", "")
          );
      data.setName(columnNameField.getText());
      data.setDisplayOrder(displayOrder);
      // Passes the combo's internal value, such as "MAP", so a new column takes the type picked in
      // this dialog.
      data.setTypeFromString(Objects.requireNonNull(getSelectedColumnType()));
      // Formatting rules are copied from the incoming column so an edit keeps them.
      data.setFormattingRules(columnData.getFormattingRules());
      data.setData(savedColumnData);
      // A new column is appended; otherwise the column at columnNumber is replaced with the
      // rebuilt one.
      if (columnNumber < 0) {
        dataTable.addColumnData(data);
      } else {
        dataTable.editColumnData(columnNumber, data);
      }
      saved = true;
      // True only when the incoming column was a comment bank and the text differs. Because the
      // comparison is on exact text, a stored bank formatted differently from buildCommentBankJson
      // output counts as changed even with identical comments.
      commentBankDataChanged = columnData.getType() == DataTable.ColumnType.COMMENT_BANK
          && !savedColumnData.equals(originalColumnData);
      dispose();
    });

    importButton.addActionListener(e -> importColumnData(columnData));

    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(importButton);

    // The initial state follows the incoming column's type, and later combo changes update it
    // through switchColumnDataPanel.
    importButton.setEnabled(
        columnData.getType() == DataTable.ColumnType.MAP ||
        columnData.getType() == DataTable.ColumnType.LIST ||
        columnData.getType() == DataTable.ColumnType.COMMENT_BANK
    );

    add(buttonPanel, BorderLayout.SOUTH);

    pack();
    // Keeps at least 620 by 430 pixels even when the packed size is smaller.
    setSize(Math.max(getWidth(), 620), Math.max(getHeight(), 430));
    setLocationRelativeTo(parent);
  }

  /**
   * Return whether the dialogue was saved.
   * @return true if saved, otherwise false
   */
  public boolean wasSaved() {
    return saved;
  }

  /**
   * Return whether the comment bank data changed.
   */
  public boolean wasCommentBankDataChanged() {
    return commentBankDataChanged;
  }

  /**
   * Create a new MapPanel instance.
 *
 * @return the resulting JPanel
   */
  private JPanel createMapPanel() {
    JPanel mapPanel = new JPanel(new BorderLayout());
    JScrollPane mapScrollPane = new JScrollPane(mapTable);
    BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
    addMapItemBtn.addActionListener(e -> {

      // MapDataEntry's content pane is shown inside an option pane, and its key and value are read
      // back once the modal dialog returns.
      MapDataEntry mapD = new MapDataEntry(_frame);
      JOptionPane op =
          new JOptionPane(
              mapD.getContentPane(),
              JOptionPane.PLAIN_MESSAGE,
              JOptionPane.DEFAULT_OPTION,
              null, new String[]{"OK"}
          );
      JDialog dlg = op.createDialog(this, "Enter map values");
      dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dlg.setVisible(true);
      String k = mapD.getKey();
      String v = mapD.getValue();

      // Both fields must be non-empty. An existing key has its value replaced instead of gaining a
      // duplicate row, so adding A→1 when A is present sets A's value to 1.
      if (!k.isEmpty() && !v.isEmpty()) {
        DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
        int row = rowExists(k.trim());

        if (row == -1) {
          m.addRow(new Object[]{k.trim(), v.trim()});
        } else {
          mapTable.setValueAt(v.trim(), row, 1);
        }
      }
    });

    BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);
    deleteMapItemBtn.addActionListener(e -> {
      DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
      int[] rows = mapTable.getSelectedRows();
      // Rows are removed from the highest index down so earlier removals do not shift later ones;
      // a selection of {1, 3} removes 3, then 1.
      Arrays.sort(rows);

      for (int i = rows.length - 1; i >= 0; i--) {
        m.removeRow(rows[i]);
      }
    });

    JPanel mapButtons = new JPanel();
    mapButtons.add(addMapItemBtn);
    mapButtons.add(deleteMapItemBtn);

    mapPanel.add(mapScrollPane, BorderLayout.CENTER);
    mapPanel.add(mapButtons, BorderLayout.SOUTH);

    return mapPanel;
  }

  /**
   * Create a new CommentBankPanel instance.
 *
 * @return the resulting JPanel
   */
  private JPanel createCommentBankPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    JPanel buttons = new JPanel();
    JComboBox<String> bandCombo = new JComboBox<>(new String[]{"1", "2", "3", "4"});
    BalfButton addCommentBtn = new BalfButton("Add Comment", 15);
    addCommentBtn.addActionListener(e -> {
      JTextArea input = new JTextArea(6, 35);
      input.setLineWrap(true);
      input.setWrapStyleWord(true);
      int result = JOptionPane.showConfirmDialog(
          this,
          new JScrollPane(input),
          "Add comment for band " + bandCombo.getSelectedItem(),
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE
      );

      // Cancel or a blank comment adds nothing. The band stored is the combo's current string.
      if (result == JOptionPane.OK_OPTION && !input.getText().trim().isEmpty()) {
        DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
        model.addRow(new Object[]{bandCombo.getSelectedItem(), input.getText().trim()});
      }
    });

    BalfButton deleteCommentBtn = new BalfButton("Delete Comment(s)", 15);
    deleteCommentBtn.addActionListener(e -> {
      DefaultTableModel model = (DefaultTableModel) commentBankTable.getModel();
      int[] rows = commentBankTable.getSelectedRows();
      // Removed in descending order for the same index-shifting reason as the map delete button.
      Arrays.sort(rows);

      for (int i = rows.length - 1; i >= 0; i--) {
        model.removeRow(rows[i]);
      }
    });

    buttons.add(new JLabel("Band:"));
    buttons.add(bandCombo);
    buttons.add(addCommentBtn);
    buttons.add(deleteCommentBtn);

    panel.add(new JScrollPane(commentBankTable), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);

    return panel;
  }

  /**
   * Switch the visible panel based on the selected column type.
   */
  private void switchColumnDataPanel() {
    String selected = getSelectedColumnType();

    // Fallback to the text card when no type is available.
    if (selected == null) {
      selected = "TEXT";
    }

    CardLayout cl = (CardLayout) columnDataPanel.getLayout();
    cl.show(columnDataPanel, selected);

    if (importButton != null) {
      // Import is enabled only for LIST, MAP and COMMENT_BANK, the types importColumnData can
      // fill.
      importButton.setEnabled(!selected.equals("TEXT") && !selected.equals("CALCULATED"));
    }
  }

  /**
   * Load the existing column data into the editor.
   * @param columnData the column data
   */
  private void loadExistingColumnData(DataTable.DataColumn columnData) {
    CardLayout cl = (CardLayout) columnDataPanel.getLayout();
    // Shows the card for the stored type before the combo is set to match it.
    cl.show(columnDataPanel, columnData.getTypeAsString());

    if (columnData.getType() == DataTable.ColumnType.MAP) {
      columnTypeCombo.setSelectedIndex(2);

      ZPEType jsonData = columnData.getJsonData();

      // Iterating the map yields its keys, and each key and value is cast to ZPEString and stored
      // as an object. This branch has no try block, so a payload that is not a map of strings
      // throws out of the constructor.
      for (ZPEType i : (ZPEMap) jsonData) {
        ZPEString key = (ZPEString) i;
        ZPEString value = (ZPEString) ((ZPEMap) jsonData).get(key);
        ((DefaultTableModel) mapTable.getModel()).addRow(new Object[]{key, value});
      }
    } else if (columnData.getType() == DataTable.ColumnType.LIST) {
      columnTypeCombo.setSelectedIndex(1);

      loadExistingListData(columnData);
    } else if (columnData.getType() == DataTable.ColumnType.CALCULATED) {
      columnTypeCombo.setSelectedIndex(3);
      // The calculated expression is shown as raw stored text, and saveData writes it back
      // unchanged.
      calculateTextField.setText(columnData.getData());
    } else if (columnData.getType() == DataTable.ColumnType.COMMENT_BANK) {
      columnTypeCombo.setSelectedIndex(4);
      loadExistingCommentBankData(columnData);
    } else {
      columnTypeCombo.setSelectedIndex(0);
    }

    // Final sync of the visible card and the import button with the combo selection.
    switchColumnDataPanel();
  }

  /**
   * Load the existing list data into the editor.
   *
   * @param columnData the column data
   */
  private void loadExistingListData(DataTable.DataColumn columnData) {
    // Any exception is swallowed, keeping whatever items were added before it. A payload that is
    // not a list adds nothing.
    try {
      var jsonData = columnData.getJsonData();

      if (jsonData instanceof ZPEList) {
        for (ZPEType item : (ZPEList) jsonData) {
          listModel.addElement(item.toString());
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Load the existing comment bank data into the editor.
   *
   * @param columnData the column data
   */
  private void loadExistingCommentBankData(DataTable.DataColumn columnData) {
    try {
      var jsonData = columnData.getJsonData();

      if (!(jsonData instanceof ZPEMap map)) {
        return;
      }

      // Only keys "1" to "4" are read, so rows come out grouped by band and then in stored order.
      for (int band = 1; band <= 4; band++) {
        var listValue = map.get(new ZPEString(String.valueOf(band)));

        if (listValue instanceof ZPEList) {
          for (var comment : (ZPEList) listValue) {
            ((DefaultTableModel) commentBankTable.getModel()).addRow(
                new Object[]{String.valueOf(band), comment.toString()}
            );
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Import column data from a file.
   * @param columnData the column data
   */
  private void importColumnData(DataTable.DataColumn columnData) {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Open File");
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files (*.txt)", "txt");
    fileChooser.setFileFilter(filter);

    int result = fileChooser.showOpenDialog(null);

    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileChooser.getSelectedFile();

      try {
        String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());
        // \R matches any line break, including CRLF, and blank lines are skipped below.
        String[] fileLines = fileString.split("\\R"); // split by any line break

        for (String s : fileLines) {
          if (!s.trim().isEmpty()) {
            // The branch uses the combo's type, which for an existing column is its original type.
            if ("MAP".equals(getSelectedColumnType())) {
              // Splits at the first colon only, so "grade:A: top" gives key "grade" and value "A:
              // top". Lines without a colon are dropped.
              String[] values = s.split(":", 2);

              if (values.length >= 2) {
                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                int row = rowExists(values[0].trim());

                if (row == -1) {
                  m.addRow(new Object[]{values[0].trim(), values[1].trim()});
                } else {
                  mapTable.setValueAt(values[1].trim(), row, 1);
                }
              }
            } else if ("COMMENT_BANK".equals(getSelectedColumnType())) {
              importCommentBankLine(s);
            } else {
              // The LIST case, where each non-blank line is trimmed and appended and duplicates
              // are kept.
              listModel.addElement(s.trim()); // add each line to the list model
            }
          }
        }

      } catch (IOException ex) {
        // A read failure is rethrown unchecked and escapes the button's action listener.
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Import a line of comment bank data.
   *
   * @param line the line
   */
  private void importCommentBankLine(String line) {
    // Expects "band:comment", so "3: Excellent effort" gives band "3" and comment "Excellent
    // effort".
    String[] values = line.split(":", 2);

    if (values.length < 2) {
      return;
    }

    String band = values[0].trim();
    String comment = values[1].trim();

    // Bands outside "1" to "4" are silently dropped because the table and buildCommentBankJson
    // know only those four.
    if (!band.equals("1") && !band.equals("2") && !band.equals("3") && !band.equals("4")) {
      return;
    }

    if (!comment.isEmpty()) {
      ((DefaultTableModel) commentBankTable.getModel()).addRow(new Object[]{band, comment});
    }
  }

  /**
   * Serialise the column data for the selected column type.
   * @return the column data as a string
   */
  public String saveData() {
    StringBuilder data = new StringBuilder();

    // Items a and b"c serialise as ["a","b\"c"], with no trailing comma.
    if (Objects.equals(getSelectedColumnType(), "LIST")) {
      data.append("[");

      for (int i = 0; i < listModel.getSize(); i++) {
        String item = listModel.getElementAt(i);
        data.append("\"").append(escapeJson(item)).append("\"");

        if (i + 1 < listModel.getSize()) {
          data.append(",");
        }
      }

      data.append("]");
    } else if (Objects.equals(getSelectedColumnType(), "MAP")) {
      // Rows A→1 and B→2 serialise as {"A" : "1","B" : "2"}.
      data.append("{");

      for (int i = 0; i < mapTable.getRowCount(); i++) {
        data.append("\"").append(escapeJson(mapTable.getValueAt(i, 0).toString())).append("\" : ");
        data.append("\"").append(escapeJson(mapTable.getValueAt(i, 1).toString())).append("\"");

        if (i + 1 < mapTable.getRowCount()) {
          data.append(",");
        }
      }

      data.append("}");
    } else if (Objects.equals(getSelectedColumnType(), "CALCULATED")) {
      // A TEXT column matches no branch, so it saves as "".
      data.append(calculateTextField.getText());
    } else if (Objects.equals(getSelectedColumnType(), "COMMENT_BANK")) {
      data.append(buildCommentBankJson());
    }

    return data.toString();
  }

  /**
   * Build the comment bank JSON string.
   * @return the comment bank JSON string
   */
  private String buildCommentBankJson() {
    StringBuilder data = new StringBuilder();
    data.append("{");

    // All four bands are always emitted, and empty ones appear as [], for example {"1" : [],"2" :
    // ["Good"],"3" : [],"4" : []}.
    for (int band = 1; band <= 4; band++) {
      if (band > 1) {
        data.append(",");
      }

      data.append("\"").append(band).append("\" : [");

      boolean first = true;

      for (int row = 0; row < commentBankTable.getRowCount(); row++) {
        Object bandValue = commentBankTable.getValueAt(row, 0);
        Object commentValue = commentBankTable.getValueAt(row, 1);

        // Skips rows with a null cell or a band other than the current one, so each row lands in
        // exactly one array.
        if (bandValue == null || commentValue == null || !bandValue.toString()
            .equals(String.valueOf(band))) {
          continue;
        }

        if (!first) {
          data.append(",");
        }

        data.append("\"").append(escapeJson(commentValue.toString())).append("\"");
        first = false;
      }

      data.append("]");
    }

    data.append("}");
    return data.toString();
  }

  /**
   * Escape a JSON value.
   *
   * @param value the value
   * @return the escaped string
   */
  private String escapeJson(String value) {
    if (value == null) {
      return "";
    }

    // Backslashes are doubled first so the ones added for quotes and control characters are not
    // doubled again; a"b\ becomes a\"b\\.
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t");
  }

  /**
   * Find the row in the map table whose key matches the given value.
   *
   * @param value the value
   * @return the row index, or -1 if no row matches
   */
  private int rowExists(String value) {
    // Returns the first exact, case-sensitive match on the key cell's toString.
    for (int i = 0; i < mapTable.getRowCount(); i++) {
      String v = mapTable.getValueAt(i, 0).toString();

      if (v.equals(value)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Return the selected column type.
   *
   * @return the internal column type value
   */
  private String getSelectedColumnType() {
    Object selected = columnTypeCombo.getSelectedItem();
    if (selected instanceof ColumnTypeItem) {
      return ((ColumnTypeItem) selected).getValue();
    }

    // Fallback when nothing is selected, so the method never returns null.
    return "TEXT";
  }

  /**
   * Stores a display label and the internal column type used by the editor.
   */
  private static class ColumnTypeItem {
    private final String display;
    private final String value;

    /**
     * Create a new ColumnTypeItem.
     *
     * @param display the value shown in the UI
     * @param value the internal column type value
     */
    public ColumnTypeItem(String display, String value) {
      this.display = display;
      this.value = value;
    }

    /**
     * Return the internal column type value.
     *
     * @return the internal column type value
     */
    public String getValue() {
      return value;
    }

    /**
     * Return the display label.
     *
     * @return the display label
     */
    @Override
    public String toString() {
      // The combo renders this label, while getValue carries the internal type string.
      return display;
    }
  }
}
