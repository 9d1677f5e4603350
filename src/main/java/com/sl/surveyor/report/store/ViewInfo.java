package com.sl.surveyor.report.store;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;

/**
 * A view's metadata plus an optional body. A null body means the view is unloaded.
 */
public class ViewInfo implements Comparable<ViewInfo>, FunctionContainer {
	private static Logger logger = Logger.getLogger(ViewInfo.class);
	public static int NAME_MAX_LENGTH = 100;
	private Integer id;
	private FunctionContainer viewBody;
	private ViewCategory category;
	private Map<Function,Collection<ValidationMessage>> validationResults;
	private Map<String,String> requiredProperties;
	
	private String name;
	private String description;
	private String originalName;
	private boolean enabled;
	private Date changedOn;
	private Date lastModified;


	/** creates a disabled view with an empty body
	 * 
	 * @param name name of the view
	 */
	public ViewInfo(String name) {
		// A fresh empty body means the view counts as loaded from the start.
		this.viewBody = new ViewBody();
		this.name = name;
		this.enabled = false;
	}

	/**
	 * Leaves the body null, so the view starts unloaded.
	 */
	public ViewInfo() {}

	/**
	 * The other view's body instance is shared, not copied. Id, category and original name stay as
	 * they were.
	 */
	public void setFields(ViewInfo vi) {
		this.name = vi.getName();
		this.description = vi.getDescription();
		this.enabled = vi.isEnabled();
		this.lastModified = vi.getLastModified();
		this.viewBody = vi.viewBody;
	}
	

	public Integer getId() {
		return id;
	}
	
	protected void setId(Integer id) {
		this.id = id;
	}
	
	public void setName(String newName) {
		// Only the first rename is recorded. Renaming A to B to C keeps A until clearOriginalName
		// or copyState resets it.
		if (originalName == null && !Utils.equals(this.name, newName)) // we need to save the old name if different
			originalName = this.name;
		this.name = newName;
	}

	public String getName() {			
		return this.name;
	}

	public ViewCategory getCategory() {
		return category;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/** all the results of the most recent call to {@link #validate()}, validating first if there are none yet
	 * 
	 * @return mapping function -> collection of validation messages
	 */
	public synchronized Map<Function, Collection<ValidationMessage>> getValidationResults() {
		// Results are null after unload(), so the next call validates again.
		if (validationResults == null) validate();
		return validationResults;
	}
					
	public boolean isLoaded() { return viewBody != null; }
	
	/**
	 * Each call replaces the previous results. An unloaded view yields an empty map. One ancestry
	 * deque is shared by all inputs.
	 */
	public synchronized Map<Function, Collection<ValidationMessage>>validate() {
		validationResults = new HashMap<Function, Collection<ValidationMessage>>();
		if (isLoaded()) {
			ArrayDeque<Function> ancestry = new ArrayDeque<Function>();
			for (Function input : getInputs()) {
				input.validate(validationResults, ancestry, true);
			}
		}						
		return validationResults;
	}

	public synchronized void revert(ViewInfo origVI) {
		if (origVI != null) {
			copyState(origVI, true);
		}
	}
	
		
	public synchronized void copyState(ViewInfo other, boolean complete) {
		// The debug message appears only when a body is actually dropped.
		if (isLoaded() && logger.isDebugEnabled())
			logger.debug("Unloading view : " + getName()); 
		// Unloading first also discards cached validation results from the old body.
		unload();
		if (complete) setFields(other);
		else {
			this.setDescription(other.getDescription());
			// A complete copy shares the other body. A partial copy creates its own and stamps the
			// current time.
			this.setViewBody(new ViewBody(other.viewBody)); // be sure to re-create the instance so it isn't shared 
			this.setLastModified(new Date());
		}
		// After copying, the view is marked unchanged and not renamed.
		this.clearChanged();
		this.originalName = null;		
	}




	public synchronized void unload() {
		viewBody = null;
		validationResults = null;		
	}


	public Date getLastModified() {
		return lastModified;
	}
	
	public String getOriginalName() {
		// Falls back to the current name when no rename is pending.
		return originalName != null ? originalName : name;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;				
	}

	public Map<String, String> getRequiredProperties() {
		return requiredProperties;
	}
			

	void setRequiredProperties(Map<String, String> requiredProperties) {
		this.requiredProperties = requiredProperties;
	}

	

	public boolean isChanged() {
		return changedOn != null;
	}
	
	
	public void setChangedOn(Date timestamp) {
		this.changedOn = timestamp;		
	}
	
	public void clearChanged() { this.changedOn = null; }
	
	public String toLogString() {
		return category == null ? ViewCategory.UNSAVED + "/" + getName() : category.getName() + "/" + getName();
	}
	
	public String toString() {
		return toLogString();
	}
	
	public int compareTo(ViewInfo o) {
		if (o == null) return 1;				
		return getName().compareTo(o.getName());
	}
	
	/** sets the body of the view
	 * 
	 * @param viewBody the new body
	 */
	void setViewBody(FunctionContainer viewBody) {
		this.viewBody = viewBody;
	}

	@Override
	public List<Function> getInputs() {
		// Calling this on an unloaded view installs an empty body, so isLoaded() becomes true.
		// Callers check isLoaded() first when that must not happen.
		if (viewBody == null) viewBody = new ViewBody(); // must be loaded before it can be edited
		return viewBody.getInputs();
	}

		
	/** returns the JDOM definition
	 * 
	 * @return this view definition; the inputs are only included in case the view is loaded.
	 */
	public Element toJDOM() {
		Element viewElem = new Element("view");
		viewElem.setAttribute("name", StringUtils.toHtml(name));
		viewElem.setAttribute("enabled", Boolean.toString(isEnabled()));
		if (lastModified != null) {
			viewElem.setAttribute("last-modified", Long.toString(lastModified.getTime()));
		}
		if (!StringUtils.isEmpty(description)) {
			// A literal "]]>" inside the description would end the CDATA section early.
			String desc = StringUtils.strReplace(this.description, "]]>", "]]&gt;");
			viewElem.setAttribute("description", "@inline");
			viewElem.addContent(new CDATA(desc));
		}
		if (isLoaded()) {
			// save the dom
			for (Function input : getInputs()) {
				viewElem.addContent(input.toJDOM());
			}
		}
		
		return viewElem;
	}


	/** returns the XML definition
	 * 
	 * @return this view definition in case the view is loaded, else null.
	 */
	public String toXml() {
		// Returns null when unloaded, whereas toJDOM still writes the metadata.
		if (!isLoaded()) return null;				
		
		String desc = this.description;
		if (desc != null && desc.indexOf("]]>") > -1) {
			desc = StringUtils.strReplace(desc, "]]>", "]]&gt;");
		}
		String ret = "<view name=\"" + StringUtils.toHtml(name) + "\" enabled=\"" + enabled + "\"";
		if (lastModified != null) ret += " last-modified=\"" + lastModified.getTime() + "\"";
		if (!StringUtils.isEmpty(desc)) {
			ret += " description=\"@inline\">\n<![CDATA[" + desc + "]]>\n";
		} else {
			ret += ">\n";
		}
		// save the dom
		for (Function func : getInputs()) {
			ret += func.toXml("  ");
		}
		ret += "</view>\n";
		return ret;
	}

	public void clearOriginalName() {
		originalName = null;		
	}

	/** gives a safe copy of this view
	 * 
	 * @param copyId 
	 * is the ID supposed to be identical
	 * 
	 * @param nullBodyIfNotLoaded 
	 * should we set the body to null if currently unloaded
	 *  
	 * @return the copy
	 */
	public ViewInfo copy(boolean copyId, boolean nullBodyIfNotLoaded) {
		// The constructor gives the copy an empty body. If this view is unloaded and
		// nullBodyIfNotLoaded is false, the copy is loaded with an empty body. The category
		// reference is shared, but the copy is not added to that category's views.
		ViewInfo ret = new ViewInfo(this.name);
		ret.description = this.description;
		ret.enabled = this.enabled;
		ret.lastModified = this.lastModified;
		ret.category = category;
		if (copyId) ret.id = this.id;
		// The copy gets its own map, sorted by key.
		if (this.requiredProperties != null) ret.requiredProperties = new TreeMap<String,String>(this.requiredProperties);
		if (isLoaded()) 
			ret.viewBody = new ViewBody(this.viewBody);
		else if (nullBodyIfNotLoaded)
			ret.viewBody = null; 		
		return ret;
	}

	public boolean isFromViewstore() {
		// Only views that carry an id count as coming from the store.
		return id != null;
	}
		
	void setCategory(ViewCategory category) {
		this.category = category;
	}
		
}
