/*
 * Checked exception that pairs a message, and optionally a cause, with the Function it concerns.
 * The function has a setter as well as the constructors, so a caller may attach or replace it
 * after the exception has been created.
 */
package com.sl.surveyor.functions;

/**
 * Thrown when a function cannot produce its result. It carries the function that failed, so that
 * callers (report, template, loop) can name it in their messages.
 */
public class EvaluationException extends Exception {
    private static final long serialVersionUID = -2853960216378127532L;

    /**
     * Neither constructor checks this, so it may be null.
     */
    private Function function;

    public EvaluationException(Function function, String message) {
        super(message);
        this.function = function;
    }

    public EvaluationException(Function function, String message, Throwable cause) {
        super(message, cause);
        this.function = function;
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }
}
