/*
 * Checked exception for data-layer failures that carries a list of message strings and,
 * optionally, a stack trace held as text; accessors read and replace both.
 */
package com.sl.surveyor.data;

import java.util.List;

public class DataLayerException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	private List<String>messages = null;
	/**
	 * Stays null unless the three-argument constructor or setStackTraceJ sets it. The J suffix
	 * keeps these accessors apart from Throwable's getStackTrace and setStackTrace.
	 */
	String stackTrace = null;

	public DataLayerException(String msg, List<String> messages)
	{
        super(msg);
        this.messages = messages;      
	}
	
	public DataLayerException(String msg, List<String> errorMessages, 
								String stackTrace)
	{
        super(msg);
        this.messages = errorMessages;
        this.stackTrace = stackTrace;
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}

	public String getStackTraceJ()
	{
		return stackTrace;
	}

	public void setStackTraceJ(String stackTrace)
	{
		this.stackTrace = stackTrace;
	}
}
