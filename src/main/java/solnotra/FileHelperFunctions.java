package solnotra;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reading and writing whole files.
 */
public class FileHelperFunctions {

  public static String readFileAsString(String path) throws IOException {
    return readFileAsString(path, "UTF-8");
  }

  public static String readFileAsString(String path, String charset) throws IOException {
    // An unknown charset name throws before the file is read.
    return new String(readFile(path), Charset.forName(charset));
  }

  public static byte[] readFile(String path) throws IOException {
    return Files.readAllBytes(Paths.get(path));
  }

  /**
   * Writes the text as UTF-8, in place of what the file held or after it.
   */
  public static void writeFile(String path, String text, boolean append) throws IOException {
    // With append false the file is truncated first. Closing the writer flushes its buffered text.
    try (Writer out = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
      out.write(text);
    }
  }

  public static void writeByteFile(String path, byte[] data) throws IOException {
    // Creates the file, or truncates one that exists.
    Files.write(Paths.get(path), data);
  }

  /**
   * Opens a sound file, or a URL, as a clip ready to play.
   */
  public static Clip openAudioClip(String path) throws Exception {
    AudioInputStream stream;
    if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
      stream = AudioSystem.getAudioInputStream(new URL(path));
    } else {
      stream = AudioSystem.getAudioInputStream(new File(path));
    }
    Clip clip = AudioSystem.getClip();
    clip.open(stream);
    return clip;
  }
}
