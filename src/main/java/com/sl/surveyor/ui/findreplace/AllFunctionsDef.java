/*
 * Implements FunctionDef with every method returning null. An instance therefore has no name,
 * transformations, properties, validation messages or deprecation message, and it never creates a
 * function. It can only be told apart from other definitions by its type.
 */
package com.sl.surveyor.ui.findreplace;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
class AllFunctionsDef implements FunctionDef {

  @Override
  public String getName() {
    return null;
  }

  @Override
  public Set<FunctionTransformation> getTransformations() {
    return null;
  }

  @Override
  public Set<PropertyDef> getProperties() {
    return null;
  }

  @Override
  public PropertyDef getProperty(String name) {
    return null;
  }

  @Override
  public Collection<ValidationMessage> validateInputs(Function toValidate) {
    return null;
  }

  @Override
  public String getDeprecationMessage() {
    return null;
  }

  @Override
  public Function createInstance(List<Function> inputs,Map<String, PropertyDef> props) {
    return null;
  }

}
