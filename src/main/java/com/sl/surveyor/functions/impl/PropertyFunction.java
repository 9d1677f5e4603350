/*
 * Represents a named property as a node in a function graph rather than as a computation. It is
 * always constructed with an empty input list, and evaluating it throws. It reports no runtime
 * requirements and warns during validation if it has any inputs. Its string form shows the name
 * and value properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyFunction extends SimpleFunction {
    private static final String NO_INPUTS_MSG = "property does not allow inputs.";

    public PropertyFunction(Map<String, PropertyDef> props, FunctionDef def) {
        super(new ArrayList<Function>(), props, def);
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        // A property node only supplies values, so asking it for Data is always an error.
        throw new EvaluationException(this, "property cannot be evaluated.");
    }

    @Override
    public String getName() {
        return "property";
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        // A new empty set is returned on each call.
        return new HashSet<PropertyDef>();
    }

    @Override
    public void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // A warning rather than an error is recorded, so validation continues.
        if(!this.getInputs().isEmpty())
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, NO_INPUTS_MSG, this));
    }

    @Override
    public String toString() {
        return "Property("+getPropertyValue("name")+"="+getPropertyValue("value")+")";
    }
}
