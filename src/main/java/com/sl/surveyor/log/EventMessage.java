/*
 * Models one timestamped log or validation event with a severity Type, text and optional cause,
 * plus two database ids. Type, time, message and cause are fixed at construction, while id and
 * eventInstanceId stay null until set through their setters. getEnum maps the deprecated int
 * levels to a Type, and the static toString joins the texts of several messages into one report.
 */
package com.sl.surveyor.log;

import java.util.Date;
import java.util.List;

public class EventMessage {
	@Deprecated
    public static final int INFO = 0;
	@Deprecated
    public static final int WARN = 1;
	@Deprecated
    public static final int ERROR = 2;
	@Deprecated
    public static final int FATAL = 3;

    public enum Type {
    	INFO, DEBUG, FUNCTION, WARN,
    	
    	TRACE, 
    	
    	ERROR, FATAL; 
    	
    	/**
    	 * Maps a number to the constant at that position in declaration order, so 0 gives INFO and
    	 * 4 gives TRACE; any value of 7 or more is rejected with IllegalArgumentException.
    	 */
    	public static final Type getEnum(final int value) {
    		if (value < Type.values().length) {
    			return Type.values()[value];
    		}
    		throw new IllegalArgumentException("Illegal type value: " + value);
    	}
    }
    
    private Integer id;
    private Integer eventInstanceId;
    private final Type type;
    private final String message;
    private final Date time;
    private final Throwable cause;

    public EventMessage(final Type type, final Date time, final String message) {
    	this(type, time, message, null);
    }
    
    public EventMessage(final String message) {
    	this(Type.INFO, new Date(), message, null);
    }

    /**
     * Only a null type is rejected; time, message and cause may each be null.
     */
    public EventMessage(final Type type, final Date time, final String message, final Throwable cause) {
    	if (type == null) {
    		throw new IllegalArgumentException("Illegal type value: null or unknown");
    	}
    	this.type = type;
        this.message = message;
        this.time = time;
        this.cause = cause;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEventInstanceId() {
        return eventInstanceId;
    }

    public void setEventInstanceId(Integer eventInstanceId) {
        this.eventInstanceId = eventInstanceId;
    }

    public Type getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }
    
    public Throwable getCause() {
		return cause;
	}

    @Override
    public String toString() {
        return type + ": " + message;
    }

    /**
     * Puts a header line first, then each message text on its own line in list order. The list
     * needs at least one element, because the first is read with get(0) before the loop.
     */
    public static String toString(List<EventMessage> messages) {
        StringBuilder message = new StringBuilder("Errors found in code:\n");
        message.append(messages.get(0).getMessage());
        for (int i = 1; i < messages.size(); i++) {
            message.append('\n');
            message.append(messages.get(i).getMessage());
        }
        return message.toString();
    }

}
