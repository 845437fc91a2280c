package solnotra.ui;

import solnotra.ColourUtils;
import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.Properties;

/**
 * A Balfour theme file (.blt): a properties file with a background and a foreground colour and,
 * optionally, a font.
 * <pre>
 * background=#284b63
 * foreground=#ffffff
 * font=Segoe UI-PLAIN-13
 * </pre>
 * Colours take any form ColourUtils reads; the font is written as Font.decode reads it.
 */
public class UITheme {

    private final Color background;
    private final Color foreground;
    private final Font font;

    private UITheme(Color background, Color foreground, Font font) {
        this.background = background;
        this.foreground = foreground;
        this.font = font;
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * @return the theme's font, or null when the theme sets none
     */
    public Font getFont() {
        return font;
    }

    /**
     * Reads a theme file.
     *
     * @throws IOException when the file cannot be read or a colour is missing or unreadable
     */
    public static UITheme loadFromFile(String path) throws IOException {
        Properties p = HelperFunctions.readProperties(path);
        Color bg = ColourUtils.parseColor(p.getProperty("background"));
        Color fg = ColourUtils.parseColor(p.getProperty("foreground"));
        if (bg == null || fg == null) {
            throw new IOException("The theme " + path + " needs a background and a foreground colour.");
        }
        String font = p.getProperty("font");
        return new UITheme(bg, fg, font == null || font.isBlank() ? null : Font.decode(font.trim()));
    }

    public void saveToFile(String path) throws IOException {
        Properties p = new Properties();
        p.setProperty("background", toHex(background));
        p.setProperty("foreground", toHex(foreground));
        if (font != null) {
            String style = font.isBold() ? (font.isItalic() ? "BOLDITALIC" : "BOLD") : (font.isItalic() ? "ITALIC" : "PLAIN");
            p.setProperty("font", font.getName() + "-" + style + "-" + font.getSize());
        }
        HelperFunctions.saveProperties(p, path, "Balfour theme");
    }

    private static String toHex(Color c) {
        String hex = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
        return c.getAlpha() == 255 ? hex : hex + String.format("%02x", c.getAlpha());
    }
}
