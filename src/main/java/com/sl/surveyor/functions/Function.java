package com.sl.surveyor.functions;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.util.Pair;

import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * A function is the most basic component of a model
 * @see Named
 */
public interface Function extends FunctionContainer, Named {

  /**
   * Identifier of the function
   * 
   * @return identifier of the function
   */
  String getId();

  /**
   * Gets the definition (the type of the function).
   *
   * @return the definition
   */
  FunctionDef getDefinition();

  /**
   * The data this function produces.
   */
  Collection<? extends Class<? extends Data>> getResultType();

  /**
   * Validate
   * @param validationMsgs the results
   * @param context the context
   * @param ignoreFunctionInputs whether to ignore function inputs validation
   */
  void validate(Map<Function, Collection<ValidationMessage>> validationMsgs, Deque<Function> context, boolean ignoreFunctionInputs);

  /**
   * The clone.
   */
  Function copy();

  /**
   * @param inputs - the inputs to this function
   * @return the result
   */
  Data evaluate(Map<String, Object> inputs, ViewLogger viewLogger) throws EvaluationException;

  /**
   * @param inputs - the inputs to this function
   * @return the result
   */
  Data evaluate(Map<String, Object> inputs) throws EvaluationException;

  /**
   * Get a set of the properties required for the run of this function.
   * 
   * @param valueBundle available inputs
   * @return properties that will be needed when the models is run.
   */
  public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> valueBundle);

  /**
   * Gets the properties.
   *
   * @return the properties for selected function
   */
  Map<String, PropertyDef> getProperties();

  /**
   * Return a particular property by its name.
   */
  PropertyDef getProperty(String propertyName);

  /** Convenience method to return value of named property */
  Object getPropertyValue(String name);

  /**
   *
   * @param indent - indentation
   * @return the model XML.
   */
  String toXml(String indent);

  /**
   * Exports the model to an XML string.
   *
   * @return the model XML.
   */
  String toXml();

  /**
   * Returns an XML fragment for this model.
   *
   * @return the model XML.
   */
  Element toJDOM();

  /**
   * Set any non-default initial properties for the function
   */
  void initProps();

  /**
   *
   * @return the functions allowed to be added and how many allowed.
   */
  List<Pair<String, Integer>> getFunctionsAllowedToAdd();

  /**
   * perform any setup requried before the processing start
   */
  void setUp();

  /**
   * perform tear down after processing end
   */
  void tearDown();

  /**
   * 
   * @return the deprecation message
   * null if none
   */
  String getDeprecationMessage();
  
  /**
   * Called when a property changes.
   * @param propertyDef
   */
  void propertyChanged(PropertyDef propertyDef);

  /**
   * @return the properties grouped by group
   */
  Map<String, Collection<PropertyDef>> getGroupedProperties();

  /**
   * Returns this function's ViewLogger. The two-argument evaluate receives a ViewLogger from its
   * caller instead, so the two need not be the same instance.
   */
  ViewLogger getViewLogger();

  /**
   * if the input tree contains a functionality of a particular class
   * @param aClass
   * @return whether such a function is contained
   */
  boolean contains(Class aClass);

  /**
   * the first function of a particular class in the input tree
   * @param aClass
   * @return the function found
   */
  Function findFirst(Class aClass);

}
