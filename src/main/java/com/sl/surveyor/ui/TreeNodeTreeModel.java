/*
 * Adapts a TreeNode hierarchy to a ZK tree model and relays node change notifications to ZK
 * listeners. The model asks the nodes for children, counts and leaf status, so it keeps no copy of
 * the tree. When an observed node reports a TreeNodeEvent, update turns it into one or two ZK tree
 * data events at the parent's index path, which getPath computes by walking up the parents.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.data.TreeNodeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.zkoss.zul.AbstractTreeModel;
import org.zkoss.zul.event.TreeDataEvent;

public class TreeNodeTreeModel<T extends TreeNode<T>> extends AbstractTreeModel<T> implements Observer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TreeNodeTreeModel.class);

    public TreeNodeTreeModel(T root) {
        super(root);
    }
       
    // Re-fires tree node events as ZK tree data events
	@Override
	public void update(Observable o, Object arg) {
		@SuppressWarnings("unchecked")
		TreeNodeEvent<T> event = (TreeNodeEvent<T>) arg;
		
		@SuppressWarnings("unchecked")
		T eventSource = event.getSource();
		// The path is computed before the root check; events from nodes whose root is not this
		// model's root are dropped.
		int[] nodePath = getPath(eventSource);
			
		if (eventSource.getRoot() != getRoot()) {
			// this update doesn't apply anymore to this model as the source is no
			// longer part of this tree's hierarchy 
			return;
		} 
		
		if(logger.isDebugEnabled()) {
			logger.debug("about to re-fire " + event);
		}
			
		int originalFrom = event.getIndexFrom();
		
		switch (event.getType()) {
			case INTERVAL_ADDED: 
			case INTERVAL_REMOVED: 
			case CONTENTS_CHANGED: 
				this.fireEvent(event.getType().getCode(), nodePath, originalFrom, event.getIndexTo());
				break;
			// A move is reported as removal then insertion: a node moved up from index 3 gives
			// removed at 3, added at 2; moved down gives added at 4.
			case NODE_MOVED_UP: 
				this.fireEvent(TreeDataEvent.INTERVAL_REMOVED, nodePath, originalFrom, originalFrom);
				this.fireEvent(TreeDataEvent.INTERVAL_ADDED, nodePath, originalFrom-1, originalFrom-1);
				break;
			case NODE_MOVED_DOWN: 
				this.fireEvent(TreeDataEvent.INTERVAL_REMOVED, nodePath, originalFrom, originalFrom);
				this.fireEvent(TreeDataEvent.INTERVAL_ADDED, nodePath, originalFrom+1, originalFrom+1);
				break;
			default:
				break;
		}
	}
		
	@Override
	public boolean isLeaf(T node) {
		return node.isLeaf();
	}
	
	@Override
	public T getChild(T parent, int index) {
		return parent.get(index);
	}
	
	@Override
	public int getChildCount(T parent) {
		return parent.size();
	}
	
	/**
	 * Utility function to get the complete path to the given child
	 */
	@Override
	public int[] getPath(T child) {
		List<Integer> pathSegments = new ArrayList<Integer>();
		T parent;
		
        // Each step records the child's index within its parent, climbing until a node with no
        // parent is reached; for a grandchild at index 0 under root child 2 the reversed path is
        // [2, 0], and the root itself yields an empty array.
        for (parent = child.getParent(); parent != null; parent = child.getParent()) {
        	int index = parent.indexOf(child);
        	pathSegments.add(index);
        	child = parent;
        }

        Collections.reverse(pathSegments);
        int[] ret = new int[pathSegments.size()];
        for(int i=0; i<ret.length; i++) {
        	ret[i] = pathSegments.get(i);
        }
        return ret;
	}
}
