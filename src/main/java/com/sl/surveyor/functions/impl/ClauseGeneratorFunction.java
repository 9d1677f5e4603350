/*
 * Turns one numeric input into a sentence chosen by range. The "clauses" property is parsed as a
 * quoted comma-separated list, and "conditions" builds string-keyed buckets. The input number is
 * placed into the buckets, and the index of the bucket it falls in picks the clause. Any "%1" in
 * that clause is replaced with the number. Input that is not a NumberData, or a value matching no
 * bucket, yields empty Text.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.data.buckets.DataBuckets;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class ClauseGeneratorFunction extends SimpleFunction 
{
    public ClauseGeneratorFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    public Data evaluateEx(Map evalContext) throws EvaluationException 
    {
    	// Clauses are picked by bucket index, so the list order must line up with the bucket order
    	// defined in conditions.
    	List clauses = StringUtils.parseQCSV( (String)getPropertyValue("clauses"));

        DataBuckets conditions = new DataBuckets( (String)getPropertyValue("conditions"));
        conditions.precreateBuckets( DataBuckets.STRING);
        
        return generate( inputs.get(0).evaluate(evalContext, getViewLogger()), conditions, clauses );
    }

    public String getName() {
        return "clause";
    }

    private Data generate(Data data, DataBuckets conditions, List clauses) 
    {
        Text text = new Text("");
        text.setText( "");
        if(data instanceof NumberData ) 
        {
            double value = ((NumberData)data).getNumber();   
            conditions.add( value );
            
            // hasBucket reports the matching bucket index as a double, with a negative value
            // meaning no bucket matched; that case leaves the text empty.
            double number = conditions.hasBucket( value);
            if( number >= 0)
            {
            	String clause  = (String) clauses.get((int)number);
            	// The value is printed with Double.toString, so an input of 5 becomes "5.0" in the
            	// clause; replaceAll treats "%1" as a regular expression, which here matches the
            	// literal text.
            	clause = clause.replaceAll("%1", Double.toString( value));
            	text.setText(clause);
            }
        }
        return text;
    }
}
