/*
 * A modal password prompt: setVisible(true) blocks until OK or Cancel closes it, and the caller
 * then checks isConfirmed before using getPassword.
 */
package solnotra.etraxion.reporting;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog that asks for a file password; the result is read back after the dialog closes.
 */
public class PasswordEntryDialog extends JDialog {

  private final JPasswordField passwordField = new JPasswordField(20);
  /**
   * Set only by OK; Cancel and the window's close button leave it false.
   */
  private boolean confirmed = false;

  public PasswordEntryDialog(Frame owner) {
    super(owner, "Password", true);
    setLayout(new BorderLayout());

    JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
    inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    inputPanel.add(new JLabel("Enter the password:"), BorderLayout.NORTH);
    inputPanel.add(passwordField, BorderLayout.CENTER);

    BalfButton okButton = new BalfButton("OK", -1);
    BalfButton cancelButton = new BalfButton("Cancel", -1);
    okButton.addActionListener(e -> {
      confirmed = true;
      dispose();
    });
    cancelButton.addActionListener(e -> dispose());

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    add(inputPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
    // Pressing Enter in the password field counts as OK.
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(owner);
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public String getPassword() {
    // Returns whatever was typed, even after Cancel, which is why callers check isConfirmed first.
    return new String(passwordField.getPassword());
  }
}
