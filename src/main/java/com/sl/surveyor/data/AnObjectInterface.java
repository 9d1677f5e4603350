/*
 * Declares the node contract that AnObject implements: property map access, a child set, name,
 * type and parent, platform, joined full names and slash paths, deep copy, and the iterator and
 * availability checks. Parameters and results use the concrete AnObject class, so implementations
 * work in terms of it.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Named;

import java.util.Map;
import java.util.Set;

/**
 * Operations implemented by {@link AnObject}.
 */
public interface AnObjectInterface extends Named {
    Object getProperty(String _name);
    void removeProperty(String _name);
    Map<String, Object> getProperties();
    void setProperty(String _propName, Object _propVal);
    void setProperties(Map<String, Object> _props);
    boolean addChild(AnObject _child);
    boolean removeChild(AnObject _child);
    Set<AnObject> getChildren();
    void clearChildren();

    void setName(String _name);

    ObjectType getType();
    void setType(ObjectType _type);
    AnObject getParent();
    void setParent(AnObject parent);
    String getFullName();
    Platform getPlatform();
    void setPlatform(Platform platform);
    String getFullName(String _sep);

    AnObject copy();

    String getPath();

    boolean isIterator();

	/**
	 * @return true unless this object is an {@link com.sl.surveyor.functions.Unavailable} instance.
	 */
	boolean isAvailable();
	/** see {@link #isAvailable()} */
	boolean isUnavailable();
}
