/*
 * Window that gathers the inputs for generating one document per DataTable record from a .docx
 * template. The inputs are the template file, an output folder, the column indices picked in a
 * ColumnSelectionDialog, a filename prefix and whether each record gets its own folder. The browse
 * choices are kept in templatePath and outputPath, and the Create button stays disabled until both
 * are set. Create passes everything to ReportGenerator.generateIndividualReports and then tries to
 * open the output folder. The constructor makes the window visible itself, so creating it is
 * enough to show it.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MailMergeDialog extends JFrame {

    String templatePath;
    String outputPath;
    Color buttonColourDefault;
    BalfButton createButton;
    /**
     * Null until the picker returns a choice. Only the keys, which are column indices, are passed
     * on to report generation.
     */
    Map<Integer, String> selectedColumns = null;

    public MailMergeDialog(DataTable table) {
        super("Mail Merge");

        // Main panel with padding
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Form panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // The same constraints object is reused for every cell. This works because GridBagLayout
        // stores its own copy of the constraints on each add, so later changes to gridx and gridy
        // do not move earlier components.
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Row 1 - Select Template
        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Select template:"), gbc);
        gbc.gridx = 1;
        BalfButton selectTemplateButton = new BalfButton("Browse...", 30);
        selectTemplateButton.disableDarkMode();
        formPanel.add(selectTemplateButton, gbc);

        selectTemplateButton.addActionListener((a) -> {

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open template");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));

            int result = fileChooser.showOpenDialog(null);

            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();

                // A non-.docx file leaves the earlier template and the button state unchanged.
                if (!selectedFile.getName().toLowerCase().endsWith(".docx")) {
                    return;
                }

                templatePath = selectedFile.getAbsolutePath();
                // createButton is assigned further down the constructor. That is only safe because
                // this lambda runs on a click after construction.
                createButton.setEnabled(outputPath != null);
            } else {
                // Cancelling the chooser clears a template chosen earlier and disables Create.
                templatePath = null;
                createButton.setEnabled(false);
            }
        });

        // Row 2 - Output Location
        gbc.gridx = 0;
        gbc.gridy = 1;
        formPanel.add(new JLabel("Output folder:"), gbc);
        gbc.gridx = 1;
        BalfButton selectFolderButton = new BalfButton("Browse...", 30);
        selectFolderButton.disableDarkMode();
        formPanel.add(selectFolderButton, gbc);

        selectFolderButton.addActionListener((e) -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Choose save location");
            // Only folders can be picked, and removing the all-files filter keeps the chooser
            // showing folders only.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            // Create is enabled once both the template and the folder are set.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File selectedDir = chooser.getSelectedFile();
                outputPath = selectedDir.getAbsolutePath();
                createButton.setEnabled(templatePath != null);
            } else {
                outputPath = null;
                createButton.setEnabled(false);
            }
        });

        // Row 3 - Column Selector
        gbc.gridx = 0;
        gbc.gridy = 2;
        formPanel.add(new JLabel("Select columns for names:"), gbc);
        gbc.gridx = 1;
        BalfButton selectColumns = new BalfButton("Pick columns...", 30);
        selectColumns.disableDarkMode();
        formPanel.add(selectColumns, gbc);

        // Row 4 - Prepend Input
        gbc.gridx = 0;
        gbc.gridy = 3;
        formPanel.add(new JLabel("Prepend to file:"), gbc);
        gbc.gridx = 1;
        JTextField prependField = new JTextField(20);
        formPanel.add(prependField, gbc);

        contentPanel.add(formPanel, BorderLayout.CENTER);

        // Bottom panel with checkbox and button
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // Checkbox
        JCheckBox folderPerRecord = new JCheckBox("Create a folder for each record?");
        bottomPanel.add(folderPerRecord, BorderLayout.WEST);
        // Button
        createButton = new BalfButton("Create", 7);
        createButton.setEnabled(false);
        // Both this listener and the one added below run on each click of Create.
        createButton.addActionListener((e) -> {
            System.out.println("Creating mail merge...");
        });

        JPanel createWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
        createWrapper.add(createButton);

        bottomPanel.add(createWrapper, BorderLayout.CENTER);
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        // Add listener for selecting columns

        selectColumns.addActionListener((j) -> {
            ColumnSelectionDialog dialog;

            // The picker is pre-seeded with the previous choice when there is one. Cancel (null)
            // keeps it.
            if (selectedColumns != null) {
                ArrayList<Integer> selected = new ArrayList<>(selectedColumns.keySet());
                dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, table, selected, false);
            } else {
                dialog = new ColumnSelectionDialog("Select columns to include in the report:", this, table, false);
            }

            // getSelectedColumns is read straight after setVisible returns.
            dialog.setVisible(true);
            if (dialog.getSelectedColumns() != null) {
                selectedColumns = dialog.getSelectedColumns();
            }
        });


        createButton.disableDarkMode();
        // Nothing is generated unless an output folder is set; Create is enabled only when the
        // template is set too.
        createButton.addActionListener((e) -> {
            // On top of the button's enabled state, generation is skipped here when no output
            // folder is set.
            if (outputPath != null) {
                try {

                    ArrayList<Integer> columns = new ArrayList<>();

                    // The keys are added in the map's iteration order. When no columns have ever
                    // been picked, columns 0 and 1 are used.
                    if (selectedColumns != null) {
                        for (Map.Entry<Integer, String> entry : selectedColumns.entrySet()) {
                            columns.add(entry.getKey());
                        }
                    } else {
                        columns.add(0);
                        columns.add(1);
                    }

                    ReportGenerator.generateIndividualReports(templatePath, outputPath, table, table.getColumnData(), folderPerRecord.isSelected(), prependField.getText(), columns);
                } catch (IOException ex) {
                    // An IOException from generation is rethrown unchecked, so the output folder
                    // is not opened after a failed run.
                    throw new RuntimeException(ex);
                }
                // Opening the folder is best effort: it is skipped where Desktop is unsupported,
                // and failures are ignored.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().open(new File(outputPath));
                    } catch (IOException ex) {
                        // Ignore
                    }
                }
            }
        });


        // Final setup
        setContentPane(contentPanel);
        // Closing releases only this window and does not end the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // pack sizes the window to its components' preferred sizes, and passing null to
        // setLocationRelativeTo centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);

        // Captured after the window is shown, so it holds the Create button's background as it was
        // first displayed.
        buttonColourDefault = createButton.getBackground();
    }
}
