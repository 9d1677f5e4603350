package com.sl.surveyor.functions;

import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model's function.
 */
public interface FunctionDef {

  /**
   * The name of this function.
   *
   * @return the name
   */
  String getName();

  /**
   * The transformations this function supports.
   *
   * @return the transformations
   */
  Set<FunctionTransformation> getTransformations();

  /**
   * Gets the set of property definitions.
   *
   * @return the properties
   */
  Set<PropertyDef> getProperties();

  /**
   * Validates the inputs provided to the function (and the definition of the function).
   *
   * @param function the function
   * @return the list
   */
  Collection<ValidationMessage> validateInputs(Function function);

  /**
   *
   * @return the deprecation message
   * null if none
   */
  String getDeprecationMessage();
  
  /**
   * Creates the instance.
   *
   * @param inputs the inputs
   * @param properties the properties
   * @return the function
   */
  Function createInstance(List<Function> inputs, Map<String, PropertyDef> properties);

  /**
   * Looks up one property definition by name, whereas getProperties returns the whole set.
   * Function declares the same signature for its instance properties.
   */
  PropertyDef getProperty(String propertyName);
}
