/*
 * Sets up a `BalfWindow` with a title-bar menu, feeds it saved geometry, toggles the maximised
 * state and switches dark mode on and off. Everything runs on the event thread, and the test is
 * skipped when no display is available.
 */
package solnotra.ui.windows;

import org.junit.jupiter.api.Test;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfMenuBar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A Balf window set up as eTraxion's Report Builder sets up its own: it needs a display.
 */
class BalfWindowTest {

  @Test
  void savedGeometryMaximisesRestoresAndFollowsDarkMode() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI runs Xvfb)");
    SwingUtilities.invokeAndWait(() -> {
      Color frameColour = new Color(40, 75, 99);
      // The window is built and checked entirely inside one `invokeAndWait` block.
      BalfWindow w = new BalfWindow("Report Builder", 20, frameColour, Color.white, null);
      // `initialise` runs before the menu is set.
      w.initialise();
      BalfMenuBar menu = new BalfMenuBar(frameColour, Color.white);
      w.setMenu(menu);
      // The menu has to sit inside the title bar's parent container.
      assertTrue(SwingUtilities.isDescendingFrom(menu, w.getTitleBar().getParent()));
      assertEquals("Report Builder", w.getTitleBar().getLabelText());

      Properties saved = new Properties();
      // Saved sizes and positions are decimal strings, for example "500.0", and are expected back
      // as whole pixels.
      saved.setProperty("WIDTH", "500.0");
      saved.setProperty("HEIGHT", "300.0");
      saved.setProperty("XPOS", "30.0");
      saved.setProperty("YPOS", "40.0");
      saved.setProperty("MAXIMISED", "true");
      w.readStandardProperties(saved);
      // A window saved as maximised opens maximised but keeps the saved normal size and location
      // for later.
      assertTrue(w.isMaximised());
      assertEquals(new Dimension(500, 300), w.getNormalFrameSize());
      assertEquals(new Point(30, 40), w.getNormalFrameLocation());

      // Toggling maximise on a maximised window restores it to exactly the saved bounds.
      w.getTitleBar().activateMaximise();
      assertFalse(w.isMaximised());
      assertEquals(new Rectangle(30, 40, 500, 300), w.getBounds());

      // The manager is a shared instance, so dark mode is switched off again before the window is
      // disposed.
      BalfLafManager laf = BalfLafManager.getInstance();
      laf.toggleDarkMode(true);
      assertEquals(laf.getDarkColorBackground(), ((MatteBorder) w.wrapperPanel.getBorder()).getMatteColor());
      laf.toggleDarkMode(false);
      assertEquals(frameColour, ((MatteBorder) w.wrapperPanel.getBorder()).getMatteColor());
      w.dispose();
    });
  }
}
