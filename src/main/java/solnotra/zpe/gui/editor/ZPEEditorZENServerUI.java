/*
 * Collects server settings (port, permission level and password) in a form and shows it as a modal
 * option dialog. The frame itself is never shown. display embeds its content pane in a
 * JOptionPane, so the constructor must have built the fields first, and the same field objects are
 * read back once the dialog closes.
 */
package solnotra.zpe.gui.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ZPEEditorZENServerUI extends JFrame {
  
  private static final long serialVersionUID = -314513574831819636L;
  /**
   * Owner of the dialog created in display.
   */
  JFrame parent;
  private final JTextField portField = new JTextField();
  private final JTextField permissionField = new JTextField();
  private final JPasswordField passwordField = new JPasswordField(12);

  public ZPEEditorZENServerUI(JFrame parent) {
    this.parent = parent;
    setTitle("ZPE Online login");
    setSize(new Dimension(365, 165));
    setMaximumSize(new Dimension(365, 165));

    getContentPane().setLayout(new BorderLayout(0, 0));

    JPanel panel = new JPanel();
    panel.setBorder(new EmptyBorder(0, 10, 3, 10));
    getContentPane().add(panel, BorderLayout.CENTER);
    // One column of stacked rows. Each row panel below has two grid rows, so its label sits above
    // its field.
    panel.setLayout(new GridLayout(0, 1, 0, 0));
    JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayout(2, 0, 0, 0));
    panel1.add(new JLabel("Port number: "));
    portField.setColumns(12);
    panel1.add(portField);
    panel.add(panel1);
    JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayout(2, 0, 0, 0));
    panel2.add(new JLabel("Permission level (min 0, max 5): "));
    panel2.add(permissionField);
    panel.add(panel2);
    JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayout(2, 0, 0, 0));
    panel3.add(new JLabel("Password"));
    panel3.add(passwordField);
    panel.add(panel3);

    JPanel panel_1 = new JPanel();
    getContentPane().add(panel_1, BorderLayout.NORTH);

    JLabel lblNewLabel = new JLabel("The following are server settings.");
    panel_1.add(lblNewLabel);

  }

  /**
   * The modal dialog makes setVisible block until it closes. Unless Submit closed it, the port is
   * empty, so no server is started.
   */
  public Map<String, String> display() {
    Map<String, String> output = new HashMap<>();
    // The Submit and Cancel labels replace the standard buttons, so op.getValue() is the chosen
    // label string.
    JOptionPane op = new JOptionPane(getContentPane(), JOptionPane.PLAIN_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION, null, new String[] { "Submit", "Cancel" });

    JDialog dlg = op.createDialog(parent, "ZENServer settings");

    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setVisible(true);

    output.put("port", "Submit".equals(op.getValue()) ? portField.getText() : "");
    // Permission and password are returned as typed, even after Cancel, without any parsing.
    output.put("permission", permissionField.getText());
    output.put("password", new String(passwordField.getPassword()));

    return output;
  }

}
