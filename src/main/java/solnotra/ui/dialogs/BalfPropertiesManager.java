/*
 * Builds a window that shows every string property as a row of a key label and an editor, and
 * remembers each editor by key in fieldMap. When Save is pressed, saveProperties reads those
 * editors back, writes their values into the same Properties object and stores it to sourceFile.
 * The constructor must fill fieldMap first, because saving only walks that map.
 */
package solnotra.ui.dialogs;

import solnotra.ui.components.BalfScrollbarPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BalfPropertiesManager extends JFrame {
    private final Properties properties;
    private final File sourceFile;
    /**
     * Maps each key to its JTextField or JComboBox, and keeps rows in the order they were added,
     * so saving visits keys in display order.
     */
    private final Map<String, JComponent> fieldMap = new LinkedHashMap<>();
    /**
     * Held as a field so saveProperties can repaint it around its message dialogs.
     */
    BalfScrollbarPane scrollPane;

    /**
     * This dialog is a convenient UI for quickly changing the values in a properties file.
     * It is not as pretty as the users' UI methods might be but is a functional way to get a pop-up screen in the application to change config.
     * @param properties the properties being the object to be changed
     * @param sourceFile the source file on disk this properties object relates to
     */
    public BalfPropertiesManager(Properties properties, File sourceFile) {
        super("Properties Editor");
        this.properties = properties;
        this.sourceFile = sourceFile;

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(400, 600);
        // Passing null centres the 400x600 window on the screen, so it must come after setSize.
        setLocationRelativeTo(null);

        JPanel panel = new JPanel(new GridBagLayout());
        scrollPane = new BalfScrollbarPane(panel);
        scrollPane.disableDarkMode();
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        // One constraints object is reused for every row: gridy goes up once per key, with the
        // label in column 0 and its editor in column 1.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;

        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            JLabel nameLabel = new JLabel(key);

            JComponent valueComponent;
            // Any case of true or false gets a combo box, so a stored "TRUE" is shown and later
            // saved as "true".
            if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                JComboBox<String> comboBox = new JComboBox<>(new String[]{"true", "false"});
                comboBox.setSelectedItem(value.toLowerCase());
                valueComponent = comboBox;
            } else {
                JTextField valueField = new JTextField(value, 20);
                valueComponent = valueField;
            }

            fieldMap.put(key, valueComponent);

            gbc.gridx = 0;
            panel.add(nameLabel, gbc);

            gbc.gridx = 1;
            panel.add(valueComponent, gbc);

            gbc.gridy++;
        }

        gbc.gridx = 0;
        // Below the last property, a glue row spans both columns and takes all spare height
        // (weighty 1.0), which keeps the rows packed at the top.
        gbc.gridy++;
        gbc.weighty = 1.0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createVerticalGlue(), gbc);

        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(this::saveProperties);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(saveButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Each editor's current text overwrites its key in properties. Keys with no editor keep their
     * values, and store then writes the whole object with the given header comment.
     */
    private void saveProperties(ActionEvent e) {
        try (FileOutputStream out = new FileOutputStream(sourceFile)) {
            for (Map.Entry<String, JComponent> entry : fieldMap.entrySet()) {
                String key = entry.getKey();
                JComponent comp = entry.getValue();
                String value;

                if (comp instanceof JTextField) {
                    value = ((JTextField) comp).getText();
                } else if (comp instanceof JComboBox) {
                    // If nothing is selected, an empty string is stored instead of null.
                    value = Objects.toString(((JComboBox<?>) comp).getSelectedItem(), "");
                } else {
                    continue;
                }

                properties.setProperty(key, value);
            }

            properties.store(out, "Updated Properties");
            scrollPane.repaint();
            JOptionPane.showMessageDialog(this, "Properties saved successfully.");
            scrollPane.repaint();
            // The window closes only after a successful store. On IOException it stays open and
            // keeps the edited values.
            dispose();
        } catch (IOException ex) {
            scrollPane.repaint();
            JOptionPane.showMessageDialog(this, "Error saving properties: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            scrollPane.repaint();
        }
    }
}
