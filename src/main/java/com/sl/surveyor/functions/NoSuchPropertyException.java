/*
 * Unchecked exception holding a property name and value. Its package-private constructor gives
 * RuntimeException no message, so the details are read only through getName and getValue.
 */
package com.sl.surveyor.functions;

public class NoSuchPropertyException
extends RuntimeException {

    private static final long serialVersionUID = 33383696212916326L;

    String name;
    String value;

    NoSuchPropertyException(String propName, String propValue) {
        this.name = propName;
        this.value = propValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
