/*
 * A folder node that keeps a whole library path as its name, so getPath returns exactly that path.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.functions.Unavailable;

public class UnavailableLibrary extends SurveyorLibrary implements Unavailable
{
	public UnavailableLibrary (String path)
	{
		super (path); //the path is used as the name internally
	}
	
	@Override
	public String getPath () { return getName (); }
	private static final long serialVersionUID = 1L;
}
