/*
 * Tree node for an offering group that stores the group's own id, its parent's id, an optional
 * AnGroup and a list of child row indexes. The name is passed to the TreeNode superclass with a
 * null second argument. The id is fixed at construction, while the parent id and AnGroup can be
 * set later.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.group.AnGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Class containing information about an offering group.
 *
 */
public class OfferingGroup extends TreeNode<OfferingGroup> {

	private static final long serialVersionUID = 1L;
	private Integer id;
	private Integer parent_id;
	private AnGroup group;
	private List<Integer> childRows;

	public OfferingGroup(Integer id, Integer parent_id, String name) {
		super(name, null);
		this.id = id;
		this.parent_id = parent_id;
		childRows = new ArrayList<Integer>();
	}

	public OfferingGroup(Integer id) {
		// Creates a node with a null parent id and an empty name.
		this(id, null, "");
	}

	private OfferingGroup(OfferingGroup offering) {
		super(offering);
	}

	@Override
	protected OfferingGroup copyInstance() {
		return null;
	}

	public Integer getID() {
		return id;
	}

	public Integer getParentID() {
		return parent_id;
	}

	public void setParentID(Integer parent_id) {
		this.parent_id = parent_id;
	}

	public void addChildRowIndex(int index) {
		childRows.add(index);
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes made through it also change
	 * this node.
	 */
	public List<Integer> getChildRowIndexes() {
		return childRows;
	}

	public AnGroup getAnGroup() {
		return group;
	}

	public void setAnGroup(AnGroup group) {
		this.group = group;
	}

}
