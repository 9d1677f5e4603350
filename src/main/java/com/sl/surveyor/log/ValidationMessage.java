package com.sl.surveyor.log;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Date;

/**
 * Extends the EventMessage so some Surveyor specific fields can also be sent with the message
 */
public class ValidationMessage extends EventMessage {
    private Function function;
    private PropertyDef propertyDef;

    /**
     * Every constructor except the EventMessage-based one stamps the current time.
     */
    public ValidationMessage(final Type type, final String message, final Function function) {
    	this(type, message, function, null, null);
    }
    
    /**
     * Int constructors go through Type.getEnum, which throws IllegalArgumentException when the
     * value is at or past the number of types.
     */
    @Deprecated
    public ValidationMessage(final int type, final String message, final Function function) {
    	this(Type.getEnum(type), message, function, null, null);
    }
    
    public ValidationMessage(final Type type, final String message, final Function function, final PropertyDef propertyDef) {
        this(type, message, function, propertyDef, null);
    }
    
	@Deprecated
    public ValidationMessage(final int type, final String message, final Function function, final PropertyDef propertyDef) {
        this(Type.getEnum(type), message, function, propertyDef, null);
    }
	
	@Deprecated
	public ValidationMessage(final int type, final String message, final Function function, final Throwable cause) {
    	this(Type.getEnum(type), message, function, null, cause);
    }
	
	/**
	 * All typed constructors end here. The function and propertyDef may be null.
	 */
	public ValidationMessage(final Type type, final String message, final Function function, final PropertyDef propertyDef, final Throwable cause) { 
		super(type, new Date(), message, cause);
        this.function = function;
        this.propertyDef = propertyDef;
    }
	
	@Deprecated
	public ValidationMessage(final int type, final String message, final Function function, final PropertyDef propertyDef, final Throwable cause) {
		this(Type.getEnum(type), message, function, propertyDef, cause);
	}

    /**
     * Creates a validation message from an existing event message.
     *
     * @param e message that this object will be based on
     * @param function that it affects
     * @param propertyDef if it applies specifically to a property (e.g. its value)
     */
    public ValidationMessage(EventMessage e, Function function, PropertyDef propertyDef) {
        // Keeps the original message's time and cause rather than stamping a new time.
        super(e.getType(), e.getTime(), e.getMessage(), e.getCause());
        this.function = function;
        this.propertyDef = propertyDef;
    }

    public Function getFunction() {
        return function;
    }

    public PropertyDef getPropertyDef() {
        return propertyDef;
    }

}
