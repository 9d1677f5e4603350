/*
 * Orders tree nodes with branches before leaves, then alphabetically by name ignoring case within
 * each group.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.TreeNode;

import java.util.Comparator;

public class TreeNodeComparator implements Comparator<TreeNode<?>> {

	@Override
	public int compare(TreeNode<?> o1, TreeNode<?> o2) {
		if(o1.isLeaf()!=o2.isLeaf()) {
			return o1.isLeaf() ? 1 : -1;
		} else {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}
}
