/*
 * Non-modal, read-only window showing report text with word wrap; setContent replaces that text
 * and is what refreshes it.
 */
package solnotra.etraxion.reporting;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only window showing the report of the selected row; the Report Builder refreshes it as the
 * selection changes.
 */
public class ReportView extends JDialog {

  private final JTextArea reportArea = new JTextArea();

  public ReportView(ReportBuilderMain owner, String report) {
    super(owner, "Report View", false);
    reportArea.setEditable(false);
    reportArea.setLineWrap(true);
    reportArea.setWrapStyleWord(true);
    // deriveFont keeps the area's font family and only sets plain style and 14-point size.
    reportArea.setFont(reportArea.getFont().deriveFont(Font.PLAIN, 14f));
    reportArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JScrollPane(reportArea));
    setContent(report);
    setSize(500, 400);
    setLocationRelativeTo(owner);
  }

  public void setContent(String report) {
    reportArea.setText(report);
    // Moving the caret to 0 keeps the view at the top of the new text instead of wherever the
    // caret last was.
    reportArea.setCaretPosition(0);
  }
}
