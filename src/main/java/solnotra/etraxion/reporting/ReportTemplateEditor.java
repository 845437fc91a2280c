package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * Modal editor that writes the edited report template back into parent.template when saved.
 */
public class ReportTemplateEditor extends JDialog {
    private final JTextArea editorArea;
    private final JList<String> columnList;

    /**
     * Constructs the ReportTemplateEditor.
     * @param parent The parent frame.
     * @param columnHeaders Array of column names to display in the list.
     */
    public ReportTemplateEditor(ReportBuilderMain parent, String[] columnHeaders) {
        super(parent, "Edit Report Template", true);
        setSize(600, 400);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JLabel reminder = new JLabel("<html><p><b>Note:</b> If you put a <code>!</code> in the placeholder it will capitalise the "
                + "word, whereas a <code>?</code> will lowercase it; <code>!!</code> and <code>??</code> change the whole word. E.g. <code>${!Forename}</code> will capitalise "
                + "the first letter of the forename field.</p></html>");
        reminder.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        add(reminder, BorderLayout.NORTH);

        // Set up the editor text area
        editorArea = new JTextArea();
        editorArea.setLineWrap(true);
        editorArea.setWrapStyleWord(true);
        // Starts from the parent's current template, so editing changes it in place only when Save
        // is pressed.
        editorArea.setText(parent.template);

        // Scroll pane for the editor
        JScrollPane textScrollPane = new JScrollPane(editorArea);
        textScrollPane.setPreferredSize(new Dimension(350, 300));
        add(textScrollPane, BorderLayout.CENTER);

        // Set up column list
        columnList = new JList<>(columnHeaders);
        columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane listScrollPane = new JScrollPane(columnList);
        listScrollPane.setPreferredSize(new Dimension(200, 300));
        add(listScrollPane, BorderLayout.EAST);

        // Double-click to insert placeholder
        columnList.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // A double-click inserts "${Column}" at the caret, e.g. choosing "Forename"
                // inserts "${Forename}".
                if (e.getClickCount() == 2) {
                    String selected = columnList.getSelectedValue();
                    if (selected != null) {
                        String placeholder = "${" + selected + "}";
                        editorArea.insert(placeholder, editorArea.getCaretPosition());
                    }
                }
            }
        });

        // Set up the save button
        BalfButton saveButton = new BalfButton("Save", 30);
        saveButton.disableDarkMode();
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.add(saveButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Handle save action
        saveButton.addActionListener(e -> {
            String template = editorArea.getText();
            JOptionPane.showMessageDialog(this, "Saved.");
            // The template is stored only on Save; closing the window some other way discards the
            // edits.
            parent.template = template;
            dispose();
        });
    }

    /**
     * Opens the ReportTemplateEditor as a modal dialog.
     * @param parent The parent frame.
     * @param columnHeaders Array of column names to display in the list.
     */
    public static void open(ReportBuilderMain parent, String[] columnHeaders) {
        ReportTemplateEditor editor = new ReportTemplateEditor(parent, columnHeaders);
        // Blocks until the modal dialog is disposed.
        editor.setVisible(true);
    }
}
