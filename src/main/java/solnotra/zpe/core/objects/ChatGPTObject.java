package solnotra.zpe.core.objects;

import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serial;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The ChatGPT object: sends a message to the AI service set in ZPE's settings and gives back the
 * text of its reply.
 */
public class ChatGPTObject extends ZPEStructure {

  @Serial private static final long serialVersionUID = 2216327040717470419L;

  public ChatGPTObject(ZPERuntimeEnvironment rt, ZPEPropertyWrapper parent) throws ZPERuntimeException {
    super(rt, parent, "ChatGPT");
    addNativeMethod("send_message", new send_message_Command());
  }

  class send_message_Command implements ZPEObjectNativeMethod {

    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    /**
     * Gives the reply's text. When the service is not set up, cannot be reached or sends back
     * something else, a warning is given and the result is false.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      try {
        // A missing text parameter fails here and ends in the catch below like any other failure.
        String reply = ChatGPT.getInstance().sendMessage(parameters.get("text").toString());
        return new ZPEString(ChatGPT.parseResultsToMessage(reply));
      } catch (Exception e) {
        ZPECore.printWarning("ChatGPT: " + e.getMessage());
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 4;
    }

    @Override
    public String getName() {
      return "send_message";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{STRING_TYPE};
    }
  }
}
