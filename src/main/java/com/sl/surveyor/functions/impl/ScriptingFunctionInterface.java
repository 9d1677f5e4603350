package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.ValidationMessage;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An interface for script-based functions - a library script implements this interface.
 */
public interface ScriptingFunctionInterface {
    /**
     * Evaluates the script.
     *
     * @param evalContext information needed to evaluate the function
     * @return the eval'd data
     * @throws com.sl.surveyor.functions.EvaluationException most likely a problem with your input data.
     */
    @SuppressWarnings("unchecked")
	Data evaluate(Map<String, Object> evalContext) throws EvaluationException;

    /**
     * Similar to evaluate, but includes a logger that you can use to create log messages.
     * @param evalContext what it says
     * @param logger what it says
     * @return the eval'd data
     * @throws EvaluationException most likely a problem with your input data
     */
    @SuppressWarnings("unchecked")
	Data evaluate(Map<String, Object> evalContext, ViewLogger logger) throws EvaluationException;

    /**
     * Declares the types of data that could be returned by your script.
     *
     * @return the types that your script might return
     */
    Collection<? extends Class<? extends Data>> getResultTypes();

    /**
     * Describes what your script needs as input in the form of properties.
     *
     * @return a collection of property definitions - must not be null
     */
    Collection<PropertyDef> getInputProperties();

    /**
     * Describes the datatypes that your script can handle on various inputs.
     *
     * @param input the input for which you want to describe your capabilities
     * @return your capabilities
     */
    Set<Class<? extends Data>> getPossibleInputTypes(Function input);

    /**
     * Request to reset all state so that the next evaluate is forced to re-eval all inputs.
     */
    void reset();

    /**
     * Allows you to declare scripting-specific validation errors.
     * @param results the (preloaded) results
     */
    void validateInputs(Map<Function, Collection<ValidationMessage>> results);

    /**
     * Returns the ScriptingFunction wrapping us.
     * @return the Function, or null if you haven't called setWrappingFunction
     */
    Function getWrappingFunction();

	/**
	 * ScriptingFunction calls this right after the no-arg constructor, before setAppHome, since
	 * the function cannot be passed to a constructor.
	 */
	void setWrappingFunction(Function scriptingFunction);
	void setAppHome(File home);
	/**
	 * Null until set after instantiation.
	 */
	File getAppHome();
	/**
	 * The wrapping function's logger, so it is usable only after setWrappingFunction.
	 */
	ViewLogger getLogger();

}
