package solnotra.zpe.gui;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ConsoleOutputTextArea;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.zpe.gui.GuiTestSupport.menuItem;
import static solnotra.zpe.gui.GuiTestSupport.find;
import static solnotra.zpe.gui.GuiTestSupport.waitFor;

/**
 * The console (`zpe -g --console`, and the editor's Run) runs code as a child `zpe.jar -r` and
 * shows what it prints.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZPEConsoleTest {

  @TempDir
  static Path home;
  static String installPath;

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

  @Test
  void runsAFileAndShowsItsOutput() throws Exception {
    Path script = home.resolve("hello.yas");
    Files.writeString(script, "function main()\n  print(\"Hello from the console\")\nend function\n");
    ZPEConsole[] console = new ZPEConsole[1];
    SwingUtilities.invokeAndWait(() -> {
      console[0] = new ZPEConsole(5);
      console[0].runCode(script, false, new ZPEString[0], false);
    });
    waitFor("the program's output", () -> console[0].consoleOutput.getText().contains("Hello from the console")
        && console[0].consoleOutput.getText().contains("Process exited with code 0"));
    SwingUtilities.invokeAndWait(console[0]::dispose);
  }

  @Test
  void takesInputTypedIntoThePane() throws Exception {
    ZPEConsole[] console = new ZPEConsole[1];
    SwingUtilities.invokeAndWait(() -> {
      console[0] = new ZPEConsole(5);
      console[0].runCode("print(\"Hello \" & Input::read_line(\"Your name? \"))", false, new ZPEString[0], false);
    });
    SwingUtilities.invokeAndWait(() -> {
      ConsoleOutputTextArea pane = console[0].consoleOutput;
      for (char c : "Ada".toCharArray()) {
        pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
      }
      pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    });
    waitFor("the answer", () -> console[0].consoleOutput.getText().contains("Your name? Hello Ada"));
    SwingUtilities.invokeAndWait(console[0]::dispose);
  }

  @Test
  void debugThisCodeRunsTheLastCodeAgain() throws Exception {
    ZPEConsole[] console = new ZPEConsole[1];
    SwingUtilities.invokeAndWait(() -> {
      console[0] = new ZPEConsole(5);
      console[0].runCode("print(\"once more\")", false, new ZPEString[0], false);
    });
    waitFor("the first run", () -> console[0].consoleOutput.getText().contains("Process exited with code 0"));
    SwingUtilities.invokeAndWait(() -> menuItem(find(console[0].getContentPane(), javax.swing.JMenuBar.class).get(0), "Debug this code").doClick());
    waitFor("the debug run", () -> console[0].consoleOutput.getText().contains("Opening debug server")
        && console[0].consoleOutput.getText().contains("Process exited with code 0"));
    assertTrue(console[0].consoleOutput.getText().contains("once more"), console[0].consoleOutput.getText());
    SwingUtilities.invokeAndWait(console[0]::dispose);
  }
}
