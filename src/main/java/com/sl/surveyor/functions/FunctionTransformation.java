/*
 * Describes one transformation signature: an ordered list of inputs and the Data class it
 * produces. accepts checks a concrete list of argument classes against that signature.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The inputs that are accepted by a transformation function along with what it returns.
 */
public class FunctionTransformation {

  private List<FunctionInput> inputTypes;
  private Class<? extends Data> resultType;

  public FunctionTransformation(List<FunctionInput> functionInputs, Class<? extends Data> resultType) {
    // The given list is stored as is, not copied, so later changes by the caller show up here.
    inputTypes = functionInputs;
    this.resultType = resultType;
  }

  public FunctionTransformation(@SuppressWarnings("rawtypes") Class inputClasses[], Class<? extends Data> resultType) {
    inputTypes = new ArrayList<FunctionInput>();
    // Each class in the raw array becomes a required FunctionInput, in array order.
    for (Class<? extends Data> inputClass : (Class<? extends Data>[]) inputClasses) {
      inputTypes.add(new FunctionInput(inputClass));
    }
    this.resultType = resultType;
  }

  public List<FunctionInput> getInputTypes() {
    return inputTypes;
  }

  /**
   * Builds a new list on each call, so callers may change it without affecting the inputs.
   */
  public List<Class<? extends Data>> getInputClasses() {
    List<Class<? extends Data>> inputClasses = new ArrayList<Class<? extends Data>>();
    for (FunctionInput inputType : inputTypes) {
      inputClasses.add(inputType.getDataType());
    }
    return inputClasses;
  }

  public Class<? extends Data> getResultClass() {
    return resultType;
  }

  /**
   * Matching is by length and then exact class identity, position by position; subclasses do not
   * match. With inputs [A, B], accepts(A, B) is true, accepts(B, A) is false and accepts(A) fails
   * on length.
   */
  public boolean accepts(Class<? extends Data>... types) {
    if (inputTypes.size() != types.length) {
      return false;
    }
    boolean accepted = true;
    for (int i = 0; i < types.length; i++) {
      if (inputTypes.get(i).getDataType() != types[i]) {
        accepted = false;
        break;
      }
    }
    return accepted ? true : false;
  }
}
