package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/**
 * Describes a change to a tree node as a type plus a pair of child indexes.
 */
public class TreeNodeEvent<T extends TreeNode<T>> extends Event<T>
{
	public enum Type
	{
		/** Content changed type of event. An update to state */
	    CONTENTS_CHANGED(0),
	    /** Interval added type of event */
	    INTERVAL_ADDED(1),
	    /** Interval removed type of event */
	    INTERVAL_REMOVED(2),
	    /** Node move up type of event */
	    NODE_MOVED_UP(-1),
	    /** Node move down type of event */
	    NODE_MOVED_DOWN(-1);

	    /** The id code of this event type */
	    private final int code;

	    private Type(int code)
	    {
	        this.code = code;
	    }

	    /** Get the event code */
	    public int getCode()
	    {
	        // NODE_MOVED_UP and NODE_MOVED_DOWN both return -1. Compare the Type itself to tell
	        // them apart.
	        return code;
	    }
	}

    /** Type of event */
    private final Type type;
    /** First index of the event */
    private final int indexFrom;
    /** Second index of the event */
    private final int indexTo;

    public TreeNodeEvent(T node, Type type, int indexFrom, int indexTo)
    {
        super(node);
        this.type = type;
        // Both indexes are stored as given, with no range check.
        this.indexFrom = indexFrom;
        this.indexTo = indexTo;
    }

    /** Get the type of this event */
    public Type getType()
    {
        return type;
    }

    public int getIndexFrom()
    {
        return indexFrom;
    }

    public int getIndexTo()
    {
        return indexTo;
    }

    @Override
    public String toString()
    {
        return "TreeNodeEvent - type: " + type + ", source: " + getSource() + ", from: " + indexFrom + ", to: " + indexTo;
    }

}
