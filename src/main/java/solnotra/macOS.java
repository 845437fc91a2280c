package solnotra;

import java.awt.Desktop;

/**
 * Hooks for the macOS application menu. Each throws UnsupportedOperationException where the
 * desktop does not offer the action.
 */
public class macOS {

  public static void addAboutDialog(Runnable action) {
    Desktop.getDesktop().setAboutHandler(e -> action.run());
  }

  public static void addPreferencesDialog(Runnable action) {
    Desktop.getDesktop().setPreferencesHandler(e -> action.run());
  }

  /**
   * The action decides whether to exit; if it returns, the quit is cancelled.
   */
  public static void addQuitHandler(Runnable action) {
    Desktop.getDesktop().setQuitHandler((e, response) -> {
      action.run();
      // Cancelled after every action, so the system never quits by itself; the action must exit if
      // quitting is wanted.
      response.cancelQuit();
    });
  }
}
