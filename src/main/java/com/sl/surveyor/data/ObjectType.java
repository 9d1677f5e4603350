package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Module;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Represents a type of surveyed object such as a volume, instance, queue, topic, etc.  These objects are related
 * hierarchically.  For example, a query thread object is a child of a queue object, which is in turn a child
 * of a broker instance.<p>
 * The ObjectType class is meta-class which is used to store all the meta-data for all the different objects within
 * the data model hierarchy.  Different object-types within the model do not have any role in the hierarchy of the
 * ObjectType model, but different surveyor modules (such as either Wily, PATROL, etc.) can place their different
 * types into this hierarchy such that they all fall under a common root.
 */
public class ObjectType extends TreeNode<ObjectType> {

    private static final long serialVersionUID = 1L;
    
    /** 
     * A mapping of serialized objects - this is used so that we can fetch equivalent object type instances
     * on de-serialization without iterating through data model each and every time.
     */
    private static ConcurrentMap<String, SerializedForm> serializedEquivalents
            = new ConcurrentHashMap<String, SerializedForm>();    
    
    /** Root object-type that all other types derive from */
    private static final ObjectType root = new ObjectType("ROOT", null);
    /** Type representing a system (e.g. a computer) */
    public static final ObjectType SYSTEM;
    /** Type representing a group of objects */
    public static final ObjectType GROUP = new ObjectType("group", root);
    /** Marker type used to indicate where the data is not at the instance level */
    public static final ObjectType INSTANCE;
    
    /**
     * Has no parent, so it is its own root and is never reached through getType. toString reports
     * "UNKNOWN" while getName stays "unknown".
     */
    public static final ObjectType UNKNOWN;
    /** Type indicating that the type of the object is mixed */
    public static final ObjectType MIXED;
    
    // SYSTEM placed hierarchically underneath the GROUP object type.
    public static final ObjectType GROUPED_SYSTEM;
    
    /** 
     * Available, if set, in a de-serialization thread - this refers to the module being parsed
     * so that the actual object-type can be de-serialized. */
    public static ThreadLocal<Module> tl = new ThreadLocal<>();
    
    static {
        // Static fields and this block run in textual order. root and GROUP already exist here,
        // and SYSTEM must be built before INSTANCE, which hangs beneath it.
        SYSTEM = new ObjectType("system", root);
        // top-level instance type registered directly under the root
        new ObjectType("instance", root);
        // isInstance compares names only, so this type and the top-level "instance" type both
        // count as instances.
        INSTANCE = new ObjectType("instance", SYSTEM);
        UNKNOWN = new ObjectType("unknown", null) {
            @Override
            public String toString() {
                return "UNKNOWN";
            }
        };
        MIXED = new ObjectType("mixed", root);
        // Built in a separate tree under a fresh "ROOT" node, so it is not reachable from root.
        // readResolve maps its path back to this constant.
        GROUPED_SYSTEM = 
            new ObjectType(SYSTEM.getName(),
                    new ObjectType(GROUP.getName(), new ObjectType("ROOT", null)));
    }
    
    private String icon = "Network Drive 16 n p.png";
    private boolean persistent = false;
    private boolean visible = false;
    private boolean discoverable = false;
    
    /**
     * The module that loaded this object type. By default, this will be null.
     **/
    private Module module;    

    /**
     * Convenience method to get the object type with the given path.  This is the preferred approach
     * rather than calling ObjectType.getRoot().getByName();
     * 
     * @param path The path to be resolved to an object type.
     * @return An ObjectType for the path specified.
     */
    public static ObjectType getType(String path) {
        ObjectType ret;
        // A null path is rejected outright and never looked up.
        if (path == null) {
            throw new IllegalArgumentException("Cannot get a null object-type");
        }
        // Both "computer" and "/computer" always resolve to SYSTEM without a tree lookup.
        if (path.equals("/computer") || path.equals("computer")) {
            ret = SYSTEM;
        } else {
            ret = root.getByPath(path);
        }
        return ret;
    }
    
    public ObjectType(String name, ObjectType parent) {
        this(name, parent, null);
    }    

    public ObjectType(String name, ObjectType parent, Module m) {
        super(name, parent);
        this.module = m;
    }
    
    private ObjectType(ObjectType other) {
        super(other);
        this.module = other.getModule();
        this.icon = other.getIcon();
        this.persistent = other.persistent;
        this.visible = other.visible;
        this.discoverable = other.discoverable;
    }
    /** {@inheritDoc} */
    @Override
    protected ObjectType copyInstance() {
        return new ObjectType(this);
    }
    public Module getModule() {
        return this.module;
    }
    /**
     * Returns the plural version of the object type name.
     */
    public String getPluralName() {
        String ret;
        String name = getName();
        // For example, "class" gives "classes", "query" gives "queries" and "queue" gives
        // "queues".
        if (name.endsWith("s")) {
            ret = name + "es";
        } else if (name.endsWith("y")) {
            name = name.substring(0, name.length()-1);
            ret = name + "ies";
        } else {
            ret = name + "s";
        }
        return ret;
    }
    
    /**
     * Determines if the object type is a {@link #SYSTEM}-type representation (e.g. a computer).
     */
    public boolean isSystem() {
        // Compares names only, so GROUPED_SYSTEM and any other type named "system" also count.
        return getName().equals(SYSTEM.getName());
    }
    
    /**
     * Determines if the object type is an {@link #INSTANCE}-type representation (e.g. host, database, etc.).
     */
    public boolean isInstance() {
        return getName().equals(INSTANCE.getName());
    }
    
    
    public boolean isGroup() {
        // Unlike isSystem, isInstance and isMixed, this uses equals rather than a name comparison.
        return equals(GROUP);
    }
    public boolean isMixed() {
        return getName().equals(MIXED.getName());
    }
    
    @Override
    public boolean isTopLevel() {
        // groups are never treated as top-level types
        if (equals(GROUP)) {
            return false;
        }
        return super.isTopLevel();
    }
    

    /**
     * Only the path is written. The first SerializedForm made for a path is kept and reused, so
     * repeated writes of one type share a single form and resolve to one ObjectType. Entries are
     * never removed from the map.
     */
    protected Object writeReplace() throws ObjectStreamException {
        String path = getPath();
        SerializedForm serializedForm = new SerializedForm(path);
        SerializedForm existing = serializedEquivalents.putIfAbsent(path, serializedForm);
        return (existing != null ? existing : serializedForm);
    }
    
    /**
     * A serializable construct for an object type, which is simply an object type
     * path. Always use the same instance of SerializedForm objects when serializing to
     * ensure only one of ObjectType is de-serialized per unique serialization.
     */
    private static class SerializedForm implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String path;       
        
        private SerializedForm(String path) {
            this.path = path;
        }
        
        protected Object readResolve() throws ObjectStreamException {
            ObjectType ret = null;

            // Special cases for groups so that we get the "most up-to-date" instance
            // of group which is currently being used in the system.
            if (path.equals(GROUP.getPath())) {
                return GROUP;
            } 
            // INSTANCE and GROUPED_SYSTEM also resolve to the constants, before any hierarchy
            // lookup.
            if (path.equals(INSTANCE.getPath())) {
                return INSTANCE;
            }
            if (path.equals(GROUPED_SYSTEM.getPath())) {
                return GROUPED_SYSTEM;
            }
            
            // A module set in tl on this thread takes precedence. Otherwise the path is resolved
            // against the application-wide type tree.
            Module m = tl.get();
            if (m != null) {
                ret = m.getObjectHierarchy().getByPath(path);
            } else {
                ret = App.getData().getObjectTypes().getByPath(path);
            }
            return ret;
        }
    }

    /** Indicates if instances of an object-type should be stored and/or loaded */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        // Only depth-1 types may be made persistent. Clearing the flag is allowed at any depth.
        if (persistent && this.getDepth()!=1) {
            throw new IllegalArgumentException("only top level type can be set to persistent");
        }
        this.persistent = persistent;
    }

    /** 
     * Identifies, relative to the /images/types directory, the file that should be used to
     * render the icon for the object-type.
     */
    public String getIcon() {
        return icon;
    }
    
    /** Returns the icon path for the object type */
    public String getIconPath() {
        // With the default icon this yields "/images/types/Network Drive 16 n p.png".
        return "/images/types/" + getIcon();
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** Indicates if object-type should be visibly rendered in the GUI */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    /**
     * Indicates whether instances of the type can be discovered.
     */
    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    /**
     * Returns the object type associated with the given plural name.
     * 
     * @param pluralName
     * @return The object type, or null if none is found.
     */
    public static ObjectType getTypeFromPluralName(String pluralName) {
        ObjectType typeMatch = null;
        // A linear scan. When two types share a plural name, the first one in the iteration order
        // of the application's types wins.
        for (ObjectType ot : App.getData().getObjectTypes()) {
            if (ot.getPluralName().equals(pluralName)) {
                typeMatch = ot;
                break;
            }
        }
        return typeMatch;
    }
}
