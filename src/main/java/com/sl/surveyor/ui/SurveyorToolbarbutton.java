package com.sl.surveyor.ui;

import org.zkoss.zul.Toolbarbutton;

/**
 * Implements a toolbar button with an html image tag accessor
 * (currently always empty)
 */

public class SurveyorToolbarbutton extends Toolbarbutton
{
	private static final long serialVersionUID = 1L;

	public SurveyorToolbarbutton()
	{
		super();
	}

	public SurveyorToolbarbutton(String label, String image)
	{
		super(label, image);
	}

	public SurveyorToolbarbutton(String label)
	{
		super(label);
	}

	/**
	 * Always returns an empty string.
	 */
	public String getImgTag()
	{
		String ret = "";

		return( ret );
	}
}
