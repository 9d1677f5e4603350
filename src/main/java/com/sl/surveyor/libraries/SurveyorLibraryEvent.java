/*
 * Change notices for the library tree, each created by a factory method that sets exactly one
 * flag.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.event.Event;

import org.zkoss.zul.Window;

public class SurveyorLibraryEvent extends Event<Window>
{
	/**
	 * Flags are package-private and have public setters, so callers outside the factories can set
	 * more than one flag.
	 */
	boolean isAdded = false, isRemoved = false, isRenamed = false, isUpdated = false,
			isMoved = false, isImported = false;
	/**
	 * Stays null for imported events, which describe a whole import rather than one library.
	 */
	private SurveyorLibrary library = null;
	/**
	 * Holds the previous name for a rename event and the previous path for a move event.
	 * getOldName and getOldPath both read this one field.
	 */
	private String oldName;
	
	private SurveyorLibraryEvent (SurveyorLibrary l)
	{
		library = l;
	}
	
	public static SurveyorLibraryEvent getAdded (SurveyorLibrary lib)
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (lib);
		ret.isAdded = true;
		return ret;
	}
	
	public static SurveyorLibraryEvent getRemoved (SurveyorLibrary lib)
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (lib);
		ret.isRemoved = true;
		return ret;
	}
	
	public static SurveyorLibraryEvent getUpdated (SurveyorLibrary lib)
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (lib);
		ret.isUpdated = true;
		return ret;
	}
	
	public static SurveyorLibraryEvent getImported ()
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (null);
		ret.isImported = true;
		return ret;
	}
	
	public static SurveyorLibraryEvent getRenamed (SurveyorLibrary lib, String oldName)
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (lib);
		ret.isRenamed = true;
		ret.oldName = oldName;
		return ret;
	}
	
	public static SurveyorLibraryEvent getMoved (SurveyorLibrary lib, String oldPath)
	{
		SurveyorLibraryEvent ret = new SurveyorLibraryEvent (lib);
		ret.isMoved = true;
		ret.oldName = oldPath;
		return ret;
	}
	
	public boolean isAdded () {	return isAdded;	}
	public boolean isMoved () {	return isMoved;	}
	public void setAdded (boolean isAdded) { this.isAdded = isAdded; }
	public boolean isRemoved () { return isRemoved; }
	public void setRemoved (boolean isRemoved) { this.isRemoved = isRemoved; }
	public boolean isRenamed () { return isRenamed; }
	public void setRenamed (boolean isRenamed) { this.isRenamed = isRenamed; }
	public boolean isUpdated () { return isUpdated; }
	public void setUpdated (boolean isUpdated) { this.isUpdated = isUpdated; }
	public SurveyorLibrary getLibrary () { return library; }
	public void setLibrary (SurveyorLibrary library) { this.library = library; }
	public String getOldName () { return oldName; }
	public String getOldPath () { return oldName; }
	public void setOldName (String oldName) { this.oldName = oldName; }
	public boolean isImported () { return isImported; }

}
