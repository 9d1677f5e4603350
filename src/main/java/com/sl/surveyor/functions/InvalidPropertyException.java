/*
 * Unchecked exception that keeps the name and text value of a rejected property. When no message
 * is supplied, it builds one from the name, the value and the cause's message.
 */
package com.sl.surveyor.functions;

public class InvalidPropertyException
extends RuntimeException {

    private static final long serialVersionUID = 4784638901477834911L;

    private String name;
    private String value;

    public InvalidPropertyException(String propName, String propValue) {
        this (propName, propValue, null, null);
    }

    public InvalidPropertyException(String propName, String propValue, String message, Throwable cause) {
        super(buildMessage(propName, propValue, message, cause), cause);
        this.name = propName;
        this.value = propValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private static final String buildMessage(String propName, String propValue, String message, Throwable cause) {
        // An explicit message is used as is, even when a cause exists. For example, name max,
        // value x, no message and no cause gives "Invalid Property:max, value=x".
        if (message == null) {
            message = "Invalid Property:" + propName + ", value=" + propValue;
            if (cause != null) {
                message += ", message=" +  cause.getMessage();
            }
        }
        return message;
    }

}
