/*
 * Builds a `BalfMenuBar` with a menu that holds an item with a shortcut, a separator, a check item
 * and a submenu, plus a search box, then converts it with `toJMenuBar`. The checks show that the
 * copy keeps the structure and stays tied to the originals: clicks on the copy reach the
 * original's listeners and selection, and a later text change on the original appears on the copy.
 */
package solnotra.ui.components;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plain copy of eTraxion's menu bar that goes in the macOS screen menu bar.
 */
class BalfMenuBarTest {

  @Test
  void screenMenuCopyWorksTheOriginalItems() {
    BalfMenuBar bar = new BalfMenuBar(new Color(40, 75, 99), Color.white);
    BalfMenuBar.Menu file = new BalfMenuBar.Menu("File", bar);
    BalfMenuBar.MenuItem undo = new BalfMenuBar.MenuItem("Undo", bar);
    KeyStroke ctrlZ = KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    undo.setAccelerator(ctrlZ);
    BalfMenuBar.CheckBoxMenuItem darkMode = new BalfMenuBar.CheckBoxMenuItem("Dark Mode", bar);
    BalfMenuBar.Menu recent = new BalfMenuBar.Menu("Recent files", bar);
    recent.add(new BalfMenuBar.MenuItem("/r/a.db", bar));
    file.add(undo);
    file.add(new BalfMenuBar.Separator(bar));
    file.add(darkMode);
    file.add(recent);
    bar.add(file);
    // The search box is added to the bar, yet the plain copy still has exactly one menu.
    bar.addSearchBox();
    // A one-element array lets the listener lambda count clicks.
    int[] undone = {0};
    undo.addActionListener(e -> undone[0]++);

    JMenuBar plain = bar.toJMenuBar();
    assertEquals(1, plain.getMenuCount());
    JMenu copy = plain.getMenu(0);
    assertEquals(4, copy.getItemCount());
    // `JMenu.getItem` returns null for a separator, so index 1 being null shows the separator was
    // copied in its place.
    assertNull(copy.getItem(1));
    assertEquals(ctrlZ, copy.getItem(0).getAccelerator());
    assertEquals("/r/a.db", ((JMenu) copy.getItem(3)).getItem(0).getText());

    // A zero press time fires the action at once.
    copy.getItem(0).doClick(0);
    assertEquals(1, undone[0]);
    ((JCheckBoxMenuItem) copy.getItem(2)).doClick(0);
    assertTrue(darkMode.isSelected());
    // The text is changed after the copy was made and still shows on it.
    undo.setText("Undo typing");
    assertEquals("Undo typing", copy.getItem(0).getText());
  }
}
