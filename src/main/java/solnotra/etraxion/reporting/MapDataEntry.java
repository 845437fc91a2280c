package solnotra.etraxion.reporting;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Key and Value fields for one map entry. It is never shown itself: its content pane is put
 * into an option pane and the fields are read after that closes.
 */
public class MapDataEntry extends JDialog {

  private final JTextField keyField = new JTextField(20);
  private final JTextField valueField = new JTextField(20);

  /**
   * Only the two-by-two panel built here is ever displayed; this dialog's own title and frame
   * never appear.
   */
  public MapDataEntry(JDialog owner) {
    super(owner, "Enter map values");
    JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(new JLabel("Key:"));
    panel.add(keyField);
    panel.add(new JLabel("Value:"));
    panel.add(valueField);
    setContentPane(panel);
  }

  /**
   * Texts are returned as typed, untrimmed, and may be empty.
   */
  public String getKey() {
    return keyField.getText();
  }

  public String getValue() {
    return valueField.getText();
  }
}
