package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A block of statements with its own scope. Variables first assigned (or declared with let) in the
 * block end with it; assignments to variables of the enclosing code change those variables. A
 * return or break in the block acts on the enclosing code.
 */
public class ZPEBlockScope {

  private final IAST body;
  private final ZPERuntimeEnvironment runtime;

  public ZPEBlockScope(IAST body, ZPERuntimeEnvironment runtime) {
    this.body = body;
    this.runtime = runtime;
  }

  public ZPEType run() throws ExitHalt, BreakPointHalt {
    // Read before the push, so outer is the enclosing code and not the block itself.
    ZPEFunction outer = runtime.getCurrentFunction();
    Block block = new Block(runtime, body, outer);
    runtime.pushToCallStack(block);
    try {
      block.traverse(body);
    } catch (ZPEException e) {
      throw new ZPERuntimeException(e.getMessage());
    } finally {
      runtime.removeFromCallStack();
    }
    // Return, break and goto are copied to the enclosing code only after the block is popped, so
    // that code acts on them next.
    if (block.mustReturn) {
      outer.mustReturn = true;
      outer.currentReturnValue = block.currentReturnValue;
    }
    // Max keeps a deeper break the enclosing code already had pending.
    outer.breakBubbles = Math.max(outer.breakBubbles, block.breakBubbles);
    if (block.pendingGoto != null) {
      outer.pendingGoto = block.pendingGoto;
    }
    return block.currentReturnValue;
  }

  private static class Block extends ZPEFunction {

    Block(ZPERuntimeEnvironment runtime, IAST body, ZPEFunction outer) {
      super(runtime, "block", body, true);
      setParent(outer);
    }

    @Override
    public void setProperty(String id, ZPEType value) {
      // A name that is not local to the block but exists in an enclosing scope is assigned there;
      // any other name becomes local and ends with the block. A let declaration writes the map
      // directly and bypasses this.
      if (!variableMap.containsKey(id) && getParent() != null && getParent().hasVariable(id)) {
        getParent().setProperty(id, value);
      } else {
        super.setProperty(id, value);
      }
    }
  }
}
