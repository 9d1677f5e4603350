package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;

/**
 * Defines an input to a function.  This input has a type and a flag that can specify whether
 * it is required or not.
 */
public class FunctionInput {

  /**
   * Both fields can change through the setters. FunctionTransformation holds these objects by
   * reference, so a change shows in every transformation that holds them.
   */
  private Class<? extends Data> dataType;
  private boolean required;

  /**
   * Creates an input with the specified type.  By default, the input is required.
   * @param dataType the type
   */
  public FunctionInput(Class<? extends Data> dataType) {
    // The input is required by default.
    this(dataType, true);
  }

  /**
   * Creates an input with the specified type and whether it is required.
   * @param dataType the type
   * @param required whether the function requires the input
   */
  public FunctionInput(Class<? extends Data> dataType, boolean required) {
    this.dataType = dataType;
    this.required = required;
  }

  /**
   *
   * @return the input data type
   */
  public Class<? extends Data> getDataType() {
    return dataType;
  }

  public void setDataType(Class<? extends Data> dataType) {
    this.dataType = dataType;
  }

  /**
   *
   * @return whether the input is required
   */
  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }
}
