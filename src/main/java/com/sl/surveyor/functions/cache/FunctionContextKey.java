/*
 * Cache key for one function evaluation, built from the function's XML text and its evaluation
 * context. The constructor copies the context and takes out the force-eval flag. It also replaces
 * baseDate and interval with the single interval they resolve to. Two contexts with different base
 * dates that resolve to the same interval therefore give equal keys, and a forced evaluation
 * matches the same key as an unforced one.
 */
package com.sl.surveyor.functions.cache;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.interval.IntervalDefinition;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FunctionContextKey {
    private String xmlString;
    private Map<?,?> evalContext;
    private Interval dataInterval;
    private boolean forceEval;
    
    public FunctionContextKey(String xmlString, Map<?,?> origEvalContext) {
        super();
        this.xmlString = xmlString;
        this.evalContext =new HashMap<>(origEvalContext); 	// clone eval context as we don't want to cache the forceEval value as part
                                                        	//  of the context 
        Boolean forceEvalObj = (Boolean)evalContext.get("force-eval");
        forceEval = (forceEvalObj!=null && forceEvalObj);
        evalContext.remove("force-eval");
        Date baseDate = (Date)evalContext.get("baseDate");
        IntervalDefinition intervalDef = (IntervalDefinition) evalContext.get("interval");  // used to calc the data interval
        // Without an interval definition the data interval stays null, and baseDate is still
        // removed.
        dataInterval = intervalDef==null?null:intervalDef.buildInterval(baseDate);
        evalContext.remove("baseDate");
        evalContext.remove("interval");
    }
    public String getXmlString() {
        return xmlString;
    }
    public Map<?, ?> getEvalContext() {
        return evalContext;
    }
    public Interval getDataInterval() {
        return dataInterval;
    }
    public boolean forceEvaluation() {
        return forceEval;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FunctionContextKey) {
            FunctionContextKey other = (FunctionContextKey)obj;
            if (other.getXmlString().equals(xmlString)) {
                Interval otherInterval = other.getDataInterval();
                // Intervals match when both are null or when they are equal; only then are the
                // remaining context maps compared.
                if (dataInterval == otherInterval || (dataInterval!=null &&dataInterval.equals(otherInterval))) 
                    return evalContext.equals(other.getEvalContext());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Terms are summed, so map iteration order does not matter; only values are hashed, which
        // still agrees with equals because equal maps hold equal values.
        int hash = xmlString.hashCode();

        if (dataInterval!=null) hash+=7*dataInterval.hashCode();
        for(Map.Entry<?,?>entry:evalContext.entrySet()) {
            if  (entry.getValue()!=null)
                hash+=(13*entry.getValue().hashCode());
        }
        return hash;
    }
}
