package solnotra.zpe.core.executables;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Finds the application appended to a native ZPE binary. The binary ends with the package zip, the
 * zip's length (8 bytes, big-endian) and the 8-byte marker {@link #MAGIC}, so the payload is found
 * from the end of the file whatever the binary before it holds.
 */
public class ZPEBundledAppLoader {

  static final byte[] MAGIC = "ZPEAPP01".getBytes(StandardCharsets.US_ASCII);
  /**
   * The trailer is 16 bytes: 8 bytes of payload length followed by the 8 bytes of MAGIC.
   */
  private static final int TRAILER = 16;

  /**
   * Reads the payload appended to an executable.
   *
   * @param executable the running binary
   * @return the package zip, or null if the file carries none or cannot be read
   */
  public static byte[] loadBundledPayload(Path executable) {
    if (!Files.isRegularFile(executable)) {
      return null;
    }
    try (RandomAccessFile f = new RandomAccessFile(executable.toFile(), "r")) {
      long size = f.length();
      if (size < TRAILER) {
        return null;
      }
      byte[] trailer = new byte[TRAILER];
      f.seek(size - TRAILER);
      f.readFully(trailer);
      // The marker fills bytes 8 to 15 of the trailer, so a binary without a payload is rejected
      // here.
      if (!Arrays.equals(Arrays.copyOfRange(trailer, 8, TRAILER), MAGIC)) {
        return null;
      }
      // ByteBuffer reads big-endian by default, which matches appendPayload.
      long length = ByteBuffer.wrap(trailer, 0, 8).getLong();
      // The length must be positive, fit before the trailer and fit in an array. For example, a
      // 1000-byte file with a length of 200 has its payload at bytes 784 to 983.
      if (length <= 0 || length > size - TRAILER || length > Integer.MAX_VALUE) {
        return null;
      }
      byte[] payload = new byte[(int) length];
      f.seek(size - TRAILER - length);
      f.readFully(payload);
      return payload;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Writes a package zip and its trailer after whatever the stream already holds (the binary).
   */
  public static void appendPayload(OutputStream out, byte[] zip) throws IOException {
    out.write(zip);
    // The order of zip, length and marker must stay as the loader reads it from the end.
    out.write(ByteBuffer.allocate(8).putLong(zip.length).array());
    out.write(MAGIC);
  }
}
