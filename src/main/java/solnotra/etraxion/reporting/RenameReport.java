package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for a new document name; the result is read back after the dialog closes.
 */
public class RenameReport extends JDialog {
    private String newName = null;
    private final JTextField nameField;

    /**
     * Instantiates the RenameReport object
     * @param parent The JFrame parent
     * @param currentName The current name of the document
     */
    public RenameReport(JFrame parent, String currentName) {
        // The dialog is modal, so setVisible(true) blocks until dispose() is called, and the
        // caller can then read newName.
        super(parent, "Rename", true);
        setLayout(new BorderLayout());
        setSize(300, 180);
        setLocationRelativeTo(parent);

        JLabel label = new JLabel("Enter new name:");
        // A null current name is shown as an empty field rather than passed to JTextField.
        nameField = new JTextField(currentName != null ? currentName : "", 20);

        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        inputPanel.add(label, BorderLayout.NORTH);
        inputPanel.add(nameField, BorderLayout.CENTER);

        BalfButton okButton = new BalfButton("OK", -1);
        BalfButton cancelButton = new BalfButton("Cancel", -1);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        add(inputPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Pressing Enter in the field triggers OK, so the typed name is accepted without a click.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(e -> {
            // The name is trimmed, so an all-space entry comes back as an empty string, not null;
            // callers must handle "" themselves.
            newName = nameField.getText().trim();
            dispose();
        });

        cancelButton.addActionListener(e -> {
            newName = null;
            dispose();
        });

        // Closing the window with the title bar counts as a cancel and leaves newName null.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                newName = null;
            }
        });
    }

    /**
     * Returns the new name for the document
     * @return The new name or null if cancelled
     */
    public String getNewName() {
        return newName;
    }

    /**
     * Static helper method to show the dialog and return the new name
     * @param parent The JFrame parent
     * @param currentName The current name of the document
     * @return The new name or null if cancelled
     */
    public static String showRenameDialog(JFrame parent, String currentName) {
        // This call returns only after the modal dialog is disposed, so getNewName sees the final
        // choice.
        RenameReport dialog = new RenameReport(parent, currentName);
        dialog.setVisible(true);
        return dialog.getNewName();
    }
}
