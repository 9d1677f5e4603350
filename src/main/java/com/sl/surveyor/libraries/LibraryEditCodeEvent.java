/*
 * Carries a library, whether its code editing is starting or finishing, and the ZK desktop where
 * that editing happens.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.event.Event;

import org.zkoss.zk.ui.Desktop;

/**
 * Event marking the start and the finish of a code editing session for a library, together with the desktop the
 * editing happens on. This does not replace the events to add, remove, or modify library items.
 */
public class LibraryEditCodeEvent extends Event<SurveyorLibrary>
{
	public enum Type
	{
		START,
		FINISH
	}
	
	private final Type type;
	/**
	 * Lets listeners tell apart edit sessions for the same library that run on different desktops.
	 */
	private final Desktop desktop;
	
	public LibraryEditCodeEvent (SurveyorLibrary source, Type type, Desktop desktop)
	{
		super (source);
		this.type = type;
		this.desktop = desktop;
	}
	
	public Type getType () { return type; }
	public Desktop getDesktop () { return desktop; }
}
