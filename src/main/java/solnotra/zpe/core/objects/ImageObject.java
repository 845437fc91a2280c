/*
 * Wraps one mutable BufferedImage as a script structure and exposes it through native commands
 * registered in the constructor. Each command is an inner class that reads its arguments from a
 * name-keyed map and works on or replaces the shared image field. Most commands return the caller
 * so that another call can follow on the result. Opening, saving and screen capture need
 * permission level 4 and the rest need level 0. Colour effects go through ImageEffects, while the
 * size, pixel and encoding queries read the current image directly, so they see whatever the
 * latest new_image, open, resize, rotate or grab left there.
 */
package solnotra.zpe.core.objects;

import solnotra.HelperFunctions;
import solnotra.ImageEffects;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ImageObject extends ZPEStructure {

  private static final long serialVersionUID = -3166986266726386568L;

  /**
   * The one image that every command reads or replaces. It starts as a 100x100 ARGB image, so the
   * queries work before new_image or open is called; for example, get_width gives 100.
   */
  BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

  /**
   * Registers every command under the name scripts call it by. Permission levels are kept by the
   * commands themselves.
   */
  public ImageObject(ZPERuntimeEnvironment rootEnv, ZPEPropertyWrapper caller) throws ZPERuntimeException {
    super(rootEnv, caller, "ImageObject");
    addNativeMethod("new_image", new new_image_Command());
    addNativeMethod("open", new open_Command());
    addNativeMethod("save", new save_Command());
    addNativeMethod("transform_greyscale", new transform_greyscale_Command());
    addNativeMethod("transform_sepia", new transform_sepia_Command());
    addNativeMethod("transform_invert_color", new transform_invert_color_Command());
    addNativeMethod("transform_resize", new transform_resize_Command());
    addNativeMethod("transform_rotate", new transform_rotate_Command());
    addNativeMethod("get_width", new get_width_Command());
    addNativeMethod("get_height", new get_height_Command());
    addNativeMethod("get_pixel", new get_pixel_Command());
    addNativeMethod("set_pixel", new set_pixel_Command());
    addNativeMethod("base64_encode", new base64_encode_Command());
    addNativeMethod("darken", new darken_Command());
    addNativeMethod("from_screen_grab", new from_screen_grab_Command());
  }

  /**
   * Returns the live field rather than a copy, so Java code that draws on it changes what later
   * commands see.
   */
  public BufferedImage getImage() {
    return image;
  }

  /**
   * Replaces the image with a new blank ARGB image of the given size; the old image is dropped,
   * not scaled.
   */
  class new_image_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"width", "height"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      int width, height;
      // Arguments arrive as script values and are parsed from their string form. BufferedImage
      // rejects a width or height of zero or less.
      width = HelperFunctions.stringToInteger(arguments.get("width").toString());
      height = HelperFunctions.stringToInteger(arguments.get("height").toString());
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      // The caller is returned so that a further method can be called on the result.
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "new_image";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  /**
   * Loads an image from a local path or an http/https URL. Success returns the caller and any
   * failure returns false, so scripts must check which type came back.
   */
  class open_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) throws ZPERuntimeException {
      BufferedImage img;
      String source = arguments.get("filename").toString();
      try {
        if (source.startsWith("http://") || source.startsWith("https://")) {
          img = ImageIO.read(new URL(source));
        } else {
          img = ImageIO.read(new File(source));
        }
      } catch (Exception e) {
        ZPECore.printWarning("Image " + source + " could not be opened.");
        return new ZPEBoolean(false);
      }
      // ImageIO.read returns null instead of throwing when no reader knows the format, so the
      // previous image is kept in that case too.
      if (img != null) {
        image = img;
      } else {
        ZPECore.printWarning("Image " + source + " could not be read.");
        return new ZPEBoolean(false);
      }
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      // Level 4 because this reaches the file system and the network.
      return 4;
    }

    @Override
    public String getName() {
      return "open";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  /**
   * Writes the current image to a path and reports success as a boolean. The image field itself is
   * never changed.
   */
  class save_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"path"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      try {
        String path = arguments.get("path").toString();
        // A local copy, so the jpg branch can swap in an RGB version without touching the stored
        // image.
        BufferedImage image = ImageObject.this.image;
        File file = new File(path);
        // The format comes only from the suffix, in any case: "a.PNG" gives png, anything else jpg.
        String format = "jpg";
        if (path.toLowerCase().endsWith(".png")) {
          format = "png";
        } else if (path.toLowerCase().endsWith(".gif")) {
          format = "gif";
        } else {
          // jpg has no alpha, so the image is drawn onto an RGB copy first.
          image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
          image.createGraphics().drawImage(ImageObject.this.image, 0, 0, null);
        }
        // ImageIO.write returns false when no writer fits the format and image type. Any
        // exception, such as one from an unwritable path, also gives false.
        if (ImageIO.write(image, format, file)) {
          return new ZPEBoolean(true);
        }
        return new ZPEBoolean(false);
      } catch (Exception e) {
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 4;
    }

    @Override
    public String getName() {
      return "save";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  /**
   * The field is not reassigned here, so the greyscale change must be made on the image passed in.
   * Sepia, invert and darken follow the same pattern.
   */
  class transform_greyscale_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      ImageEffects.generateGreyscaleImage(image);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "transform_greyscale";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class transform_sepia_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      ImageEffects.generateSepiaImage(image);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "transform_sepia";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class transform_invert_color_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      ImageEffects.invertImageColour(image);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "transform_invert_color";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  /**
   * Unlike the in-place effects, resize and rotate store the new image that ImageEffects returns.
   */
  class transform_resize_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"width", "height"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      int w, h;
      // Sizes are parsed as doubles and cast, which truncates toward zero: 99.9 becomes 99 and
      // -0.5 becomes 0.
      w = (int) HelperFunctions.stringToDouble(arguments.get("width").toString());
      h = (int) HelperFunctions.stringToDouble(arguments.get("height").toString());
      image = ImageEffects.resizeImage(image, w, h);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "transform_resize";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class transform_rotate_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"degrees"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      int r;
      // Degrees are truncated the same way, so 45.7 rotates by 45.
      r = (int) HelperFunctions.stringToDouble(arguments.get("degrees").toString());
      image = ImageEffects.rotateImage(image, r);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "transform_rotate";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class get_width_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      // Reads the current image, so the value follows whichever image the last replacing command
      // stored.
      return new ZPENumber(image.getWidth());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_width";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  class get_height_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      return new ZPENumber(image.getHeight());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_height";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }

  class get_pixel_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"x_coordinate", "y_coordinate", "associative"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number", "boolean"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      int x = 0, y = 0;

      x = HelperFunctions.stringToInteger(arguments.get("x_coordinate").toString());
      y = HelperFunctions.stringToInteger(arguments.get("y_coordinate").toString());

      // Coordinates outside the image make getRGB throw instead of returning a value.
      int rgb = image.getRGB(x, y);
      // The true flag keeps the alpha byte. For example, 0x80FF0000 reads as red 255, green 0,
      // blue 0, alpha 128.
      Color c = new Color(rgb, true);

      // Only a true associative flag gives the map; false or no flag gives the list.
      if (arguments.containsKey("associative") && arguments.get("associative").toString().equals("true")) {
        ZPEMap map = new ZPEMap();
        map.put(new ZPEString("red"), new ZPENumber(c.getRed()));
        map.put(new ZPEString("green"), new ZPENumber(c.getGreen()));
        map.put(new ZPEString("blue"), new ZPENumber(c.getBlue()));
        map.put(new ZPEString("alpha"), new ZPENumber(c.getAlpha()));
        return map;
      } else {
        ZPEList list = new ZPEList();
        list.add(new ZPENumber(c.getRed()));
        list.add(new ZPENumber(c.getGreen()));
        list.add(new ZPENumber(c.getBlue()));
        list.add(new ZPENumber(c.getAlpha()));
        return list;
      }

    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_pixel";
    }

    @Override
    public byte[] returnTypes() {
      // Either type can come back, and the associative flag chooses which.
      return new byte[]{LIST_TYPE, MAP_TYPE};
    }
  }

  class set_pixel_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"x_coordinate", "y_coordinate", "color"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number", "string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) throws IncorrectDataTypeException {
      int x = 0, y = 0;

      // The colour must be a script list of [r, g, b] or [r, g, b, a]; any other value raises a
      // type error.
      if(!(arguments.get("color") instanceof ZPEList)) {
        throw new IncorrectDataTypeException("list", "set_pixel", "1");
      }

      x = HelperFunctions.stringToInteger(arguments.get("x_coordinate").toString());
      y = HelperFunctions.stringToInteger(arguments.get("y_coordinate").toString());

      // Bounds are checked before the colour is parsed, so a bad position fails first. Valid
      // values are x in 0..width-1 and y in 0..height-1.
      if (x >= image.getWidth() || x < 0 || y >= image.getHeight() || y < 0) {
        throw new IndexOutOfBoundsException();
      }

      ZPEList list = (ZPEList) arguments.get("color");
      int r = HelperFunctions.stringToInteger(list.get(0).toString());
      int g = HelperFunctions.stringToInteger(list.get(1).toString());
      int b = HelperFunctions.stringToInteger(list.get(2).toString());

      // Color throws IllegalArgumentException for any component outside 0..255. With three
      // components, alpha is 255.
      Color c = new  Color(r, g, b);

      // Alpha is read only when the list has exactly four entries; a longer list keeps alpha 255.
      if(list.size() == 4) {
        int alpha = HelperFunctions.stringToInteger(list.get(3).toString());
        c = new Color(r, g, b, alpha);
      }

      // Packs the colour into one ARGB int; for example, (255, 0, 0, 128) gives 0x80FF0000.
      int rgb = c.getRGB();

      image.setRGB(x, y, rgb);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "set_pixel";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class darken_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      ImageEffects.darkenImage(image);
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "darken";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class from_screen_grab_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // The capture covers the default screen's size, starting at 0,0.
      Rectangle screenRect = new Rectangle(toolkit.getScreenSize());
      // Starts from the current image, so the assignment below leaves it unchanged when the
      // capture fails.
      BufferedImage image = ImageObject.this.image;
      try {
        // The Robot constructor throws AWTException when the platform does not allow low-level
        // input control; in that case the old image stays.
        image = new Robot().createScreenCapture(screenRect);
      } catch (AWTException ex) {
        // Keep the current image if the screen cannot be captured
      }
      ImageObject.this.image = image;
      return caller;
    }

    @Override
    public int getRequiredPermissionLevel() {
      // Level 4 because this reads the user's screen.
      return 4;
    }

    @Override
    public String getName() {
      return "from_screen_grab";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{OBJECT_TYPE};
    }
  }

  class base64_encode_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> arguments, ZPEObject caller) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      try {
        // Always encodes as png, whatever format the image came from, so alpha is kept.
        ImageIO.write(image, "png", os);
        // Plain base64 text with no data-URI prefix.
        return new ZPEString(Base64.getEncoder().encodeToString(os.toByteArray()));
      } catch (Exception e) {
        // Failure gives false instead of a string, which is why two return types are declared.
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "base64_encode";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE, BOOLEAN_TYPE};
    }
  }
}
