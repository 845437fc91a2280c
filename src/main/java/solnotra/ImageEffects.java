package solnotra;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Effects for YASS Image objects. The colour effects change the image they are given, pixel by
 * pixel, and keep each pixel's alpha; resizing and rotating return a new ARGB image.
 */
public class ImageEffects {

  private interface PixelRule {
    int[] apply(int r, int g, int b);
  }

  private static void eachPixel(BufferedImage image, PixelRule rule) {
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        // getRGB gives default sRGB ARGB whatever the image type, with alpha in the top 8 bits.
        int argb = image.getRGB(x, y);
        int[] c = rule.apply((argb >> 16) & 255, (argb >> 8) & 255, argb & 255);
        // Clamped because sepia can exceed 255: white gives round(1.351 * 255) = 345 for red.
        int r = Math.min(255, Math.max(0, c[0]));
        int g = Math.min(255, Math.max(0, c[1]));
        int b = Math.min(255, Math.max(0, c[2]));
        // The original alpha is masked back in.
        image.setRGB(x, y, (argb & 0xff000000) | (r << 16) | (g << 8) | b);
      }
    }
  }

  /**
   * Sets each pixel to its luminance (0.299 R + 0.587 G + 0.114 B).
   */
  public static void generateGreyscaleImage(BufferedImage image) {
    eachPixel(image, (r, g, b) -> {
      // The weights sum to 1, so white stays 255; pure red gives round(76.245) = 76.
      int l = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
      return new int[]{l, l, l};
    });
  }

  /**
   * The usual sepia tone matrix, each channel capped at 255.
   */
  public static void generateSepiaImage(BufferedImage image) {
    eachPixel(image, (r, g, b) -> new int[]{
        (int) Math.round(0.393 * r + 0.769 * g + 0.189 * b),
        (int) Math.round(0.349 * r + 0.686 * g + 0.168 * b),
        (int) Math.round(0.272 * r + 0.534 * g + 0.131 * b)});
  }

  public static void invertImageColour(BufferedImage image) {
    eachPixel(image, (r, g, b) -> new int[]{255 - r, 255 - g, 255 - b});
  }

  /**
   * Takes each channel to four fifths of its value.
   */
  public static void darkenImage(BufferedImage image) {
    // Integer maths, multiplied before dividing so 4 / 5 is not 0: 200 gives 160, 1 gives 0.
    eachPixel(image, (r, g, b) -> new int[]{r * 4 / 5, g * 4 / 5, b * 4 / 5});
  }

  /**
   * Scales the image to exactly width by height.
   */
  public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
    // ARGB keeps transparency. A width or height below 1 throws.
    BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, width, height, null);
    g.dispose();
    return out;
  }

  /**
   * Rotates clockwise by the given degrees. The result grows to hold the whole rotated image, so
   * 90 degrees swaps width and height, and the uncovered corners are transparent.
   */
  public static BufferedImage rotateImage(BufferedImage image, int degrees) {
    double theta = Math.toRadians(degrees);
    // Absolute values keep the bounds right for any angle, negative ones included.
    double sin = Math.abs(Math.sin(theta));
    double cos = Math.abs(Math.cos(theta));
    int w = image.getWidth();
    int h = image.getHeight();
    // 100 by 50 at 90 degrees gives 50 by 100; at 45 degrees both sides are round(150 * 0.7071) =
    // 106.
    int newW = (int) Math.round(w * cos + h * sin);
    int newH = (int) Math.round(h * cos + w * sin);
    BufferedImage out = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // Transforms apply in reverse order: the image turns about its own centre, then shifts to the
    // centre of the new canvas.
    g.translate((newW - w) / 2.0, (newH - h) / 2.0);
    // With y pointing down in Java 2D, a positive angle turns clockwise.
    g.rotate(theta, w / 2.0, h / 2.0);
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return out;
  }
}
