package solnotra;

import solnotra.zpe.core.YASSCompiledProgram;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

/**
 * General helpers shared by ZPE and eTraxion: number parsing, the platform, encryption,
 * resources, properties files and command-line arguments.
 */
public class HelperFunctions {

  /**
   * Raised when a command-line flag that needs a value has none.
   */
  public static class NoArgumentValueProvided extends Exception {
    public NoArgumentValueProvided(String msg) {
      super(msg);
    }
  }

  /**
   * Writes every byte to both streams.
   */
  public static class TeeOutputStream extends OutputStream {
    private final OutputStream first;
    private final OutputStream second;

    public TeeOutputStream(OutputStream first, OutputStream second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
      first.write(b);
      second.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      first.write(b, off, len);
      second.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      first.flush();
      second.flush();
    }
  }

  /**
   * Parses numeric text to an int; text with a fraction, such as "3.0", is cut to its whole part.
   */
  public static int stringToInteger(String s) {
    return (int) stringToLong(s);
  }

  public static long stringToLong(String s) {
    String t = s.trim();
    try {
      return Long.parseLong(t);
    } catch (NumberFormatException e) {
      return (long) Double.parseDouble(t);
    }
  }

  public static double stringToDouble(String s) {
    return Double.parseDouble(s.trim());
  }

  public static boolean isNumeric(String s) {
    if (s == null) {
      return false;
    }
    try {
      Double.parseDouble(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean isMac() {
    return System.getProperty("os.name").toLowerCase().contains("mac");
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  public static boolean isUnix() {
    String os = System.getProperty("os.name").toLowerCase();
    return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd") || os.contains("sunos");
  }

  /**
   * Pads text with zeros, or cuts it, to exactly the length given; null stays null.
   */
  public static String padString(String s, int length) {
    if (s == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(s);
    while (out.length() < length) {
      out.append('0');
    }
    return out.substring(0, length);
  }

  private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
    return cipher.doFinal(data);
  }

  /**
   * AES-encrypts text with a 16 or 32 byte key and gives it as Base64.
   */
  public static String encrypt(byte[] key, byte[] iv, String text) throws Exception {
    return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(StandardCharsets.UTF_8)));
  }

  public static String encrypt(String key, String iv, String text) throws Exception {
    return encrypt(key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), text);
  }

  /**
   * Encrypts the text again and again, as many times as there are rounds.
   */
  public static String encrypt(String key, String iv, String text, int rounds) throws Exception {
    for (int i = 0; i < rounds; i++) {
      text = encrypt(key, iv, text);
    }
    return text;
  }

  public static String decrypt(byte[] key, byte[] iv, String text) throws Exception {
    return new String(crypt(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
  }

  public static String decrypt(String key, String iv, String text) throws Exception {
    return decrypt(key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), text);
  }

  public static String decrypt(String key, String iv, String text, int rounds) throws Exception {
    for (int i = 0; i < rounds; i++) {
      text = decrypt(key, iv, text);
    }
    return text;
  }

  /**
   * Serialises an object and AES-encrypts it, the key serving as the IV too.
   */
  public static byte[] writeEncryptedObject(Object o, byte[] key) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return crypt(Cipher.ENCRYPT_MODE, key, key, bytes.toByteArray());
  }

  public static byte[] writeEncryptedObject(Object o, String key) throws Exception {
    return writeEncryptedObject(o, key.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decrypts and deserialises an object written by writeEncryptedObject, refusing any class a
   * compiled program file may not hold.
   */
  public static Object readEncryptedObject(byte[] data, byte[] key) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE, key, key, data)))) {
      in.setObjectInputFilter(YASSCompiledProgram.CLASSES);
      return in.readObject();
    }
  }

  public static Object readEncryptedObject(byte[] data, String key) throws Exception {
    return readEncryptedObject(data, key.getBytes(StandardCharsets.UTF_8));
  }

  private static String readAll(InputStream in) throws IOException {
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      StringBuilder out = new StringBuilder();
      char[] buffer = new char[8192];
      int n;
      while ((n = reader.read(buffer)) != -1) {
        out.append(buffer, 0, n);
      }
      return out.toString();
    }
  }

  /**
   * Reads a class-path resource, such as /files/logo.txt, as UTF-8 text.
   */
  public static String getResource(String path) throws IOException {
    InputStream in = HelperFunctions.class.getResourceAsStream(path);
    if (in == null) {
      throw new IOException("Resource " + path + " not found.");
    }
    return readAll(in);
  }

  /**
   * Fetches the text at a URL.
   */
  public static String readString(String url) throws IOException {
    return readAll(new URL(url).openStream());
  }

  public static void printBlankLines(int count) {
    for (int i = 0; i < count; i++) {
      System.out.println();
    }
  }

  /**
   * Maps each flag (a word starting with -) to the word after it, or to null when the next word
   * is a flag too or there is none.
   */
  public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-")) {
        String value = null;
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          value = args[i + 1];
        }
        map.put(args[i], value);
      }
    }
    return map;
  }

  /**
   * Two hex digits a byte.
   */
  public static String getHexString(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) {
      out.append(String.format("%02x", b));
    }
    return out.toString();
  }

  public static void saveProperties(Properties properties, String path, String comment) throws IOException {
    try (OutputStream out = new FileOutputStream(path)) {
      properties.store(out, comment);
    }
  }

  public static Properties readProperties(String path) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      properties.load(in);
    }
    return properties;
  }

  public static String capitalize(String s) {
    if (s == null || s.isEmpty()) {
      return s;
    }
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Drops a fraction of zeros from numeric text: "3.0" gives "3", "3.50" gives "3.5".
   */
  public static String removeExcessDecimalPoints(String s) {
    if (!s.contains(".") || !isNumeric(s) || s.toUpperCase().contains("E")) {
      return s;
    }
    s = s.replaceAll("0+$", "");
    if (s.endsWith(".")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static void openWebsite(String url) throws URISyntaxException, IOException {
    Desktop.getDesktop().browse(new URI(url));
  }

  /**
   * The first installed font family of a list: a clean sans-serif one when asked for a display
   * font, a plain text one otherwise.
   */
  public static String getBestAvailableFont(boolean display) {
    String[] wanted = display
        ? new String[]{"SF Pro Display", "Segoe UI", "Helvetica Neue", "Ubuntu", "Noto Sans", "DejaVu Sans"}
        : new String[]{"SF Pro Text", "Segoe UI", "Helvetica", "Arial", "Liberation Sans", "DejaVu Sans"};
    String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for (String name : wanted) {
      for (String family : installed) {
        if (family.equalsIgnoreCase(name)) {
          return family;
        }
      }
    }
    return Font.SANS_SERIF;
  }

  /**
   * The font the platform's look and feel uses for labels, at the size given.
   */
  public static Font getSystemDisplayFont(int size) {
    return UIManager.getFont("Label.font").deriveFont((float) size);
  }

  /**
   * Whether the operating system uses a dark theme.
   */
  public static boolean isDarkMode() {
    try {
      String[] command;
      if (isMac()) {
        command = new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"};
      } else if (isWindows()) {
        command = new String[]{"reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme"};
      } else {
        command = new String[]{"gsettings", "get", "org.gnome.desktop.interface", "color-scheme"};
      }
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String out = readAll(p.getInputStream()).toLowerCase();
      p.waitFor();
      return isWindows() ? out.contains("0x0") : out.contains("dark");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sends System.out and System.err to the end of a text area.
   */
  public static void redirectSystemOutput(JTextArea area) {
    OutputStream out = new OutputStream() {
      @Override
      public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        String text = new String(b, off, len, StandardCharsets.UTF_8);
        SwingUtilities.invokeLater(() -> area.append(text));
      }
    };
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(out, true));
  }

  /**
   * The folder an application keeps its data in on this platform, or the fallback when that
   * cannot be made.
   */
  public static File getAppDataDirectory(String appId, String fallback) {
    String home = System.getProperty("user.home");
    File dir;
    if (isWindows() && System.getenv("APPDATA") != null) {
      dir = new File(System.getenv("APPDATA"), appId);
    } else if (isMac()) {
      dir = new File(home + "/Library/Application Support", appId);
    } else {
      String xdg = System.getenv("XDG_DATA_HOME");
      dir = new File(xdg != null && !xdg.isEmpty() ? xdg : home + "/.local/share", appId);
    }
    if (dir.isDirectory() || dir.mkdirs()) {
      return dir;
    }
    return new File(fallback);
  }

  public static void delay(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
