/*
 * Holds CategoryData items and merges them into one CategoryData; where several items share a
 * cell, the last item's value is kept.
 */
package com.sl.surveyor.data;

/**
 * categoryArray this is a named array of category data.
 */
public class CategoryArray extends Array
{
	private static final long serialVersionUID = 1L;

	public CategoryArray(String name)
	{
		super(name);
	}

	/**
	 * categoryArray overloaded constructor.
	 * 
	 * @param other categoryArray to clone.
	 */
	public CategoryArray(CategoryArray other)
	{
		super(other);
	}

	@Override
	public CategoryArray copy()
	{
		return new CategoryArray(this);
	}

	@Override
	public Array newInstance()
	{
		return new CategoryArray(getName());
	}

	@Override
	public CategoryArray collapse()
	{
		return this;
	}

	@Override
	public CategoryData collapseContents()
	{
		CategoryData cd = new CategoryData(getName());
		cd.setAttributes(this);
		for (Data item : items)
		{
			// Each item must be a CategoryData or the cast throws; add overwrites cells whose row
			// and column keys match.
			cd.add((CategoryData) item);
			cd.addStyles(item);
		}
		return cd;
	}

	/**
	 * Same merge as collapseContents, but item styles are not copied and attributes are set after
	 * the merge.
	 */
	public CategoryData combine()
	{
		CategoryData cd = new CategoryData(this.getName());
		for (Data item : getItems())
		{
			cd.add((CategoryData) item);
		}
		cd.setAttributes(this);
		return cd;
	}

	@Override
	public Class<CategoryData> getItemType()
	{
		return CategoryData.class;
	}

}
