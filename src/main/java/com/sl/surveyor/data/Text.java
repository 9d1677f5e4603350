/*
 * Keeps a named block of text in a StringBuilder so that addText appends in place, while the copy
 * constructor and copy() give each instance its own builder. toString wraps the text in pre tags.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

public class Text extends Data
{
	private static final long serialVersionUID = 1L;
	private StringBuilder text;
	public Text(String name)
	{
		super(name);
		this.text = new StringBuilder();
	}
	public Text(String name,String s)
	{
		super(name);
		this.text = new StringBuilder(s);
	}
	public Text(Text text)
	{
		super(text);
		this.text = text.text!=null?new StringBuilder(text.text):null;
	}
	public String getText()
	{
		return text.toString();
	}
	public void setText(String text)
	{
		this.text = new StringBuilder(text);
	}
    public void addText(String text)
    {
        this.text.append(text);
    }
    public Text copy()
    {
        return new Text(this);
    }
	@Override
	public int size()
	{
		// Counts characters after trimming surrounding whitespace, so "  ab \n" gives 2, and a
		// null builder gives 0.
		return text!=null?text.toString().trim().length():0;
	}
	@Override
	public String toString()
	{
		return "<pre>"+text.toString()+"</pre>";
	}
	@Override
	public String toString(ViewLogger vl)
	{
		return toString();
	}
	@Override
	public TableData toTable()
	{
		return new TableData(getName());
	}
}
