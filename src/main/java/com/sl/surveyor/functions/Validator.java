package com.sl.surveyor.functions;

import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.Map;

/**
 * Validates functions and collects validation messages.
 */
public interface Validator {
    
    /**
     * Validates a function.
     * 
     * @param f
     *            The function to validate
     * 
     * @param msgs
     *            The map of validation messages per function
     **/
    public void validate(Function f, Map<Function, Collection<ValidationMessage>> msgs);
}
