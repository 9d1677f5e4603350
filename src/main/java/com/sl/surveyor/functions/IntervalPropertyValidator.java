/*
 * Checks that a function's "interval" property holds the preset named $iterator. When it does not,
 * a WARN ValidationMessage is added to the function's collection in the shared results map,
 * obtained through FunctionUtils.getOrCreateMessages.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.Collection;
import java.util.Map;

public class IntervalPropertyValidator implements Validator {

    private static final String MESSAGE = "Expecting preset value of '$iterator' for interval property.";

    @Override
    public void validate(final Function function, Map<Function, Collection<ValidationMessage>> results) {

        // The cast assumes the property holds an IntervalDefinition or null.
        IntervalDefinition intDef = (IntervalDefinition) function.getPropertyValue("interval");

        // A null interval counts as a mismatch, as does any other name.
        if (intDef == null || !"$iterator".equals(intDef.getName())) {
            FunctionUtils.getOrCreateMessages(function, results)
                    .add(new ValidationMessage(EventMessage.Type.WARN, MESSAGE, function));
        }

    }

}
