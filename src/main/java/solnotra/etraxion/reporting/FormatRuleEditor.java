/*
 * Modal dialog for viewing, adding and removing the formatting rules of a single DataTable column.
 * Each rule has a rule text, a text colour, a background colour and an integer priority. The
 * constructor copies the column's FormatRule objects into an editable four-column table model,
 * turning the colours into hex strings. Add Rule appends a row from a popup form, and Remove
 * Selected deletes one row. Save turns every row into a map, JSON-encodes the list and hands the
 * text back to the column before closing. Cancel closes without writing anything back.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class FormatRuleEditor extends JDialog {
    private JTable ruleTable;
    private DefaultTableModel model;
    private final DataTable.DataColumn columnData;

    public FormatRuleEditor(JFrame parent, DataTable.DataColumn columnData) {
        // Modal (true), so the caller is blocked until Save or Cancel closes the dialog.
        super(parent, "Edit Formatting Rules", true);
        this.columnData = columnData;

        setLayout(new BorderLayout(10, 10));
        setSize(600, 300);
        setLocationRelativeTo(parent);

        // Setup table model
        model = new DefaultTableModel(new String[]{"Rule", "Colour", "Background", "Priority"}, 0);
        ruleTable = new JTable(model);

        // Populate model from column formatting rules
        try {
            for(int i = 0; i < columnData.getFormattingRules().length(); i++){
                DataTable.FormatRule formatRule = columnData.getFormatRules().get(i);

                // Colours are shown as lowercase "#rrggbb"; for example, a colour of (255, 128, 0)
                // becomes "#ff8000". Alpha is dropped.
                String hexColour = String.format("#%02x%02x%02x",
                        formatRule.color.getRed(),
                        formatRule.color.getGreen(),
                        formatRule.color.getBlue());

                String hexColour2 = String.format("#%02x%02x%02x",
                        formatRule.background.getRed(),
                        formatRule.background.getGreen(),
                        formatRule.background.getBlue());


                model.addRow(new Object[]{formatRule.rule, hexColour, hexColour2, formatRule.priority});
            }
        } catch (Exception e){

        }

        // Add scrollable table
        add(new JScrollPane(ruleTable), BorderLayout.CENTER);

        // Buttons panel
        JPanel buttonBar = new JPanel();
        JButton addRule = new JButton("Add Rule");
        JButton removeRule = new JButton("Remove Selected");
        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");

        // Add listeners
        addRule.addActionListener(e -> showAddRuleDialog());
        removeRule.addActionListener(e -> {
            int row = ruleTable.getSelectedRow();
            if (row != -1) {
                // Removes only the first selected row; nothing happens when no row is selected
                // (-1).
                model.removeRow(row);
            }
        });
        save.addActionListener(e -> {
            // Each row becomes a map with the keys rule, color, background and priority. Values go
            // through toString, because cells edited in the table hold Strings while rows added by
            // the popup hold an Integer priority.
            ZPEList output = new ZPEList();

            for (int row = 0; row < model.getRowCount(); row++) {
                ZPEMap ruleMap = new ZPEMap();
                ruleMap.put(new ZPEString("rule"), new ZPEString(model.getValueAt(row, 0).toString()));
                ruleMap.put(new ZPEString("color"), new ZPEString(model.getValueAt(row, 1).toString()));
                ruleMap.put(new ZPEString("background"), new ZPEString(model.getValueAt(row, 2).toString()));
                // A priority that is not a whole number makes parseInt throw
                // NumberFormatException. In that case setFormattingRules and dispose are not
                // reached and the dialog stays open.
                ruleMap.put(new ZPEString("priority"), new ZPENumber(Integer.parseInt(model.getValueAt(row, 3).toString())));
                output.add(ruleMap);
            }

            ZenithJSONParser parser = new ZenithJSONParser();
            // The whole rule list is replaced by the JSON text of the current table. Rows removed
            // in the dialog are therefore dropped from the column when it is saved.
            columnData.setFormattingRules(parser.jsonEncode(output));

            dispose();
        });
        cancel.addActionListener(e -> dispose());

        // Arrange buttons
        buttonBar.add(addRule);
        buttonBar.add(removeRule);
        buttonBar.add(save);
        buttonBar.add(cancel);
        add(buttonBar, BorderLayout.SOUTH);
    }

    private void showAddRuleDialog() {
        // Popup form for adding a new rule
        JTextField ruleField = new JTextField();
        JTextField priorityField = new JTextField("0");

        JButton colourPicker = new JButton("Pick Colour");
        JPanel colourPickerPanel = new JPanel();

        JButton backgroundPicker = new JButton("Pick Colour");
        JPanel backgroundPickerPanel = new JPanel();

        // Colours are held in one-element arrays so the picker lambdas can change them; a local
        // Color variable could not be reassigned from inside a lambda. Red and green are the
        // defaults if the user never opens a picker.
        Color[] selectedColour = new Color[]{Color.RED};
        Color[] selectedBackground = new Color[]{Color.GREEN};

        // The square panel has no content of its own; its background is the live preview of the
        // chosen colour.
        colourPickerPanel.setSize(new Dimension(50, 50));
        colourPickerPanel.setPreferredSize(new Dimension(50, 50));
        colourPickerPanel.setBackground(selectedColour[0]);

        backgroundPickerPanel.setSize(new Dimension(50, 50));
        backgroundPickerPanel.setPreferredSize(new Dimension(50, 50));
        backgroundPickerPanel.setBackground(selectedBackground[0]);

        colourPicker.addActionListener((a) -> {
            Color chosen = JColorChooser.showDialog(this, "Pick Colour", selectedColour[0]);
            // JColorChooser returns null when the chooser is cancelled, so the previous colour and
            // its preview are kept.
            if (chosen != null) {
                selectedColour[0] = chosen;
                colourPickerPanel.setBackground(chosen);
            }
        });

        backgroundPicker.addActionListener((a) -> {
            Color chosen = JColorChooser.showDialog(this, "Pick Colour", selectedBackground[0]);
            if (chosen != null) {
                selectedBackground[0] = chosen;
                backgroundPickerPanel.setBackground(chosen);
            }
        });

        JPanel outerPanel = new javax.swing.JPanel(new BorderLayout());
        JPanel panel1 = new javax.swing.JPanel(new GridLayout(2, 2));
        JPanel panel2 = new javax.swing.JPanel(new GridLayout(2, 3));

        panel1.add(new JLabel("Rule:"));
        panel1.add(ruleField);

        panel1.add(new JLabel("Priority:"));
        panel1.add(priorityField);

        panel2.add(new JLabel("Colour:"));
        panel2.add(colourPickerPanel);
        panel2.add(colourPicker);

        panel2.add(new JLabel("Background:"));
        panel2.add(backgroundPickerPanel);
        panel2.add(backgroundPicker);

        outerPanel.add(panel1, BorderLayout.NORTH);
        outerPanel.add(panel2, BorderLayout.SOUTH);

        int result = JOptionPane.showConfirmDialog(this, outerPanel,
                "Add New Formatting Rule", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // A row is only added on OK; Cancel or closing the popup discards the form. The colours
        // use the same "#rrggbb" form as the rows loaded in the constructor, so Save treats both
        // kinds of row alike.
        if (result == JOptionPane.OK_OPTION) {
            String hexColour = String.format("#%02x%02x%02x",
                    selectedColour[0].getRed(),
                    selectedColour[0].getGreen(),
                    selectedColour[0].getBlue());

            String hexColour2 = String.format("#%02x%02x%02x",
                    selectedBackground[0].getRed(),
                    selectedBackground[0].getGreen(),
                    selectedBackground[0].getBlue());

            String ruleText = ruleField.getText().trim();
            String priorityStr = priorityField.getText().trim();
            // The rule text is trimmed. An empty or non-numeric priority makes parseInt throw, and
            // then no row is added.
            model.addRow(new Object[]{ruleText, hexColour, hexColour2, Integer.parseInt(priorityStr)});
        }
    }
}
