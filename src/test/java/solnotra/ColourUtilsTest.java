/*
 * Checks that ColourUtils.parseColor reads names, hex and rgb/rgba text, and gives null for text
 * it cannot read.
 */
package solnotra;

import org.junit.jupiter.api.Test;

import java.awt.Color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Colour text as YASS Colour objects and eTraxion's table highlighting pass it.
 */
class ColourUtilsTest {

  @Test
  void readsNamesHexAndRgbForms() {
    assertEquals(Color.RED, ColourUtils.parseColor(" Red "));
    assertEquals(Color.LIGHT_GRAY, ColourUtils.parseColor("light grey"));
    // Three-digit hex doubles each digit, so #123 gives 0x11, 0x22, 0x33.
    assertEquals(new Color(0x11, 0x22, 0x33), ColourUtils.parseColor("#123"));
    assertEquals(new Color(0x28, 0x4b, 0x63), ColourUtils.parseColor("#284B63"));
    assertEquals(new Color(0x28, 0x4b, 0x63, 0x80), ColourUtils.parseColor("#284b6380"));
    assertEquals(new Color(10, 20, 30), ColourUtils.parseColor("rgb(10, 20, 30)"));
    // The rgba alpha fraction is scaled to 0-255, so 0.5 gives 128.
    assertEquals(new Color(10, 20, 30, 128), ColourUtils.parseColor("rgba(10,20,30,0.5)"));
  }

  @Test
  void unreadableTextGivesNull() {
    // Five hex digits match none of the accepted lengths of 3, 6 or 8.
    assertNull(ColourUtils.parseColor("#12345"));
    assertNull(ColourUtils.parseColor("#gggggg"));
    // A channel above 255 gives null rather than being clamped.
    assertNull(ColourUtils.parseColor("rgb(300, 0, 0)"));
    assertNull(ColourUtils.parseColor("rgb(1, 2)"));
    assertNull(ColourUtils.parseColor("reddish"));
    assertNull(ColourUtils.parseColor(null));
  }
}
