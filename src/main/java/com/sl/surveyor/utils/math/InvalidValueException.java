/*
 * Checked exception with a message, thrown for targets a regression cannot reach.
 */
package com.sl.surveyor.utils.math;

public class InvalidValueException extends Exception {
    public InvalidValueException(String msg) {
        super(msg);
    }
}
