package com.sl.surveyor.functions;

import java.util.List;

/**
 * To allow us to use flat lists (and tree traversal) to put in functions that are not housed by another function.
 */
public interface FunctionContainer{
  /**
   * The child functions. Function inherits this, so the inputs form a tree that contains and
   * findFirst walk.
   */
  List<Function> getInputs();
}
