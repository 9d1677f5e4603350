package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Module;
import com.sl.util.Utils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A platform can be seen as an attribute of an object type. It operates in
 * the typical inheritance manner with other object types but instead of being a
 * property of the object type it affects a discrete instance of the object
 * type. There can be one Platform per object.
 * 
 *  Note that platform instances are, not only created at deployment-time - they are also 
 *  determined when a data-source is merged with the survey model and in some data-sources 
 *  such as exported surveys, they can be loaded at runtime.
 * 
 */
public class Platform extends TreeNode<Platform> {

    private static final long serialVersionUID = 1L;
    
    /** 
     * A mapping of serialized objects - this is used so that we can fetch equivalent platform
     * instances on de-serialization without iterating through data model each and every time.
     */
    private static ConcurrentMap<String, SerializedForm> serializedEquivalents
            = new ConcurrentHashMap<String, SerializedForm>();
    
    /** A special, unknown, platform */
    public static final Platform UNKNOWN = new Platform("UNKNOWN", null, "");
    
    /** The module from which this platform was generated */
    private String moduleName;    
    
    /** List of metric identifiers mentioned in the config file */
    private List<String> metricSupport;
    
    /** Object type for which this platform is applicable. This is only set on root nodes. */
    private ObjectType objectType;
    
    public Platform(String name, Platform parent, String moduleName) {
        super(name, parent);
        this.moduleName = moduleName;
        this.metricSupport = new ArrayList<>();
    }
    
    public Platform(Platform platform) {
        super(platform);
        this.moduleName = platform.moduleName;
        // The copy shares the same metric list object, so a change made through one platform shows
        // in the other.
        this.metricSupport = platform.metricSupport;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Platform copyInstance() {
        return new Platform(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public Collection<String> updateState(Platform other) {
        // Adds "moduleName" to the changed properties only when the module names differ.
        Collection<String> changedProperties = super.updateState(other);
        if (!Utils.equals(other.moduleName, this.moduleName)) {
            this.moduleName = other.moduleName;
            changedProperties.add("moduleName");
        }
        return changedProperties;
    }
    
    public String getModuleName() {
        return this.moduleName;
    }
    
    /**
     * Returns true if the platform is the same or a child.
     *  
     * @param other
     */
    public boolean isA(String other) {
        // A null or blank name never matches.
        if (other == null || other.trim().length() == 0) {
            return false;
        }
        Platform p = this;
        // Walks up from this node but stops before the root, so the root's own name is never
        // compared. Matching ignores case.
        while (!p.isRoot()) {
            if (p.getName().equalsIgnoreCase(other)) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
    
    /**
     * Returns true if the given platform is a parent class of this one.
     * Cross-module platforms will not return true even if they have same name.
     * @param other
     */
    public boolean isASubclassOf(Platform other) {
        if (other == null) {
            return false;
        }
        String thisPath = getPath();
        String otherPath = other.getPath();
        
        // A plain string prefix test on paths, so a platform also counts as a subclass of itself.
        return thisPath.startsWith(otherPath);
    }

    /**
     * No specific comparable method in this class, but the default will be to order by name.
     * Furthermore only makes sense in a very generic, all nodes are equal, kind of scenario
     * and should be used with caution.
     */
    @Override
    public int compareTo(TreeNode<Platform> o) {
        int ret = -1;
        if (o != null) {
            // Compares o's name to this one's, so sorting gives descending name order. A null
            // argument yields -1.
            return o.getName().compareTo(this.getName());
        }
        return ret;
    }
    
    /**
     * Returns the name of the platform.
     */
    @Override
    public String toString() {
        return getName();
    }
    
    protected Object writeReplace() throws ObjectStreamException {
        SerializedForm serializedForm;
        // UNKNOWN is written with an empty module name and object type and is keyed by name.
        if (this == UNKNOWN) {
            serializedForm = new SerializedForm("", "", getName());
        } else {
            // Other platforms need their root to have an object type set, because its path is read
            // here.
            serializedForm = new SerializedForm(this.moduleName, getObjectType().getPath(),
                    getPath());
        }
        String path = (this == UNKNOWN ? getName() : getPath());
        // One form is kept per path and reused, so repeated writes of the same platform share it.
        // Entries are never removed.
        SerializedForm existing = serializedEquivalents.putIfAbsent(path, serializedForm);
        return (existing != null ? existing : serializedForm);
    }
    
    /**
     * A serializable construct for a platform, which is simply an module name plus
     * a id (string) which can be used to find the platform again in the model of the module.
     */
    private static class SerializedForm implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String moduleName;
        private String objectType;
        private String platformPath;
        private transient Module module;
        
        private SerializedForm(String name, String objectType, String path) {
            this.moduleName = name;
            this.objectType = objectType;
            this.platformPath = path;
        }
        
        protected Object readResolve() throws ObjectStreamException {
            // UNKNOWN is matched by name before any module lookup.
            if (platformPath.equals(UNKNOWN.getName())) {
                return UNKNOWN;
            }
            if (module==null) {
                // The module is looked up by name in the application's modules. The field is
                // transient, so it is empty again after deserialization.
                module = App.getData().getModules().get(moduleName);
            }
            // Resolves the object type within the module's own hierarchy, then the platform path
            // within that type's platform tree.
            return module.getPlatformTree(module.getObjectHierarchy().getByPath(objectType)).getByPath(platformPath);
        }
    }

    public List<String> getMetricSupport() {
        return metricSupport;
    }

    /** 
     * Sets the metrics supported by this platform.
     * 
     * @param metricSupport List of metric identifiers.
     */
    public void setMetricSupport(List<String> metricSupport) {
        if (metricSupport == null) {
            // A null list is replaced by an empty one, so getMetricSupport never returns null.
            metricSupport = new ArrayList<>();
        }
        this.metricSupport = metricSupport;
    }

    /** Returns the root object-type associated with this platform type. */
    public ObjectType getObjectType() {
        // Only the root holds the object type. Every other node reads it from its root.
        return isRoot() ? objectType : getRoot().objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }
}
