package solnotra.zpe.gui;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ConsoleOutputTextArea;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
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
    // INSTALL_PATH is static, so it is saved here and restored after all tests for anything else
    // running in this JVM.
    installPath = ZPEInstance.INSTALL_PATH;
    ZPEInstance.INSTALL_PATH = home + File.separator;
    // The console starts this jar, so it must exist before any console is made.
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
    // Waiting for the exit line as well ensures the output is complete before lastCode is checked
    // and the window closed.
    waitFor("the program's output", () -> console[0].consoleOutput.getText().contains("Hello from the console")
        && console[0].consoleOutput.getText().contains("Process exited with code 0"));
    assertTrue(console[0].lastCode.contains("Hello from the console"));
    SwingUtilities.invokeAndWait(console[0]::dispose);
  }

  @Test
  void startedWithAFileRunsItAndSavesItsOutput() throws Exception {
    Path script = Files.writeString(home.resolve("start.yas"), "print(\"Started with a file\")\n");
    // startConsole returns no window, so the newest showing ZPEConsole is taken.
    SwingUtilities.invokeAndWait(() -> ZPECore.startConsole(new String[]{"-g", script.toString(), "--console"}));
    ZPEConsole console = (ZPEConsole) Arrays.stream(Window.getWindows()).filter(w -> w instanceof ZPEConsole && w.isShowing()).reduce((a, b) -> b).orElseThrow();
    waitFor("the file's output", () -> console.consoleOutput.getText().contains("Started with a file"));
    // invokeLater, not invokeAndWait: the modal file chooser blocks the click until closed, so
    // waiting on it would never return.
    SwingUtilities.invokeLater(() -> menuItem(find(console.getContentPane(), JMenuBar.class).get(0), "Save output").doClick());
    waitFor("the file chooser", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && !find((Container) w, JFileChooser.class).isEmpty()));
    SwingUtilities.invokeAndWait(() -> {
      JFileChooser fc = Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> find((Container) w, JFileChooser.class).stream()).findFirst().orElseThrow();
      fc.setSelectedFile(home.resolve("log.txt").toFile());
      fc.approveSelection();
    });
    waitFor("the saved output", () -> Files.exists(home.resolve("log.txt")));
    // The chosen name already ends in .txt, and no second extension is added.
    assertTrue(Files.notExists(home.resolve("log.txt.txt")));
    SwingUtilities.invokeAndWait(console::dispose);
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
        // Keys typed into the output pane become the child's input; Enter as KEY_PRESSED sends the
        // line.
        pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
      }
      pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    });
    // The expected text has the prompt followed directly by the output line.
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
    // The exit line is already present from the first run, so "Opening debug server" is what shows
    // the second run began.
    waitFor("the debug run", () -> console[0].consoleOutput.getText().contains("Opening debug server")
        && console[0].consoleOutput.getText().contains("Process exited with code 0"));
    assertTrue(console[0].consoleOutput.getText().contains("once more"), console[0].consoleOutput.getText());
    SwingUtilities.invokeAndWait(console[0]::dispose);
  }
}
