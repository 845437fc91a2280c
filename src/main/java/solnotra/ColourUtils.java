package solnotra;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

/**
 * Reads colours written as text, as YASS Colour objects, eTraxion table macros and theme files
 * give them.
 */
public class ColourUtils {

  private static final Map<String, Color> NAMES = Map.ofEntries(
      Map.entry("black", Color.BLACK), Map.entry("white", Color.WHITE),
      Map.entry("red", Color.RED), Map.entry("green", Color.GREEN), Map.entry("blue", Color.BLUE),
      Map.entry("yellow", Color.YELLOW), Map.entry("orange", Color.ORANGE),
      Map.entry("pink", Color.PINK), Map.entry("magenta", Color.MAGENTA),
      Map.entry("cyan", Color.CYAN), Map.entry("grey", Color.GRAY), Map.entry("gray", Color.GRAY),
      Map.entry("lightgrey", Color.LIGHT_GRAY), Map.entry("lightgray", Color.LIGHT_GRAY),
      Map.entry("darkgrey", Color.DARK_GRAY), Map.entry("darkgray", Color.DARK_GRAY),
      Map.entry("purple", new Color(128, 0, 128)), Map.entry("brown", new Color(165, 42, 42)),
      Map.entry("transparent", new Color(0, 0, 0, 0)));

  /**
   * Parses a colour name ("red", "Light Grey"), hex ("#f00", "#ff0000", "#ff000080" with alpha
   * last) or "rgb(255, 0, 0)" / "rgba(255, 0, 0, 0.5)" with alpha from 0 to 1.
   *
   * @param s the text
   * @return the colour, or null when the text is none of these forms
   */
  public static Color parseColor(String s) {
    if (s == null) {
      return null;
    }
    String t = s.trim().toLowerCase(Locale.ROOT);
    try {
      if (t.startsWith("#")) {
        String hex = t.substring(1);
        if (hex.length() == 3) {
          // Each digit is doubled, so "#f00" becomes "ff0000".
          hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() == 6) {
          // Color(int) reads 0xRRGGBB and always sets alpha to 255.
          return new Color(Integer.parseInt(hex, 16));
        }
        if (hex.length() == 8) {
          // Long, because eight hex digits above 7fffffff overflow an int. "ff000080" gives red
          // 255, green 0, blue 0, alpha 128.
          long v = Long.parseLong(hex, 16);
          return new Color((int) (v >> 24) & 255, (int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255);
        }
        return null;
      }
      if (t.matches("rgba?\\(.*\\)")) {
        String[] parts = t.substring(t.indexOf('(') + 1, t.length() - 1).split(",");
        boolean alpha = t.startsWith("rgba");
        if (parts.length != (alpha ? 4 : 3)) {
          return null;
        }
        int r = Integer.parseInt(parts[0].trim());
        int g = Integer.parseInt(parts[1].trim());
        int b = Integer.parseInt(parts[2].trim());
        // A fraction of 255, rounded: 0.5 gives round(127.5) = 128.
        int a = alpha ? (int) Math.round(Double.parseDouble(parts[3].trim()) * 255) : 255;
        return new Color(r, g, b, a);
      }
    } catch (IllegalArgumentException e) {
      // A number that does not parse, or a component outside 0-255
      return null;
    }
    // Spaces, underscores and hyphens are dropped, so "Light Grey" and "light_grey" both find
    // "lightgrey". Unknown names give null.
    return NAMES.get(t.replaceAll("[\\s_-]", ""));
  }
}
