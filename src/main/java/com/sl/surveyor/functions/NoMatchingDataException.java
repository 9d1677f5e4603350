/*
 * Evaluation failure for a function, always built with the fixed message "No Matching Data".
 */
package com.sl.surveyor.functions;

public class NoMatchingDataException extends EvaluationException {
    private static final long serialVersionUID = 3526389809563013585L;

    public NoMatchingDataException(Function function) {
        super(function, "No Matching Data");
    }
}
