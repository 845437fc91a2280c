package solnotra.zpe.gui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Window;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static solnotra.zpe.gui.GuiTestSupport.find;
import static solnotra.zpe.gui.GuiTestSupport.menuItem;
import static solnotra.zpe.gui.GuiTestSupport.waitFor;

/**
 * The macro interface (eTraxion's Tools menu): a script runs with the host's linked objects, and
 * Validate Script reports on the code.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZPEMacroInterfaceTest {

  @Test
  void executesAndValidatesAScriptWithALinkedObject() throws Exception {
    ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
    ZPEObject greeter = ZPEKit.generateAnonymousObject(runtime, "greeter");
    greeter.setId("greeter");
    greeter.addProperty("name", new ZPEString("Ada"), 2);
    ZPEMacroInterface[] macros = new ZPEMacroInterface[1];
    SwingUtilities.invokeAndWait(() -> {
      macros[0] = new ZPEMacroInterface(runtime, new ZPEObject[]{greeter}, new HashMap<>());
      macros[0].setVisible(true);
      find(macros[0].getContentPane(), CodeEditorView.class).get(0).setText("print(\"Hello \" & greeter->name)\ngreeter->name = \"Bob\"");
      menuItem(find(macros[0].getContentPane(), JMenuBar.class).get(0), "Execute").doClick();
    });
    waitFor("the script's output", () -> find(macros[0].getContentPane(), JTextArea.class).get(0).getText().contains("Hello Ada"));
    assertEquals("Bob", greeter.getProperty("name").toString());

    SwingUtilities.invokeLater(() -> {
      find(macros[0].getContentPane(), CodeEditorView.class).get(0).setText("print(");
      menuItem(find(macros[0].getContentPane(), JMenuBar.class).get(0), "Validate Script").doClick();
    });
    JDialog[] report = new JDialog[1];
    waitFor("the validation report", () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
          report[0] = (JDialog) w;
        }
      }
      return report[0] != null;
    });
    SwingUtilities.invokeAndWait(() -> {
      assertEquals("Your code is invalid", find(report[0], JOptionPane.class).get(0).getMessage());
      report[0].dispose();
      macros[0].dispose();
    });
  }
}
