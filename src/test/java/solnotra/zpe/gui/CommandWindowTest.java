/*
 * Opens a CommandWindow on the Swing event thread before each test and disposes it afterwards,
 * putting back System.out and System.err. enter types a line into the window's first text field,
 * sends an Enter key-release event, and reads back the first text area and the field. A successful
 * line shows its value and clears the field, while an error is shown and the line is kept.
 */
package solnotra.zpe.gui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.zpe.gui.GuiTestSupport.find;

/**
 * The quick command bar (`zpe -q`): Enter evaluates the line and shows its value.
 */
class CommandWindowTest {

  /**
   * Captured when JUnit creates the test instance, before open() builds the window, which replaces
   * both streams.
   */
  private final PrintStream out = System.out;
  private final PrintStream err = System.err;
  private CommandWindow window;

  @BeforeEach
  void open() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      window = new CommandWindow();
      window.setVisible(true);
    });
  }

  @AfterEach
  void close() throws Exception {
    SwingUtilities.invokeAndWait(window::dispose);
    // The window takes over the standard streams
    System.setOut(out);
    System.setErr(err);
  }

  /**
   * Returns the text area's contents and the field's remaining text. Both are read in the same
   * event-thread task that dispatched the key event.
   */
  private String[] enter(String line) throws Exception {
    String[] shown = new String[2];
    SwingUtilities.invokeAndWait(() -> {
      JTextField command = find(window.getContentPane(), JTextField.class).get(0);
      command.setText(line);
      command.dispatchEvent(new KeyEvent(command, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      shown[0] = find(window.getContentPane(), JTextArea.class).get(0).getText();
      shown[1] = command.getText();
    });
    return shown;
  }

  @Test
  void enterShowsTheValueOfTheLine() throws Exception {
    // 6 * 7 shows 42, and the field is cleared.
    assertArrayEquals(new String[]{"42", ""}, enter("6 * 7"));
  }

  @Test
  void aLineThatFailsShowsTheErrorAndKeepsTheLine() throws Exception {
    String[] shown = enter("6 *");
    assertTrue(shown[0].contains("Syntax error"), shown[0]);
    assertEquals("6 *", shown[1]);
  }
}
