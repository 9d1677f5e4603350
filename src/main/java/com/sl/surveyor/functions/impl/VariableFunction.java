/*
 * Evaluates a named variable and stores it in the shared evaluation context, where later functions
 * in that context can read it. The value is the first input's evaluated data when no script is
 * given; otherwise it comes from a Groovy script, or from lists returned by a Python script run
 * through Jep and turned into a SeriesArray. Each assigned name is also recorded in a set kept in
 * the same context. The function returns a placeholder Html unless return-result asks for the
 * script result, and validateProperties checks the name and value beforehand.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableFunction extends SimpleFunction {

    private static final Logger logger = LoggerFactory.getLogger(VariableFunction.class);

    public VariableFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    	super(inputs, props, def);
	}

	public static final String NAME = "name";
    public static final String VALUE = "value";

    public static final String RETURN_RESULT = "return-result";

    /**
     * Context key holding the set of every variable name assigned in that context; it is removed
     * from the copy of the context that is logged on a script error.
     */
    public static final String VARIABLES_KEY = "__variables";


    @Override
    public String getName() {
        return "variable";
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
    	// Returned unless return-result picks the script result or a script error replaces it.
    	Data ret = new Html("variable", null, null, "", ""); //just so doesnt return null

        //add the variable to the context
        Set<String> vars =  (Set<String>) evalContext.get(VARIABLES_KEY);

        // The first variable evaluated in a context creates the set and stores it there, so later
        // variables add to that same set.
        if (vars==null) {
            vars = new HashSet<>();
            evalContext.put(VARIABLES_KEY, vars);
        }

        Object varName = getPropertyValue("name");
        // The name is recorded before any evaluation, so it stays in the set even if the script
        // then fails.
        vars.add((String)varName); //keep a set of all the variables that have been set in the current context

        String script = (String)getPropertyValue(VALUE);
        // A null, empty or whitespace-only value counts as no script.
        boolean scriptIsEmpty = script==null || script.trim().length()==0;

        try {
            Object newValue =  null;
            Object scriptResult = null;

            // With no script and at least one input, the variable takes the first input's data;
            // any further inputs are not evaluated.
            if (scriptIsEmpty && getInputs().size()>0) {
                //no value set; copy the data from the input to the value
                try {
                    newValue = getInputs().get(0).evaluate(evalContext, getViewLogger());
                } catch (NoMatchingDataException e) {
                    // Missing or non-matching data becomes a Series named empty instead of failing
                    // the evaluation.
                    newValue = new Series("empty");
                } catch (NoDataException e) {
					newValue = new Series("empty");
				}
                evalContext.put(varName, newValue);

            }
            else {
                if (scriptIsEmpty) { //no value set, and no inputs
                    // This branch assigns nothing into evalContext.
                    newValue = "";
                }
                else {
                    // Groovy is used only when engine-type is exactly groovy; any other value,
                    // including none, runs the script with the Python interpreter.
                    boolean useGroovyEngine = "groovy".equals(getPropString("engine-type", evalContext));
                    if (useGroovyEngine) {
                        ScriptEngine engine = App.getGroovyEngine();
                        Bindings bindings = engine.createBindings();

                        // Inputs are bound in order to single letters; for example, three inputs
                        // give a, b and c. The same data is also listed under inputs, and data
                        // points to the first input, or to an empty Series when there are none.
                        int letter = 'a';
                        List<Data> inputData = new ArrayList<>();
                        for (Function f : getInputs()) {
                            Data data = null;
                            try {
                                 data = f.evaluate(evalContext, getViewLogger());
                            } catch (NoMatchingDataException e) {
                                data = new Series("empty");
                            } catch (NoDataException e) {
        						data = new Series("empty");
        					}
                            bindings.put(Character.toString((char) letter), data); //expose each data a, b, c, etc
                            inputData.add(data);
                            letter++;
                        }
                        bindings.put("inputs", inputData);

                        bindings.put("data", inputData.isEmpty() ? new Series("empty") : inputData.get(0)); //expose input[0] as a special local variable

                        bindings.put("_context", evalContext);
                        // FunctionUtils.putEvalContextIntoMap fills the bindings from the
                        // evaluation context, and the context object itself is available as
                        // _context.
                        FunctionUtils.putEvalContextIntoMap(evalContext, bindings, true);
                        bindings.put("logger", ViewLogger.get());
                        
                        // scriptResult is what eval returns for the script. The variable itself is
                        // read back from the bindings under its name; if the script never bound
                        // that name, null is stored in the context.
                        scriptResult = engine.eval(script, bindings);

                        if (bindings.containsKey(varName)) {
                            newValue = bindings.get(varName);
                        }
                        evalContext.put(varName, newValue);
                    }
                    else {
                        Interpreter interp = null;
                        try {
                            try {
                                // Setup failures, including the library path and interpreter
                                // creation, become EvaluationException, and the finally block
                                // closes the interpreter if it was created.
                                App.setJepLibraryPath();
                                interp = new SharedInterpreter();
                                interp.set("_context", evalContext);
                                Map<String, Object> mapContext = new HashMap<>();
                                FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
                                for (Map.Entry<String, Object> entry : mapContext.entrySet()) {
                                    interp.set(entry.getKey(), entry.getValue());
                                }

                                interp.set("logger", ViewLogger.get());
                            } catch (Exception e) {
                                throw new EvaluationException(this, e.toString());
                            }

                            int letter = 'a';
                            List<Data> inputData = new ArrayList<>();
                            for (Function f : getInputs()) {
                                Data data = null;
                                try {
                                    data = f.evaluate(evalContext, getViewLogger());
                                } catch (NoMatchingDataException e) {
                                    data = new Series("empty");
                                } catch (NoDataException e) {
        							data = new Series("empty");
        						}
                                // Only Series and SeriesArray inputs are accepted; each is
                                // converted to a TableData before binding, so Python scripts see
                                // tables, not series.
                                if ((data instanceof Series) || (data instanceof SeriesArray)) {
                                    TableData inputTable = data.toTable();
                                    try {
                                        interp.set(Character.toString((char) letter), inputTable);
                                    } catch (Exception e) {
                                        throw new EvaluationException(this, e.toString());
                                    }
                                    inputData.add(inputTable);
                                    letter++;
                                } else
                                    throw new EvaluationException(this, "Unsupported (Python engine) input type: " + data.getClass().getSimpleName());

                            }

                            try {
                                interp.set("inputs", inputData);

                                interp.set("data", inputData.isEmpty() ? new TableData("empty") : inputData.get(0)); //expose input[0] as a special local variable
                                interp.exec(script);

                                // The script must assign a list of lists to the variable name:
                                // first the series names, then the timestamps in milliseconds,
                                // then one value list per name. For example, names [x, y] require
                                // exactly four lists, and the format check below rejects any other
                                // count.
                                List<List> returnLists = (List<List>) interp.getValue(varName.toString());
                                SeriesArray seriesArray = new SeriesArray("variable");
                                scriptResult = seriesArray;

                                int listCount = returnLists.size();
                                logger.warn("List Count: " + listCount);
                                if (listCount > 0) {
                                    List<String> nameList = returnLists.get(0);
                                    int nameListCount = nameList.size();
                                    logger.warn("Name List Count: " + nameListCount);
                                    if (listCount == nameListCount + 2) {
                                        List<Long> timeList = returnLists.get(1);
                                        int timeListCount = timeList.size();
                                        for (int listIndex = 2; listIndex < returnLists.size(); listIndex++) {
                                            String seriesName = nameList.get(listIndex - 2);
                                            Series series = new Series(seriesName);
                                            List<Double> valueList = returnLists.get(listIndex);
                                            // A value list whose length differs from the timestamp
                                            // list aborts the whole result, while a null value
                                            // only skips that timestamp.
                                            if (timeListCount == valueList.size()) {
                                                for (int timeIndex = 0; timeIndex < timeList.size() && timeIndex < valueList.size(); timeIndex++) {
                                                    Double value = valueList.get(timeIndex);
                                                    if (null != value) {
                                                        Long t = timeList.get(timeIndex);
                                                        Date date = new Date(t);
                                                        series.addOrUpdate(date, value);
                                                    }
                                                }
                                                seriesArray.add(series);
                                            } else {
                                                throw new Exception("Mismatch between number of data values and timestamps returned from (Python engine) script");
                                            }

                                        }
                                    } else {
                                        throw new Exception("Invalid format returned from (Python engine) script");
                                    }
                                } else {
                                    throw new Exception("No data returned from (Python engine) script");
                                }
                                // Only a fully parsed SeriesArray is stored; any failure above is
                                // rethrown as EvaluationException carrying the original message
                                // text.
                                evalContext.put(varName, seriesArray);
                            } catch (Exception e) {
                                throw new EvaluationException(this, e.toString());
                            }
                        } finally {
                            if (null != interp) {
                                try {
                                    // Errors while closing are reported to the view log and not
                                    // rethrown, so they do not replace the result or an earlier
                                    // exception.
                                    interp.close();
                                } catch (Exception jepException) {
                                    ViewLogger.get().error(jepException.toString());
                                }
                            }
                        }
                    }
                }


            }
            // When return-result is true, a Data result is returned directly and anything else is
            // wrapped as Html text built by string concatenation.
            if (Boolean.TRUE.equals( getPropertyValue(RETURN_RESULT) )) {
            	if (scriptResult instanceof Data) {
            		ret = (Data)scriptResult;
            	}
            	else {
            		Html html = new Html("variable", null, null, "", "" + scriptResult);
            		ret = html;
            	}
            }
        }
        catch (ScriptException se) {
            HashMap<String, Object> evalContextCopy = null;
            // The context is cloned so the variables set can be dropped from the logged copy while
            // the live context keeps it; this cast requires the context to be a HashMap.
            evalContextCopy = (HashMap<String, Object>) ((HashMap)evalContext).clone();   //ensure we remove the variables list before dumping the context.
            evalContextCopy.remove(VARIABLES_KEY);

            if (logger.isDebugEnabled()) {
                logger.debug("Error in variable value...\n          evalContext : " + evalContextCopy + "\n          Script Exception Message " + se.getMessage());
                logger.debug("\n          Script : " + script);
                logger.debug("", se);
            }
            else {
                // Without debug logging, the dump is cut to its first 1,000 characters.
                if (evalContextCopy.toString().length() > 1000) {
                    logger.warn("Error in variable value...\n          evalContext (Truncated to first 1,000 characters. Run debug logging to get entire context.) : " + evalContextCopy.toString().substring(0, 1000) + "...\n          Script Exception Message " + se.getMessage());
                }
                else {
                    logger.warn("Error in variable value...\n          evalContext : " + evalContextCopy + "\n          Script Exception Message " + se.getMessage());
                }
            }
            ViewLogger.get().error(se.getMessage());
            // The user-facing text keeps what follows the first colon and drops everything from
            // for class onward; with no colon, indexOf gives -1 and the whole message is kept.
            String s = se.getMessage().substring(se.getMessage().indexOf(":")+1);
            s = s.replaceAll("for class.*", "");
            ret = new Html("variable", null, null, "", s);
        }

        // Html results get placeholder metric and object values, while a Data script result keeps
        // its own.
        if (ret instanceof Html) {
            ret.setMetric(new Metric("no-metric"));
            ret.setObject(new AnObject("no-object"));
        }
        return ret;
    }


    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    	super.validateProperties(results, ancestry);
    	
        String nameVal = (String)getPropertyValue("name");
        String valueVal = (String)getPropertyValue(VALUE);

        if (nameVal == null || nameVal.trim().length() == 0) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "No variable name has been set",this, props.get(NAME)));
        }
        else {
            try {
                // Any exception from StringUtils.validateIdentifier, called with the extra
                // argument " -", is reported as an invalid name.
                StringUtils.validateIdentifier(nameVal, " -");
            } catch (Exception e) {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "The variable name '" + nameVal + "'is not be a valid identifier ", this, props.get(VALUE)));
            }

            // Names a to d only draw a warning: the Groovy engine binds inputs to those letters,
            // so a script that never assigns such a name would store that input's data instead.
            if (nameVal.matches("[a-d]")) {
            	getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "Single letter variable names should be avoided as they may clash with variables assigned to data-inputs", this, props.get(NAME)));
            }
        }

        // Only a null value is an error; an empty value passes and at run time falls back to the
        // first input, or to no value when there are no inputs.
        if (valueVal == null) {
        	getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "No value has been specified for the variable '" + nameVal + "'", this, props.get(VALUE)));
        }
    }
}
