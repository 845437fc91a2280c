/*
 * Wraps a Java Sound Clip as a scripted object with four native methods: open_stream, play,
 * play_async and length. Each method is an inner class registered by name in the constructor, and
 * all of them share the one clip field. open_stream must succeed before any of the other three are
 * called, because they use the clip directly and it is null until then. play blocks until the clip
 * has run its length, while play_async returns at once.
 */
package solnotra.zpe.core.objects;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;

import java.io.Serial;
import java.util.HashMap;

import javax.sound.sampled.Clip;

import static solnotra.zpe.core.YASSByteCodes.*;

public class AudioStreamObject extends ZPEStructure {

  @Serial
  private static final long serialVersionUID = -2752529375666084798L;
  /**
   * Null until open succeeds; if a later open fails, the previous clip stays in place because the
   * assignment never happens.
   */
  Clip clip;

  public AudioStreamObject(
      ZPERuntimeEnvironment z,
      ZPEPropertyWrapper parent
      ) throws ZPERuntimeException
  {
    super(z, parent,"AudioStreamObject");
    addNativeMethod("open_stream", new open_stream_Command());
    addNativeMethod("play", new play_Command());
    addNativeMethod("play_async", new play_async_Command());
    addNativeMethod("length", new length_Command());
  }

  public void open(String url) throws Exception {
    // Whatever openAudioClip throws passes straight to the caller; open_stream turns it into a
    // false result.
    clip = FileHelperFunctions.openAudioClip(url);
  }

  class open_stream_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      String[] n = new String[1];
      n[0] = "url";
      return n;
    }

    public String[] getParameterTypes() {
      return new String[] {"string"};
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      try {
        // Any exception, including a missing "url" entry, ends up in the catch and gives false
        // rather than an error.
        AudioStreamObject.this.open(parameters.get("url").toString());
        return new ZPEBoolean(true);
      } catch (Exception e) {
        return new ZPEBoolean(false);
      }

    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "open_stream";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class play_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      // start returns immediately, so the delay below is what makes this call block for the clip's
      // full length.
      clip.start();
      // The length is converted from microseconds to milliseconds by long division, so 2,500,999
      // µs becomes a 2500 ms wait.
      HelperFunctions.delay(clip.getMicrosecondLength() / 1000);
      // Rewinding after playback means the next play or play_async starts from the beginning
      // again.
      clip.setFramePosition(0);
      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "play";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class play_async_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      // Unlike play there is no wait, so the script carries on while the clip sounds.
      clip.start();
      clip.setFramePosition(0);
      return new ZPEBoolean(true);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "play_async";
    }

    public byte[] returnTypes() {
      return new byte[]{BOOLEAN_TYPE};
    }
  }

  class length_Command implements ZPEObjectNativeMethod {

    public String[] getParameterNames() {
      return new String[0];
    }

    public String[] getParameterTypes() {
      return new String[0];
    }

    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {

      // Milliseconds, truncated: a clip of 1,999 µs reports 1.
      return new ZPENumber(clip.getMicrosecondLength() / 1000);
    }

    public int getRequiredPermissionLevel() {
      return 0;
    }

    public String getName() {
      return "length";
    }

    public byte[] returnTypes() {
      return new byte[]{NUMBER_TYPE};
    }
  }
}
