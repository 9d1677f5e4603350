package com.sl.surveyor.data;

/**
 * The HTML object
 * 
 */
public class Html extends Text {
	private static final long serialVersionUID = 1L;
	private StringBuilder headSection;
	private boolean wholePage;
	private Data data;

	/**
	 * Constructor
	 * 
	 * @param name name
	 * @param anObject object
	 * @param metric metric
	 * @param headSection headSection
	 * @param bodyHtml body html
	 */
	public Html(String name, AnObject anObject, Metric metric,
			String headSection, String bodyHtml) {
		super(name);
		// headSection must be non-null; StringBuilder rejects a null string.
		this.headSection = new StringBuilder(headSection);
		this.setText(bodyHtml);
		this.setObject(anObject);
		this.setMetric(metric);
	}

	/**
	 * Constructor
	 * 
	 * @param name name
	 */
	public Html(String name) {
		super(name);
		headSection = new StringBuilder("");
	}

	/**
	 * Constructor
	 * 
	 * @param copy HTML
	 */
	public Html(Html copy) {
		super(copy);
		// The data reference is not carried over, so a copy starts with none.
		this.headSection = new StringBuilder(copy.headSection);
		this.wholePage = copy.wholePage;
	}

	/**
	 * @return size value
	 */
	@Override
	public int size() {
		// Counts head characters on top of the body size from Text.
		return super.size() + headSection.length();
	}

	/**
	 * @return body section
	 */
	public String getBodySection() {
		return getText();
	}

	/**
	 * Append body section
	 * 
	 * @param bodyHtml body html
	 */
	public void addBodySection(Object bodyHtml) {
		if (bodyHtml != null) {
			addText(bodyHtml.toString());
		}
	}

	/**
	 * Add Html
	 * 
	 * @param html HTML
	 */
	public void add(Html html) {
		// Head content is merged with de-duplication; body content is always appended.
		addHeadSection(html.getHeadSection());
		addBodySection(html.getBodySection());
	}

	/**
	 * Set body section
	 * 
	 * @param bodyHtml body html
	 */
	public void setBodySection(Object bodyHtml) {
		// This overload turns null into an empty body, whereas the String overload passes null to
		// setText.
		setText((bodyHtml != null) ? bodyHtml.toString() : "");
	}

	/**
	 * Set body section
	 * 
	 * @param bodyHtml body html
	 */
	public void setBodySection(String bodyHtml) {
		setText(bodyHtml);
	}

	/**
	 * @return head section
	 */
	public String getHeadSection() {
		return headSection.toString();
	}

	/**
	 * Set head section
	 * 
	 * @param headSection headSection
	 */
	public void setHeadSection(String headSection) {
		this.headSection = new StringBuilder(headSection);
	}

	/**
	 * Add New head section
	 * 
	 * @param newHeadSection newHeadSection
	 */
	public void addHeadSection(String newHeadSection) {
		// Matching is by substring: with head "<a><b>", adding "<b>" changes nothing.
		if (!headSection.toString().contains(newHeadSection)) {
			headSection.append(newHeadSection);
		}
	}

	/**
	 * Check if whole page
	 * 
	 * @return true if wholePage
	 */
	public boolean isWholePage() {
		return wholePage;
	}

	/**
	 * Set wholePage
	 * 
	 * @param wholePage is wholePage
	 */
	public void setWholePage(boolean wholePage) {
		this.wholePage = wholePage;
	}

	@Override
	public Html copy() {
		return new Html(this);
	}

	/**
	 * This method sets data to html
	 * @param data object
	 */
	public void setData(Data data) {
		this.data = data;
	}
	
	/**
	 * This method gets data
	 * @return data Object
	 */
	public Data getData(){
		return data;
	}
}
