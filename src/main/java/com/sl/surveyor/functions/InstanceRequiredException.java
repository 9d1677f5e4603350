/*
 * Specialised EvaluationException whose message is built from the function's name; a null function
 * gives "An instance is required for this function".
 */
package com.sl.surveyor.functions;

/**
 * Thrown by a function that needs an instance (for example get-instance-data) when none was given,
 * so that a caller such as combine can skip that input.
 */
public class InstanceRequiredException extends EvaluationException {
    private static final long serialVersionUID = 4420874355946011520L;

    public InstanceRequiredException(Function function) {
        super(function, "An instance is required for " + (function == null ? "this function" : function.getName()));
    }
}
