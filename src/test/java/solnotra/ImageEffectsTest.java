/*
 * Runs each ImageEffects transform on a half-transparent pixel and an opaque white one, and checks
 * exact ARGB results. The colour effects change the image passed in, while rotate and resize
 * return new images.
 */
package solnotra;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Image object's transforms on a two-pixel image.
 */
class ImageEffectsTest {

  private static BufferedImage twoPixels() {
    BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, 0x80c86432); // half transparent (200, 100, 50)
    image.setRGB(1, 0, 0xffffffff); // opaque white
    return image;
  }

  @Test
  void colourEffectsChangeThePixelsInPlaceAndKeepAlpha() {
    BufferedImage image = twoPixels();
    ImageEffects.invertImageColour(image);
    // Inversion maps each channel c to 255 - c, so 200, 100, 50 become 0x37, 0x9b, 0xcd, while
    // alpha stays 0x80.
    assertEquals(0x80379bcd, image.getRGB(0, 0));

    image = twoPixels();
    ImageEffects.generateGreyscaleImage(image);
    assertEquals(0x807c7c7c, image.getRGB(0, 0)); // 0.299*200 + 0.587*100 + 0.114*50 = 124
    assertEquals(0xffffffff, image.getRGB(1, 0));

    image = twoPixels();
    ImageEffects.generateSepiaImage(image);
    assertEquals(0x80a59372, image.getRGB(0, 0));
    assertEquals(0xffffffef, image.getRGB(1, 0)); // red and green capped at 255

    image = twoPixels();
    ImageEffects.darkenImage(image);
    // Darkening scales each channel by 0.8, so 200, 100, 50 become 160, 80, 40.
    assertEquals(0x80a05028, image.getRGB(0, 0));
  }

  @Test
  void rotateKeepsTheWholeImageAndResizeGivesTheAskedSize() {
    BufferedImage image = twoPixels();
    // The left pixel is made opaque so its exact value can be compared after the turn.
    image.setRGB(0, 0, 0xffc86432);
    BufferedImage turned = ImageEffects.rotateImage(image, 90);
    assertEquals(1, turned.getWidth());
    assertEquals(2, turned.getHeight());
    // Clockwise: the left pixel goes to the top
    assertEquals(0xffc86432, turned.getRGB(0, 0));
    assertEquals(0xffffffff, turned.getRGB(0, 1));

    BufferedImage diagonal = ImageEffects.rotateImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), 45);
    // A 45-degree turn widens the bounds to fit the corners: 10 × 1.414 ≈ 14.1, so the width comes
    // to 14.
    assertEquals(14, diagonal.getWidth());

    BufferedImage resized = ImageEffects.resizeImage(twoPixels(), 6, 3);
    assertEquals(6, resized.getWidth());
    assertEquals(3, resized.getHeight());
    assertEquals(0xffffffff, resized.getRGB(5, 2));
  }
}
