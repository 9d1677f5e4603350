package com.sl.surveyor.data;

/**
 * HtmlArray Object extends Array class
 * 
 */
@SuppressWarnings("unchecked")
public class HtmlArray extends Array {

	private static final long serialVersionUID = 1L;

	/**
	 * When true, "<p />\n" is written before every item, the first included, by toHtml and
	 * toString.
	 */
	protected boolean separator = true;

	/**
	 * Get HTMLArray object
	 * 
	 * @param name name
	 */
	public HtmlArray(String name) {
		super(name);
	}

	/**
	 * Get HTMLArray object
	 * 
	 * @param create createHTMLArray
	 */
	public HtmlArray(HtmlArray create) {
		super(create);
	}

	@Override
	public Array newInstance() {
		return new HtmlArray(getName());
	}

	/**
	 * This method will get collapsed data
	 * 
	 * @return HTMLArray
	 */
	@Override
	public HtmlArray collapse() {
		// Returns this same instance, not a copy.
		return this;
	}

	/**
	 * This method will return html data
	 * 
	 * @return HTML
	 */
	@Override
	public Html collapseContents() {
		// Every item must be an Html or the cast fails. Heads merge through Html.add without
		// duplicates, and the separator flag is not applied here.
		Html html = new Html(getName());
		html.setAttributes(this);
		for (Data value : this.items) {
			html.add((Html) value);
			html.addStyles(value);
		}
		return html;
	}

	@Override
	public HtmlArray copy() {
		return new HtmlArray(this);
	}

	/**
	 * Set htmlSeparator
	 * 
	 * @param usedefaultSeparator isdefaultSeparator used
	 */
	public void setHTMLSeparator(boolean usedefaultSeparator) {
		separator = usedefaultSeparator;
	}

	@Override
	public Class<Html> getItemType() {
		return Html.class;
	}

	/**
	 * @return Html object
	 */
	public Html toHtml() {
		// Unlike collapseContents, head sections are concatenated here without de-duplication.
		StringBuilder htmlHead = new StringBuilder();
		StringBuilder htmlBody = new StringBuilder();
		for (Data d : items) {
			Html h = (Html) d;
			if (separator)
				htmlBody.append("<p />\n");

			htmlBody.append(h.getBodySection());
			htmlHead.append(h.getHeadSection());
		}
		return new Html(this.getName(), this.getObject(), this.getMetric(),
				htmlHead.toString(), htmlBody.toString());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer html = new StringBuffer();
		for (Data data : this.items) {
			if (separator) {
				html.append("<p />\n");
			}
			html.append(data);
		}
		return html.toString();
	}
}
