/*
 * Adds a warning to a function's validation messages when that function is of the given class but
 * the named property does not hold the preset value. Functions of other classes are ignored.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Flexible validator of property setting that contains preset property and value.
 */
public class FlexiblePropertyValidator implements Validator {

  private final Class<? extends Function> functionClass;
  private final String propertyName;
  private final Object propertyValue;
  private final String message;

  public FlexiblePropertyValidator(final Class<? extends Function> functionClass,
                                   final String propertyName,
                                   final Object propertyValue) {
    this.functionClass = functionClass;
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
    // The warning text is built once here and is shared by every message this validator adds.
    this.message = "Expecting preset value of '" + propertyValue + "' for " + propertyName + " property.";
  }

  @Override
  public void validate(final Function function, final Map<Function, Collection<ValidationMessage>> results) {
    // A null function fails isInstance and is skipped. propertyValue is the receiver of equals, so
    // a function whose property is null counts as a mismatch.
    if (functionClass.isInstance(function)
      && !propertyValue.equals(function.getPropertyValue(propertyName))) {
      // FunctionUtils.getOrCreateMessages supplies the message collection for this function in the
      // results map.
      FunctionUtils.getOrCreateMessages(function, results)
        .add(new ValidationMessage(EventMessage.Type.WARN, message, function));
    }
  }
}
