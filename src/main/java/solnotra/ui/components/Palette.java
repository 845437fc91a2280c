package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;

import java.awt.Color;

/**
 * The colours Balf components paint with, worked out when they paint: dark mode first, then the
 * theme, then the component's own colour.
 */
final class Palette {

    static final Color DARK_FOREGROUND = new Color(230, 230, 230);
    /** Buttons, fields and popups in dark mode, a step lighter than the background. */
    static final Color DARK_RAISED = new Color(62, 64, 67);
    static final Color ACCENT = new Color(17, 127, 251);

    private Palette() {
    }

    static boolean dark() {
        return BalfLafManager.getInstance().isDarkModeEnabled();
    }

    /**
     * Dark mode overrides the theme, and the theme overrides own. Own is used only when neither
     * applies.
     */
    static Color background(Color own) {
        BalfLafManager laf = BalfLafManager.getInstance();
        UITheme theme = laf.getTheme();
        if (laf.isDarkModeEnabled()) {
            return laf.getDarkColorBackground();
        }
        return theme != null ? theme.getBackground() : own;
    }

    static Color foreground(Color own) {
        UITheme theme = BalfLafManager.getInstance().getTheme();
        if (dark()) {
            return DARK_FOREGROUND;
        }
        return theme != null ? theme.getForeground() : own;
    }

    /**
     * Black or white, whichever reads better on c.
     */
    static Color textOn(Color c) {
        // Weighted luminance runs from 0 to 255. The accent (17,127,251) gives about 108, so white
        // text; (245,245,245) gives 245, so black.
        double luminance = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
        return luminance < 150 ? Color.WHITE : Color.BLACK;
    }
}
