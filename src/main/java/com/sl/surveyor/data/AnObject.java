/*
 * Models a named, typed node in a tree of surveyor objects: each node holds a property map, a
 * separate attribute map, a sorted set of children and a parent link. Identity depends on the
 * type: top-level objects and groups are keyed by name and type, other objects also by their
 * parent, and compareTo, equals and hashCode follow that split. Tree walks for full name, path,
 * top level and system follow parent links upward, while getDirectParent and getDepth rebuild and
 * measure chains of groups.
 */
package com.sl.surveyor.data;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.AnGroupProxy;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Basic object type for the surveyor data model.
 * @note AnObject instances are stored in hashed collections, so hashCode() must stay consistent with equals().
 *
 * @see ObjectType for the basic types of objects, for example "system".
 *
 */
public class AnObject
        implements Comparable<AnObject>, AnObjectInterface, Serializable {
    private static final long serialVersionUID = 1L;

    public static final String PLATFORM_PROP = "platformType";
    public static final String MTTYPE_PROP = "MTTYPE";

    /**
     * Shared sentinel named "$iterator" of UNKNOWN type; isIterator matches any object with that
     * name, ignoring case, not just this instance.
     */
    public static final AnObject ITERATOR = new AnObject("$iterator", ObjectType.UNKNOWN);

    String name;
    ObjectType type;
    /**
     * Sorted by compareTo, so two children that compare as 0 take one slot and add returns false
     * for the second; the concurrent set allows iteration while children are added or removed.
     */
    Set<AnObject> children;
    Map<String, Object> props;
    AnObject parent;
    /**
     * Separate from props: getProperty never reads it and copy does not carry it; readResolve
     * recreates it when deserialization leaves it null.
     */
    Map<String, Object> attributes = new HashMap<String, Object>(8);

    public AnObject(String _name) {
        this(_name, ObjectType.SYSTEM);
    }

    public AnObject(String _name, ObjectType _type) {
        this(_name, _type, null);
    }

    /**
     * Null type is refused here and in setType because equals, hashCode and compareTo call
     * getType().isTopLevel() without a null check.
     */
    public AnObject(String _name, ObjectType _type, AnObject parent) {
        if (_type == null) {
            throw new IllegalArgumentException("Cannot create an object with null type");
        }

        this.name = _name;
        this.children = new ConcurrentSkipListSet<AnObject>();
        this.props = new HashMap<String, Object>();
        this.type = _type;
        this.parent = parent;
    }

    public Object getProperty(String _name) {
        Object ret = null;
        
        Map<String, Object> properties = getProperties();
        if (properties != null) {
        	ret = properties.get(_name);
        }
        // When nothing is stored, a name matching the top level's type name, ignoring case,
        // returns this object itself, not the top level; e.g. getProperty("system") beneath a
        // top-level object of type "system" yields the caller.
        if (ret == null) {
        	// Check if the requested property matches the top level container
        	if (this.getTopLevel() != null && 
        			this.getTopLevel().getType() != null &&
        			this.getTopLevel().getType().getName().equalsIgnoreCase(_name)) {
        		ret = this;
        	}
        }
        
        return ret;
    }

    @Override
    public void removeProperty(String _name) {
        Map<String, Object> properties = getProperties();
        if (properties != null) {
            properties.remove(_name);
        }
    }

	public boolean isIterator() {
		return "$iterator".equalsIgnoreCase(getName());
	}

    public Map<String, Object> getProperties() {
        return this.props;
    }

    /**
     * Stores the given map itself rather than a copy, so later setProperty calls write into the
     * caller's map; with a null map setProperty and getPlatform throw, while getProperty and
     * removeProperty tolerate it.
     */
    public void setProperties(Map<String, Object> _props) {
        this.props = _props;
    }

    public void setProperty(String _propName, Object _propVal) {
        this.props.put(_propName, _propVal);
    }

    public boolean addChild(AnObject _child) {
        return getChildren().add(_child);
    }

    public boolean removeChild(AnObject _child) {
        return getChildren().remove(_child);
    }

    public Set<AnObject> getChildren() {
        return this.children;
    }

    public void clearChildren() {
        getChildren().clear();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public ObjectType getType() {
        return this.type;
    }

    public void setType(ObjectType _type) {
        if (_type == null) {
            throw new IllegalArgumentException("ObjectType must not be null.");
        }
        this.type = _type;
    }

    public String toString() {
        return getName();
    }

    public AnObject getParent() {
        return this.parent;
    }

    public void setParent(AnObject parent) {
        this.parent = parent;
    }

    public String getFullName() {
        return getFullName(" - ");
    }

    public Platform getPlatform() {
        return (Platform) this.props.get(PLATFORM_PROP);
    }

    public void setPlatform(Platform platform) {
        this.props.put(PLATFORM_PROP, platform);
    }

    /**
     * Recurses to the root first; e.g. root "A", child "B", grandchild "C" with " - " gives "A - B
     * - C".
     */
    public String getFullName(String _sep) {
        if (getParent() == null) {
            return getName();
        }

        return getParent().getFullName(_sep) + _sep + getName();
    }

    /**
     * A simple way of comparing {@link AnObject} instances would be
     * comparing the results of {@link AnObjectInterface#getPath()}.  But this method only works
     * for {@link AnObjectInterface} instances within a single tree.  It doesn't handle the case
     * that one object has a top-level system as the parent and another has a system reference.
     * @param other - the other object to compare to
     * @return the chained result of the checks.  Uses
     * {@link Ordering#nullsFirst()}
     */
    public int compareTo(AnObject other) {
        if (this == other) {
            return 0;
        }
        if (other == null) {
            return 1;
        }
        // Top-level objects with equal name and type compare as 0 whatever their parents, in line
        // with equals and hashCode.
        if (this.getType().isTopLevel() &&
                Objects.equals(getName(), other.getName()) &&
                Objects.equals(getType(), other.getType())) {
            return 0;
        }
        // Orders by type, then name ignoring case, then exact name as a tie-break (e.g. "ABC"
        // before "abc"), with nulls first at each step.
        ComparisonChain compare = ComparisonChain.start();
        compare = compare
                .compare(getType(), other.getType(),
                        Ordering.natural().nullsFirst())
                .compare(getName(), other.getName(),
                        Ordering.from(String.CASE_INSENSITIVE_ORDER).nullsFirst())
                .compare(getName(), other.getName(),
                        Ordering.natural().nullsFirst());
        // Parents are compared recursively, so the order of nested objects climbs the tree; groups
        // skip this step, as they do in equals and hashCode.
        if (!(this instanceof AnGroup) && !(other instanceof AnGroup)) {
            compare = compare.compare(getParent(), other.getParent(),
                    Ordering.natural().nullsFirst());
        }
        return compare.result();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnObject)) {
            return false;
        }
        AnObject other = (AnObject) obj;
        // The parent counts only when this object is neither a group nor of a top-level type; the
        // group test looks at this object alone.
        return Objects.equals(getName(), other.getName()) &&
                Objects.equals(getType(), other.getType()) &&
                ((this instanceof AnGroup) || getType().isTopLevel() ||
                        Objects.equals(getParent(), other.getParent()));
    }

    @Override
    public int hashCode() {
        // Uses the same type and group test as equals to decide whether the parent's hash, which
        // itself recurses upward, is included.
        return (getType().isTopLevel() || (this instanceof AnGroup)) ?
                Objects.hash(getName(), getType()) : Objects.hash(getName(), getType(), getParent());
    }

    @Override
    public AnObject copy() {
        // Builds a plain AnObject with no parent and no attributes; the property map is new but
        // holds the same values, and children are copied recursively and re-parented to the clone.
        AnObject clone = new AnObject(getName(), getType());
        clone.setProperties(new HashMap<String, Object>(getProperties()));
        for (AnObject child : getChildren()) {
            AnObject childCopy = child.copy();
            childCopy.setParent(clone);
            clone.addChild(childCopy);
        }
        return clone;
    }

    /**
     * Attribute support.
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Attribute support.
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Attribute support: restores the attribute map for instances deserialized without one.
     */
    protected Object readResolve()
            throws ObjectStreamException {
        if (this.attributes == null) {
            this.attributes = new HashMap<String, Object>(8);
        }
        return this;
    }

    @Override
    public String getPath() {
        // e.g. root "A" with child "B" gives "A/B"; names are joined as they stand.
        String ret = getName();
        if (getParent() != null) {
            ret = getParent().getPath() + "/" + ret;
        }
        return ret;
    }

    @Deprecated
    public AnObject getSystem() {
        // Stops at the first object whose type name is exactly "system", case-sensitive, or
        // returns null after passing the root.
        for (AnObject o = this; o != null; o = o.getParent()) {
            if (o.getType().getName().equals("system")) {
                return o;
            }
        }
        return null;
    }

    /**
     * Get the top level (system) for any object in the conceptual tree.
     * Groups have no top level and return null.
     */
    public AnObject getTopLevel() {
  		// Groups return null before their type is even checked.
  		if (this instanceof AnGroup) {
    		return null;
    	}
    	
  		if (this.getType().isTopLevel()) {
    		return this;
    	}
    	// Recursion climbs only through non-group parents; a non-top-level object whose parent is
    	// a group or missing falls through to null unless it is Unavailable under a group.
    	if (this.parent != null && !(this.parent instanceof AnGroup)) {
    		return this.parent.getTopLevel();
    	}
    	if (this instanceof Unavailable) {
    		if (this.parent instanceof AnGroup) {
    			return this;
    		}
    	}
    	return null;
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    /**
     * Subscript access, same as {@link #get(String)}.
     */
    public Object getAt(String propName) {
        return get(propName);
    }

    public Object get(String propName) {
        return this.getProperty(propName);
    }

	@Override
	public boolean isAvailable() {
		return !isUnavailable();
	}

	@Override
	public boolean isUnavailable() {
		return (this instanceof Unavailable);
	}
	
	public AnGroup getDirectParent() {
		if (this.getType() == ObjectType.GROUP) {
			return (AnGroup) this.getParent();
		}
		
		// Precondition: a non-group object's parent must be an AnGroup, or the cast throws
		// ClassCastException.
		final AnObject hierarchicalGroup = this.getParent();
		final Map<AnGroup, Collection<AnObject>> subgroups = 
				((AnGroup) hierarchicalGroup).getDescendantMap(ObjectType.SYSTEM, true, true);
		
		final List<AnObject> parents = new ArrayList<AnObject>();
		AnObject directParent = null;
		// The break leaves only the inner loop, so if several subgroups hold a system of this
		// name, the last one visited wins.
		for (final Map.Entry<AnGroup, Collection<AnObject>> subgroup : subgroups.entrySet()) {
			for (final AnObject system : subgroup.getValue()) {
				if (system.name.equals(this.getName())) {
					directParent = (AnObject) subgroup.getKey();
					break;
				}
			}
		}
		// Collects the matched subgroup and all its ancestors; the reverse then makes the list
		// root-first.
		while (directParent != null) {
			parents.add(directParent);
			directParent = directParent.getParent();
		}
		
		Collections.reverse(parents);
		
		AnGroup parent = null;
		// If the starting group is not in that chain, a new copy of it becomes the root of the
		// rebuilt chain; otherwise the chain starts with no parent.
		if (!parents.contains(hierarchicalGroup)) {
			parent = new AnGroupImpl(((AnGroup) hierarchicalGroup).getId(), hierarchicalGroup.getName(), ObjectType.GROUP);
		}
		
		AnGroup newGroup = null;
		// Each link is rebuilt as a new AnGroupImpl with the same id and name under the previous
		// one, so the result is a detached copy ending at the matched subgroup, or null when
		// nothing matched.
		for (final AnObject group : parents) {
			newGroup = new AnGroupImpl(((AnGroup) group).getId(), group.getName(), ObjectType.GROUP, (AnObject) parent);
			parent = newGroup;
		}
		
		return newGroup;
	}
	
	public int getDepth() {
		AnGroup parent = null;
		if (!(this instanceof AnGroup)) {
			// Non-groups measure from their top level's parent, so getTopLevel must not return
			// null here.
			parent = (AnGroup) this.getTopLevel().getParent();
		} else {
			parent = (AnGroup) this.getParent();
		}
		
		if (parent != null) {
			// A parent that is the master group gives depth 1, and parent ids -1 or -2 give 2
			// without walking further.
			if (parent.getName().equals("__SURVEYOR_MASTER_GROUP_AE75")) {
				return 1;
			} else if (parent.getId() == -1 || parent.getId() == -2) {
				return 2;
			}
			
			// A proxy parent is swapped for the chain rebuilt by getDirectParent before counting.
			if (parent instanceof AnGroupProxy) {
				parent = this.getDirectParent();
			}
		}
		
		final List<String> parents = new ArrayList<String>();
		// Counts ancestors up to but not including the master group; e.g. parent G2 under G1 under
		// the master gives [G2, G1] and depth 3.
		while (parent != null && !parent.getName().equals("__SURVEYOR_MASTER_GROUP_AE75")) {
			parents.add(parent.getName());
			parent = (AnGroup) parent.getParent();
		}
		
		return parents.size() + 1;
	}
}
