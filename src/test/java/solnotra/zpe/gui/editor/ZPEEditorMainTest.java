package solnotra.zpe.gui.editor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.gui.GuiTestSupport;
import solnotra.zpe.gui.ZPEConsole;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.zpe.gui.GuiTestSupport.find;
import static solnotra.zpe.gui.GuiTestSupport.menuItem;
import static solnotra.zpe.gui.GuiTestSupport.waitFor;

/**
 * The editor (`zpe -g file`): it opens, edits and saves a file, and debugs the code in the
 * console with the variable watch window.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZPEEditorMainTest {

  @TempDir
  static Path home;
  static String installPath;
  ZPEEditorMain editor;

  @BeforeAll
  static void install() throws Exception {
    installPath = ZPEInstance.INSTALL_PATH;
    ZPEInstance.INSTALL_PATH = home + File.separator;
    GuiTestSupport.writeZpeJar(home);
  }

  @AfterAll
  static void restore() {
    ZPEInstance.INSTALL_PATH = installPath;
  }

  @AfterEach
  void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  private ZPEEditorMain start(Path file) throws Exception {
    ZPEEditor.StartEditor(file.toString(), false);
    for (Window w : Window.getWindows()) {
      if (w instanceof ZPEEditorMain && w.isShowing()) {
        return (ZPEEditorMain) w;
      }
    }
    throw new AssertionError("The editor did not open");
  }

  @Test
  void opensEditsAndSavesAFile() throws Exception {
    Path file = home.resolve("greet.yas");
    Files.writeString(file, "print(\"hi\")\n");
    editor = start(file);
    SwingUtilities.invokeAndWait(() -> {
      assertEquals("print(\"hi\")\n", editor.getEditor().getText());
      assertEquals("ZPE Editor - greet.yas", editor.getTitle());
      editor.getEditor().setCaretPosition(editor.getEditor().getDocument().getLength());
      editor.doReplacement("print(\"again\")\n");
      assertEquals("ZPE Editor - greet.yas *", editor.getTitle());
      assertTrue(editor.save());
      assertEquals("ZPE Editor - greet.yas", editor.getTitle());
    });
    assertEquals("print(\"hi\")\nprint(\"again\")\n", Files.readString(file));
    List<String> recent = ZPEEditor.getRecentFiles("");
    assertEquals(file.toString(), recent.get(recent.size() - 1), "the newest recent file");
  }

  @Test
  void cancelInTheZenServerAndLoginDialogsStopsThere() throws Exception {
    editor = start(Files.writeString(home.resolve("cancel.yas"), ""));
    for (String item : new String[]{"ZEN server...", "Open from ZPE Online..."}) {
      SwingUtilities.invokeLater(() -> menuItem(editor.getMenu(), item).doClick());
      JDialog[] dialog = new JDialog[1];
      waitFor(item, () -> (dialog[0] = optionDialog()) != null);
      SwingUtilities.invokeAndWait(() -> {
        find(dialog[0], JTextField.class).forEach(f -> f.setText("5"));
        find(dialog[0], JButton.class).stream().filter(b -> b.getText().equals("Cancel")).findFirst().orElseThrow().doClick();
      });
      waitFor("the dialog to close", () -> !dialog[0].isShowing());
      SwingUtilities.invokeAndWait(() -> assertNull(optionDialog(), "nothing follows Cancel in " + item));
    }
  }

  private static JDialog optionDialog() {
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
        return (JDialog) w;
      }
    }
    return null;
  }

  @Test
  void debugsInTheConsoleWithTheWatchWindow() throws Exception {
    Path file = home.resolve("debug.yas");
    Files.writeString(file, "function main()\n  $x = 6 * 7\n  #breakpoint#\n  print(\"After the breakpoint\")\nend function\n");
    editor = start(file);
    SwingUtilities.invokeAndWait(() -> menuItem(editor.getMenu(), "Debug in console").doClick());
    ZPEVariableWatchWindow watch = ZPEVariableWatchWindow.getInstance();
    waitFor("the watch window", () -> {
      JTable vars = find(watch.getContentPane(), JTable.class).get(0);
      for (int row = 0; row < vars.getRowCount(); row++) {
        if ("$x".equals(String.valueOf(vars.getValueAt(row, 0))) && "42".equals(String.valueOf(vars.getValueAt(row, 3)))) {
          return watch.isShowing();
        }
      }
      return false;
    });
    SwingUtilities.invokeAndWait(() -> {
      for (JButton b : find(watch.getContentPane(), JButton.class)) {
        if (b.getText().equals("Continue")) {
          b.doClick();
        }
      }
    });
    waitFor("the rest of the program", () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof ZPEConsole && find((ZPEConsole) w, ConsoleOutputTextArea.class).get(0).getText().contains("After the breakpoint")) {
          return true;
        }
      }
      return false;
    });
  }
}
