/*
 * Reads an @N argument from the argument sequence on the context's compute stack; a fixed position
 * is returned directly, otherwise each call advances through the arguments and wraps.
 */
package com.brirotec.expression;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.EngineMessage;

/**
 * 取计算栈中的@N参数，未指定N时依次循环取参数
 */
public class ArgNode extends Node {
  private int index = 0;
  
  public ArgNode(String node) {
    if (node.length() > 1) {
      // Skips the first character and parses the rest, so "@3" gives position 3; a one-character
      // node keeps 0 and selects cycling.
      index = Integer.parseInt(node.substring(1));
    }
  }
  
  /**
   * 使用计算栈中的@N参数
   * @param ctx
   * @return
   */
  public Object calculate(Context ctx) {
    Sequence.Current current = ctx.getComputeStack().getArg();
    if (current == null) {
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("engine.argStackEmpty"));
    }
    
    if (index > 0) {
      return current.get(index);
    }
    
    int curIndex = current.getCurrentIndex();
    curIndex++;
    if (curIndex <= current.length()) {
      current.setCurrent(curIndex);
      return current.get(curIndex);
    } else if (current.length() > 0) {
      current.setCurrent(1);
      return current.get(1);
    } else {
      MessageManager mm = EngineMessage.get();
      throw new RQException(mm.getMessage("engine.argStackEmpty"));
    }
  }
}
