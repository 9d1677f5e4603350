/*
 * Signals that a function received data of a type it does not handle; the message joins the
 * function's name with the data's runtime class, and the function is kept in a field of its own
 * for the getter and setter.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;

public class UnsupportedInputException extends EvaluationException {
    private static final long serialVersionUID = 6881259768968001907L;
    private Function function;
    
    public UnsupportedInputException(Function function, Data data) {
        super(function, function.getName() + " does not support input type of " + data.getClass());
        this.function = function;
    }
    
    @Override
    public Function getFunction() {
        return function;
    }
    
    @Override
    public void setFunction(Function function) {
        this.function = function;
    }
}
