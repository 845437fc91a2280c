package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the look shared by every Balf window: the dark mode flag and the current theme. Balf
 * components read both when they paint; windows and tables register listeners to restyle
 * themselves when either changes.
 */
public class BalfLafManager {

    private static BalfLafManager instance = null;
    private static Font balfLafFont = null;

    private static final Color DARK_BACKGROUND = new Color(43, 43, 43);

    private final List<Runnable> themeChangeListeners = new ArrayList<>();
    private final List<Consumer<Boolean>> darkModeListeners = new ArrayList<>();
    private boolean darkMode = false;
    private UITheme theme = null;

    private BalfLafManager() {
    }

    public static synchronized BalfLafManager getInstance() {
        if (instance == null) {
            instance = new BalfLafManager();
        }
        return instance;
    }

    /**
     * The font Balf dialogs write in: the theme's font when the theme has one, otherwise the best
     * installed text font at 13 points.
     */
    public static Font getBalfLafFont() {
        UITheme t = getInstance().getTheme();
        if (t != null && t.getFont() != null) {
            return t.getFont();
        }
        if (balfLafFont == null) {
            balfLafFont = new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 13);
        }
        return balfLafFont;
    }

    public void addThemeChangeListener(Runnable listener) {
        themeChangeListeners.add(listener);
    }

    /**
     * The listener is told the new dark mode flag on every toggle.
     */
    public void addDarkModeListener(Consumer<Boolean> listener) {
        darkModeListeners.add(listener);
    }

    public UITheme getTheme() {
        return theme;
    }

    /**
     * Sets the theme, or clears it with null, tells the theme listeners and repaints every window.
     */
    public void setTheme(UITheme theme) {
        this.theme = theme;
        for (Runnable r : new ArrayList<>(themeChangeListeners)) {
            r.run();
        }
        repaintWindows();
    }

    public boolean isDarkModeEnabled() {
        return darkMode;
    }

    /**
     * Switches dark mode on or off, tells the dark mode listeners (also when the flag is
     * unchanged, so a window built afterwards is brought in line) and repaints every window.
     */
    public void toggleDarkMode(boolean enabled) {
        darkMode = enabled;
        for (Consumer<Boolean> c : new ArrayList<>(darkModeListeners)) {
            c.accept(enabled);
        }
        repaintWindows();
    }

    public Color getDarkColorBackground() {
        return DARK_BACKGROUND;
    }

    private static void repaintWindows() {
        for (Window w : Window.getWindows()) {
            w.repaint();
        }
    }
}
