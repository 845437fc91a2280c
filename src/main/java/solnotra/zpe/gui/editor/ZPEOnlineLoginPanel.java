/*
 * Asks for a username and password in a modal dialog built from this frame's content pane. The
 * constructor places a logo on the right and two label-and-field rows in the middle. display then
 * shows that pane inside a JOptionPane and reads the same fields back after it closes. The frame
 * itself is never made visible.
 */
package solnotra.zpe.gui.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ZPEOnlineLoginPanel extends JFrame {
  
  private static final long serialVersionUID = 90264984302887597L;
  private final JTextField usernameField = new JTextField();
  private final JPasswordField passwordField = new JPasswordField(12);
  /**
   * Owner of the dialog created in display.
   */
  JFrame parent;

  public ZPEOnlineLoginPanel(JFrame parent) {
    this.parent = parent;
    setTitle("ZPE Online login");
    setSize(new Dimension(365, 165));
    setMaximumSize(new Dimension(365, 165));
    getContentPane().setLayout(new BorderLayout(0, 0));

    JPanel panel_2 = new JPanel();
    getContentPane().add(panel_2, BorderLayout.EAST);
    panel_2.setLayout(new BorderLayout(0, 0));

    JLabel img = new JLabel();

    img.setIcon(new ImageIcon(ZPEOnlineLoginPanel.class.getResource(
        "/files/ZPELogoLighter.png")));
    img.setVerticalAlignment(SwingConstants.TOP);

    panel_2.add(img);

    JPanel panel = new JPanel();
    getContentPane().add(panel, BorderLayout.CENTER);
    panel.setLayout(new GridLayout(0, 1, 0, 0));
    JPanel panel1 = new JPanel();

    // FlowLayout keeps each label and field on one line, unlike the stacked label-over-field rows
    // of the server settings form.
    panel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

    panel1.add(new JLabel("Username: "));
    usernameField.setColumns(12);
    panel1.add(usernameField);
    panel.add(panel1);
    JPanel panel2 = new JPanel();
    panel2.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    panel2.add(new JLabel("Password: "));
    panel2.add(passwordField);
    panel.add(panel2);

    JPanel panel_1 = new JPanel();
    getContentPane().add(panel_1, BorderLayout.NORTH);

    JLabel lblNewLabel = new JLabel("Please insert your login information for ZPE Online.");
    panel_1.add(lblNewLabel);

  }

  /**
   * Blocks until the dialog closes. Both fields are returned only when Submit ended it; Cancel or
   * the close box gives null.
   */
  public Map<String, String> display() {
    Map<String, String> output = new HashMap<>();
    // The Submit and Cancel strings replace the default button, so op.getValue() holds the chosen
    // string; closing the window leaves it holding neither.
    JOptionPane op = new JOptionPane(getContentPane(), JOptionPane.WARNING_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, new String[] { "Submit", "Cancel" });

    JDialog dlg = op.createDialog(parent, "ZPE Online login");

    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setVisible(true);
    if (!"Submit".equals(op.getValue())) {
      return null;
    }
    output.put("username", usernameField.getText());
    // The password characters are copied into a String for the map.
    output.put("password", new String(passwordField.getPassword()));
    return output;
  } 
  
}
