/*
 * Non-modal Find & Replace window that searches a DataTable cell by cell, row by row, against each
 * cell's toString text, with or without matching case. Find Next walks forward from a remembered
 * position and selects the next matching cell. Replace rewrites only the currently selected cell,
 * which is normally the one Find Next just selected. Replace All rewrites every matching cell and
 * reports how many cells changed. The remembered position is read and written only by the
 * constructor, findNext and reset.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FindReplaceDialog extends JDialog {
    private final DataTable table;
    private final JTextField searchField, replaceField;
    private final JCheckBox matchCase;
    private final BalfButton findNextButton, replaceButton, replaceAllButton;
    /**
     * Position of the last match; a column of -1 means the next search starts at column 0 of
     * lastRow, so (0, -1) starts at the top-left cell.
     */
    private int lastRow = 0, lastCol = -1;

    public FindReplaceDialog(JFrame parent, DataTable table) {
        // Non-modal (false), so the user can keep working in the table while the dialog is open.
        super(parent, "Find & Replace", false);
        this.table = table;
        this.searchField = new JTextField(15);
        this.replaceField = new JTextField(15);
        this.matchCase = new JCheckBox("Match case");
        this.findNextButton = new BalfButton("Find Next", 15);
        this.replaceButton = new BalfButton("Replace", 15);
        this.replaceAllButton = new BalfButton("Replace All", 15);

        JPanel fieldPanel = new JPanel(new GridLayout(3, 2, 5, 5));
        fieldPanel.add(new JLabel("Find:"));
        fieldPanel.add(searchField);
        fieldPanel.add(new JLabel("Replace with:"));
        fieldPanel.add(replaceField);
        fieldPanel.add(matchCase);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(findNextButton);
        buttonPanel.add(replaceButton);
        buttonPanel.add(replaceAllButton);

        setLayout(new BorderLayout());
        add(fieldPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        setSize(400, 150);
        setLocationRelativeTo(parent);

        // Wire up buttons
        findNextButton.addActionListener(e -> findNext());
        replaceButton.addActionListener(e -> replace());
        replaceAllButton.addActionListener(e -> replaceAll());
    }

    /**
     * Without Match case, both strings are lower-cased before contains, so "Total" matches a
     * search for "TOT".
     */
    private boolean isMatch(String cellValue, String searchText) {
        return matchCase.isSelected() ? cellValue.contains(searchText) : cellValue.toLowerCase().contains(searchText.toLowerCase());
    }

    private void findNext() {
        String searchText = searchField.getText();
        // An empty search is ignored, because every string contains "" and would otherwise match
        // every cell.
        if (searchText.isEmpty()) return;

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();

        for (int row = lastRow; row < rowCount; row++) {
            // Only the row where the last match was found resumes after that match's column; later
            // rows start at column 0. For example, a last match at (2, 3) in a 5-column table
            // continues at (2, 4) and then at (3, 0).
            for (int col = (row == lastRow) ? lastCol + 1 : 0; col < colCount; col++) {
                Object val = table.getValueAt(row, col);
                if (val != null && isMatch(val.toString(), searchText)) {
                    table.changeSelection(row, col, false, false);
                    table.setHighlightedCell(row, col);
                    // Storing the match position makes the next Find Next press start just after
                    // this cell rather than finding it again.
                    lastRow = row;
                    lastCol = col;
                    return;
                }
            }
        }

        JOptionPane.showMessageDialog(this, "No more matches found.", "Find", JOptionPane.INFORMATION_MESSAGE);
        // Once the scan reaches the end without a match, the position is reset, so the next press
        // wraps round to the top. This also covers a lastRow beyond the current row count, where
        // the loop never runs.
        lastRow = 0;
        lastCol = -1; // Reset search
    }

    private void replace() {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        // Works on the table's selection rather than the search position, so the user can also
        // pick a cell by hand before pressing Replace.
        if (row == -1 || col == -1) return;

        Object val = table.getValueAt(row, col);
        if (val == null) return;

        String search = searchField.getText();
        String replace = replaceField.getText();
        String cellText = val.toString();
        if (search.isEmpty()) return;

        if (isMatch(cellText, search)) {
            // Every occurrence in the cell is replaced, not just the first. The case-insensitive
            // branch quotes the search with Pattern.quote and the replacement with
            // Matcher.quoteReplacement, so regex symbols and $ or \ are taken literally. For
            // example, "Abc abc" with "abc" replaced by "x" becomes "x x".
            String updated = matchCase.isSelected()
                    ? cellText.replace(search, replace)
                    : cellText.replaceAll("(?i)" + Pattern.quote(search), Matcher.quoteReplacement(replace));
            table.setValueAt(updated, row, col);
        }
    }

    private void replaceAll() {
        String search = searchField.getText();
        String replace = replaceField.getText();
        if (search.isEmpty()) return;

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        // Counts cells changed, not occurrences: a cell "aa" with the search "a" adds one.
        int replacements = 0;

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                Object val = table.getValueAt(row, col);
                if (val != null && isMatch(val.toString(), search)) {
                    String updated = matchCase.isSelected()
                            ? val.toString().replace(search, replace)
                            : val.toString().replaceAll("(?i)" + Pattern.quote(search), Matcher.quoteReplacement(replace));
                    table.setValueAt(updated, row, col);
                    replacements++;
                }
            }
        }

        JOptionPane.showMessageDialog(this, replacements + " replacements made.");
    }

    /**
     * Lets a caller restart Find Next from the top-left cell.
     */
    public void reset() {
        lastRow = 0;
        lastCol = -1;
    }
}
