/*
 * Merges the outputs of several input functions into one Data value. The first input that
 * evaluates fixes the result kind: PropertyData, CategoryData, CategoryArray, TableData, or
 * SeriesArray for everything else. Each later input is folded in, and category and table shapes
 * are flattened or wrapped to match the result, while inputs of another type are skipped.
 * getResultType predicts that kind from the first input's declared types, and validateInputs only
 * warns. Failing inputs are skipped, except that interruptions and InstanceRequiredException
 * propagate.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InstanceRequiredException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CombineFunction extends SimpleFunction 
{
    private static final Logger logger = Logger.getLogger(CombineFunction.class);

    public CombineFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) 
    {
        super(inputs, props, def);
    }

    public Data evaluateEx(Map evalContext) throws EvaluationException 
    {
        return combine(evalContext);
    }

    public String getName() 
    {
        return "combine";
    }

    /**
     * Mirrors what combine can return. Example: a first input declaring {Series, CategoryArray,
     * TableArray} gives {SeriesArray, CategoryArray}, because Series is promoted and anything
     * outside the five kept classes is dropped.
     */
    public Collection< ? extends Class<? extends Data>> getResultType() 
    {
        if (getInputs().isEmpty()) 
        {
            return Collections.emptySet();
        }

        //The result type is a subset of the first input's result type,
        //with a single Series promoted to a SeriesArray.
        Function firstInput = getInputs().iterator().next();
        // Works on a copy so that remove and retainAll do not alter the collection the first input
        // returned.
        Collection<Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(firstInput.getResultType());
        
        if (resultTypeSet.remove(Series.class))
        {
            resultTypeSet.add(SeriesArray.class);
        }
        resultTypeSet.retainAll(Arrays.asList(SeriesArray.class,PropertyData.class,TableData.class,CategoryData.class,CategoryArray.class));
        return resultTypeSet;
    }

    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) 
    {
        // Fewer than two inputs only adds a warning; evaluation still runs and returns a copy of
        // the single input.
        if (inputs.size() < 2) 
        {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " needs at least two inputs to do anything meaningful.", this));
        }

        // Data.class is listed so an input that declares only the generic Data type is accepted.
        Collection<Class<? extends Data>> acceptableInputTypes = new HashSet<Class<? extends Data>>(Arrays.asList(Data.class, Series.class, SeriesArray.class, CategoryData.class, CategoryArray.class,PropertyData.class,TableData.class, TableArray.class));

        for (Function input : inputs) 
        {
            Collection< ? extends Class<? extends Data>> resultTypeSet = new HashSet< Class<? extends Data>>(input.getResultType());
            resultTypeSet.retainAll(acceptableInputTypes);
            if(resultTypeSet.isEmpty()) 
            {
                String msg = "Input " + input.getName() + " to " + getName() + " does not return any acceptable types.";
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, msg, this));
                // Stops at the first input with no acceptable type, so at most one such warning is
                // added per validation.
                break;
            }
        }
    }

    private Data combine(Map evalContext) throws EvaluationException 
    {
        Class resultType = SeriesArray.class;
        Data first = null;
        // Counts the failed inputs before the first success, so it ends equal to the index of the
        // first input that evaluated.
        int last = 0;
        for (Function input : inputs) 
        {
            try 
            {
                first = input.evaluate(evalContext, getViewLogger());
            } 
            catch ( InstanceRequiredException ir )
            {
            	// Propagates at once rather than being logged and skipped like other evaluation
            	// failures.
            	throw ir;
            }
       	    catch (EvaluationException ee) 
            {
                // An interruption is rethrown so a cancelled evaluation is not silently turned
                // into skipping one input.
                if (ee.getCause() instanceof InterruptedException) 
                {
                    throw ee;
                } 

        		logger.debug( "", ee);
                logger.warn("Error Combining inputs : " + ee.getMessage());
                last++;
           		continue;
            }
            // Stops at the first input that evaluated without an exception; that value becomes
            // first.
            break;
        }

        Data result = null;
        // first stays null when there are no inputs, when every input failed, or when an input
        // evaluated to null.
        if (first == null) 
        {
            throw new EvaluationException(this, "No data to combine.");
        }

	    // Each branch builds a new result seeded from first and sets resultType, the exact class
	    // later inputs must match; later merges go into result.
	    if( first instanceof PropertyData)
	    {
		    resultType = PropertyData.class;
		    result = new PropertyData((PropertyData)first);
	    }
	    else if( first instanceof CategoryData)
	    {
	        resultType = CategoryData.class;
	        result = new CategoryData(first.getName());
	        ((CategoryData)result).add((CategoryData)first);
	    }
	    else if( first instanceof CategoryArray)
	    {
	        resultType = CategoryArray.class;
        	result = new CategoryArray(first.getName());
	        ((CategoryArray)result).addItems((CategoryArray)first);
	    }
	    else if( first instanceof TableArray)
	    {
	        // A TableArray first input produces a single TableData, with each of its items cast to
	        // TableData and appended.
	        resultType = TableData.class;
        	result = new TableData(first.getName());
	        for(Data item: ((TableArray)first).getItems())
	        	((TableData)result).add( (TableData)item);
	    }
	    else if( first instanceof TableData)
	    {
	        resultType = TableData.class;
        	result = new TableData((TableData)first);
	    }
	    else
	    {
	        // All other first values become a SeriesArray named "combine": a Series is added
	        // alone, a SeriesArray contributes its items, and a MultiSeriesArray is collapsed
	        // first. Any other type leaves the array empty.
	        result = new SeriesArray("combine");
	        if (first instanceof SeriesArray) 
	        {
	            ((SeriesArray)result).add(((SeriesArray)first).getItems());
	        } 
	        else if (first instanceof Series) 
	        {
	            ((SeriesArray)result).add((Series)first);
	        }
	        else if (first instanceof MultiSeriesArray) 
	        {
	            ((SeriesArray)result).addItems((((MultiSeriesArray)first).collapse()));
	        }
	    }

        // Attributes are copied from first only when it has data.
        if (first.hasData()) 
        {
            result.setAttributes(first);
        }

        //carry on with the inputs after the first one that evaluated
        for (int i = last+1; i < inputs.size(); i++) 
        {
            Data datai;
            try 
            {
                datai = inputs.get(i).evaluate(evalContext, getViewLogger());
            } 
            catch (EvaluationException ee) 
            {
                // Later failures are skipped without logging, unlike failures before the first
                // success, but interruptions still propagate.
                if (ee.getCause() instanceof InterruptedException) 
                {
                    throw ee;
                } 
           		continue;
            }

            // Interval, object and metric are filled from the first later input that supplies
            // them, and only while the result still lacks them.
            if (result.getInterval() == null) 
            {
                result.setInterval(datai.getInterval());
            }

            if (result.getObject() == null) 
            {
                result.setObject(datai.getObject());
            }

            if (result.getMetric() == null) 
            {
                result.setMetric(datai.getMetric());
            }
            // special case for "flattening"
            // if resultType is CategoryData but datai is a CategoryArray
            // then collapse datai into a CategoryData
            // similarly for CategoryArray and CategoryData
            if ((resultType == CategoryData.class) && (datai.getClass() == CategoryArray.class)) 
            {
                datai = ((CategoryArray)datai).collapseContents();
            }
            else if ((resultType.equals(CategoryArray.class)) && (datai.getClass().equals(CategoryData.class))) 
            {
                CategoryArray newcda = new CategoryArray(datai.getName());
                newcda.addItem(datai);
                newcda.setAttributes(datai);
                datai = newcda;
            }
            else if(resultType.equals(TableData.class) && (datai.getClass() == TableData.class))
            {
                ((TableData)result).add((TableData)datai);
                continue;
            }
            else if(resultType.equals(TableData.class) && (datai.getClass() == TableArray.class))
            {
            	for(Data item: ((Array)datai).getItems())
                    ((TableData)result).add((TableData)item);
                continue;
            }
            // end of special flattening case.

            if (!(resultType.equals(SeriesArray.class)) && ((datai == null) || (!datai.getClass().equals(resultType)))) 
            { 
                logger.warn("Skipping input " + i + " - different type");
           	} 
            else 
            {   	
                if (resultType.equals(SeriesArray.class)) 
                {
                    if (datai instanceof SeriesArray) 
                    {
                        ((SeriesArray)result).add(((SeriesArray)datai).getItems());
                    } 
                    else if( datai instanceof Series) 
                    {	
                        ((SeriesArray)result).add((Series)datai);
                    }
                } 
                else if (resultType.equals(CategoryData.class)) 
                {
                    ((CategoryData)result).add((CategoryData)datai);
                } 
                else if (resultType.equals(CategoryArray.class)) 
                {
                    ((CategoryArray)result).addItems((CategoryArray)datai);
                } 
                else if (resultType.equals(PropertyData.class))
                {
                    ((PropertyData)result).getProps().putAll(((PropertyData)datai).getProps());
                }
            }
        }

        return result;
    }
}
