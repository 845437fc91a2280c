/*
 * Loads a theme from a text file of key=value lines, saves it with `saveToFile` and loads it back
 * to check that colours and font survive the round trip. The tests also check which keys a theme
 * file has to contain: the font may be missing, while a colour that cannot be read makes loading
 * fail with an `IOException`.
 */
package solnotra.ui;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * eTraxion's Choose a Theme: a .blt file is loaded, then kept as theme.blt in the install folder.
 */
class UIThemeTest {

  @Test
  void savedThemeLoadsBackTheSame(@TempDir Path dir) throws Exception {
    Path chosen = dir.resolve("chosen.blt");
    // Colours are written in both rgba and named form, and the font in name-style-size form.
    Files.writeString(chosen, "background=rgba(40, 75, 99, 0.5)\nforeground=white\nfont=Serif-BOLDITALIC-15\n");
    UITheme theme = UITheme.loadFromFile(chosen.toString());
    // An alpha of 0.5 is expected back as 128 out of 255.
    assertEquals(new Color(40, 75, 99, 128), theme.getBackground());
    assertEquals(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 15), theme.getFont());

    String kept = dir.resolve("theme.blt").toString();
    theme.saveToFile(kept);
    UITheme again = UITheme.loadFromFile(kept);
    assertEquals(theme.getBackground(), again.getBackground());
    assertEquals(Color.WHITE, again.getForeground());
    assertEquals(theme.getFont(), again.getFont());
  }

  @Test
  void fontIsOptionalButBothColoursAreNeeded(@TempDir Path dir) throws Exception {
    Path plain = dir.resolve("plain.blt");
    // A file with no font line still loads, and its font is null.
    Files.writeString(plain, "background=#000000\nforeground=#ffffff\n");
    assertNull(UITheme.loadFromFile(plain.toString()).getFont());

    Path broken = dir.resolve("broken.blt");
    // An unreadable foreground value makes loading fail as a whole.
    Files.writeString(broken, "background=#000000\nforeground=nothing\n");
    assertThrows(IOException.class, () -> UITheme.loadFromFile(broken.toString()));
  }
}
