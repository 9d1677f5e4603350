/*
 * A node in the library tree. Nodes with a type are leaves holding script or template code plus
 * descriptive metadata, and nodes without a type are folders. updateState merges another node's
 * values into this one and stamps the modification date and user when anything changed. The copy
 * constructor, through copyInstance, duplicates nodes with all their metadata.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * A library hierarchy node, persisted by Xstream.
 */
public class SurveyorLibrary extends TreeNode<SurveyorLibrary>
{
	private static final Logger logger = Logger.getLogger (SurveyorLibrary.class);
	
	/**
	 * Kind of a leaf library; nodes without a type are folders.
	 */
	public enum LibraryType
	{
		script,
		template,
	}
	
	/**
	 * Final, so a node never changes between folder and leaf after it is created.
	 */
	private final LibraryType type;
	private String detailDescription;
	private String author;
	private String company;
	private final Date createdDate;
	private Date modifiedDate;
	private String modifiedBy;
	private String version;
	private String code;
	
	public SurveyorLibrary (String name, SurveyorLibrary parent, LibraryType type)
	{
		super (name, parent);
		this.type = type;
		Date now = new Date ();
		this.createdDate = now;
		this.modifiedDate = now;
		// Records the current user at creation, so modifiedBy starts as the creator.
		this.modifiedBy = ZKUtils.getUserName ();
	}
	
	public SurveyorLibrary (String name, SurveyorLibrary parent)
	{
		this (name, parent, null);
	}
	
	public SurveyorLibrary (
		String name, LibraryType type, String version, String author,
		String company, String description, String code)
	{
		this (name, null, type);
		this.version = version;
		this.author = author;
		this.company = company;
		this.detailDescription = description;
		this.code = code;
	}
	
	/**
	 * Creates a folder node without a parent.
	 */
	public SurveyorLibrary (String name)
	{
		this (name, null, null);
	}
	
	/**
	 * Copy constructor
	 */
	public SurveyorLibrary (SurveyorLibrary other)
	{
		super (other);
		this.type = other.type;
		this.detailDescription = other.detailDescription;
		this.author = other.author;
		this.company = other.company;
		this.modifiedBy = other.modifiedBy;
		this.version = other.version;
		this.code = other.code;
		this.createdDate = other.createdDate;
		// Dates are kept from the source, so a copy keeps the original timestamps instead of
		// taking the copy time.
		this.modifiedDate = other.modifiedDate;
	}
	
	@Override
	protected List<SurveyorLibrary> buildChildren ()
	{
		// Children live in a copy-on-write list, so iterating, as getLeafNodes does, is not
		// disturbed by concurrent changes.
		return new CopyOnWriteArrayList<SurveyorLibrary> ();
	}
	
	@Override
	protected SurveyorLibrary copyInstance ()
	{
		return new SurveyorLibrary (this);
	}
	
	@Override
	public boolean isLeaf ()
	{
		return getType () != null;
	}
	
	//PROPERTIES
	
	public LibraryType getType () { return type; }
	/**
	 * Synchronized, like getCode, with updateState, so a reader never sees these fields partway
	 * through a merge.
	 */
	public synchronized String getDetailDescription () { return detailDescription; }
	/**
	 * The private setters assign only when the value differs by Utils.equals and report whether it
	 * changed, which is how updateState builds its list of changed names.
	 */
	private boolean setDetailDescription (String detailDescription)
	{
		if (!Utils.equals (detailDescription, this.detailDescription))
		{
			this.detailDescription = detailDescription;
			return true;
		}
		return false;
	}
	public String getAuthor () { return author; }
	private boolean setAuthor (String author)
	{
		if (!Utils.equals (author, this.author))
		{
			this.author = author;
			return true;
		}
		return false;
	}
	public String getCompany () { return company; }
	private boolean setCompany (String company)
	{
		if (!Utils.equals (company, this.company))
		{
			this.company = company;
			return true;
		}
		return false;
	}
	public Date getCreatedDate () { return createdDate; }
	public Date getModifiedDate () { return modifiedDate; }
	public String getModifiedBy () { return modifiedBy; }
	public String getVersion () { return version; }
	private boolean setVersion (String version)
	{
		if (!Utils.equals (version, this.version))
		{
			this.version = version;
			return true;
		}
		return false;
	}
	public synchronized String getCode () { return code; }
	private boolean setCode (String code)
	{
		if (!Utils.equals (code, this.code))
		{
			this.code = code;
			return true;
		}
		return false;
	}

	/**
	 * Update simple properties but also the modified date and user (if changed).
	 */
	@Override
	public synchronized Collection<String> updateState (SurveyorLibrary other)
	{
		// Only leaves compare their own fields, so on a folder only the changes found by the
		// superclass count. For example, a leaf whose other differs only in author gains "author",
		// "modifiedDate" and "modifiedBy", added to whatever the superclass reported.
		Collection<String> changedProperties = super.updateState (other);
		if (this.isLeaf ())
		{
			if (setDetailDescription (other.detailDescription))
				changedProperties.add ("detailDescription");
			if (setAuthor (other.author))
				changedProperties.add ("author");
			if (setCompany (other.company))
				changedProperties.add ("company");
			if (setVersion (other.version))
				changedProperties.add ("version");
			if (setCode (other.code))
				changedProperties.add ("code");
		}
		
		// Stamps are set only when something changed, so merging an identical node leaves the
		// modified date and user unchanged.
		if (!changedProperties.isEmpty ())
		{
			modifiedDate = new Date ();
			changedProperties.add ("modifiedDate");
			modifiedBy = ZKUtils.getUserName ();
			changedProperties.add ("modifiedBy");
		}
		
		return changedProperties;
	}
	
	/**
	 * Collects all leaf nodes recursively into libraries.
	 * @param type if set, only include libraries of that type. Otherwise,
	 * 	all libraries are included.
	 */
	public static void getLeafNodes (
		SurveyorLibrary library, LibraryType type, Collection<SurveyorLibrary> libraries)
	{
		// A leaf of a different type is not added and falls into the else branch, so it is
		// searched only if it has children. For example, with type script, a template leaf is
		// skipped.
		for (SurveyorLibrary s : library)
		{
			if (s.isLeaf () && (type == null || s.getType () == type))
				libraries.add (s);
			else if (!s.isEmpty ())
				getLeafNodes (s, type, libraries);
		}
	}
	
	private static final long serialVersionUID = 1L;
}
