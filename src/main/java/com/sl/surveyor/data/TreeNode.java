package com.sl.surveyor.data;

import com.sl.surveyor.ui.UIUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Base class for implementing a general tree hierarchy of objects.
 * <p>
 * The root node has the path '/'. A child named 'Achild1' of the root has the path '/Achild1',
 * and its child 'AAchild1' has the path '/Achild1/AAchild1'.
 * <p>
 * In order to build a tree of objects, they should derive from
 * {@link TreeNode}, specifying their own class as the type parameter, implement {@link #copyInstance()},
 * and use the 'add' methods to attach child nodes.
 *
 * @param <T> Type of the nodes in this tree
 */
public abstract class TreeNode<T extends TreeNode<T>> implements Serializable, Comparable<TreeNode<T>>, Iterable<T>
{
    private static final long serialVersionUID = 1L;
    /** The logger to use */
    private static final Logger logger = Logger.getLogger(TreeNode.class);

    /** The path component which is used for this model */
    private String name;

    /** The description to display for this item */
    private String description;

    /** The child nodes */
    private List<T> children;

    /** The parent of this node */
    protected transient T parent;

    public TreeNode(String name, T parent)
    {
        // parent.add runs inside this constructor, before any subclass constructor body. An
        // overriding add therefore sees this node with its subclass fields still unset. A
        // duplicate name throws IllegalArgumentException.
        this.name = name;
        this.description = null;
        children=buildChildren();
        this.parent = parent;
        if (parent != null)
        {
            parent.add(getValue());
        }
    }
    
    protected List<T> buildChildren()
    {
    	// Override this to choose the list type. readResolve also uses it.
    	return new ArrayList<>(2);
    }
    public TreeNode(String name)
	{
        this(name,null);
	}

    public TreeNode(T other)
    {
    	// Copies the name, description and parent reference only. The new node has no children and
    	// is not in the parent's child list.
    	this.name=other.getName();
    	this.description=other.getDescription();
        children=buildChildren();
        this.parent=other.getParent();    	
    }
    
    protected void copyChildren(TreeNode<T> other)
    {
        // Each child is deep-copied and re-parented to this node without validateNode, so names
        // are carried over as they stand.
        for (T child:other)
        {
        	T newChild=child.copy(true);
        	children.add(newChild);
        	newChild.setParent(getValue());
        }
    }
    
    public T copy(boolean deep)
    {
    	// With deep false the copy has no children.
    	T ret=copyInstance();
    	if (deep)
    		ret.copyChildren(this);
    	return ret;
    }
    
    /** create a new instance of this node, ignoring its children or parent */
    protected abstract T copyInstance();

    /**
     * Update the name and description of this node with those of another node.
     * The new state is first validated against the parent, so that no two children share a name.
     *
     * @param other The node which contains the new state information.
     * @return Names of the properties which have changed; empty if none changed or if this is the root node.
     */
    public synchronized Collection<String> updateState(T other)
    {
        if (isRoot())
        {
            logger.warn("Can't update the properties of the root node.");
            return Collections.emptySet();
        }

        // This node's own slot is skipped during validation. Renaming to a sibling's name throws
        // before anything changes.
        int index = parent.indexOf(getValue());
        
        //validation check against the parent.
        parent.validateNode(other, index, true);

        Collection<String> changedProperties=new HashSet<>();
        
        if (setName(other.getName()))
            changedProperties.add("name");

        if (setDescription(other.getDescription()))
            changedProperties.add("description");

        return changedProperties;
    }

    public String getName()
    {
        return name;
    }

    public boolean setName(String name)
    {
        if (!Objects.equals(name,this.name))
        {
            this.name = name;
            return true;
        }
        return false;
    }

    public String getPath()
    {
        if (parent == null)
            return "/";

        String ppath = parent.getPath();
        // This avoids a double slash under the root. For example, "/" + "a" gives "/a", then "/a"
        // + "/" + "b" gives "/a/b".
        if (!ppath.endsWith("/"))
            ppath = ppath + '/';
        return ppath + name;
    }

    @SuppressWarnings("unchecked")
	public T getValue()
    {
        return (T)this;
    }

    /**
     * @return An unmodifiable view of the children list. {@link #add} should be
     *         used for adding new elements.
     */
    public final List<T> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    /**
     * Get count of direct child nodes
     * <p>
     * This does not work in a recursive fashion.
     * 
     * @return The number of children
     */
    public int size()
    {
        return children.size();
    }

    /** Determine whether this node has any children */
	public boolean isEmpty()
	{
		return children.isEmpty();
	}

    /** Get an iterator for the direct child nodes */
    public Iterator<T> iterator()
    {
        return getChildren().iterator();
    }

    /** Determine the position of a child node, or -1 if it is not a child of this node */
    public int indexOf(T o)
    {
        return children.indexOf(o);
    }
    /** Move a child node up, returning its previous position, or -1 if the node is not a child of this node or is already at the top of the list */
    public int moveUp(T o)
    {
    	// The node is removed first, so re-adding it does not clash with its own name. For
    	// [a,b,c], moving c up gives [a,c,b] and returns 2.
    	int pos=indexOf(o);
    	if (pos>0)
    	{
    		removeQuietly(pos);
    		pos--;
    		addQuietly(o, pos);
    		return pos+1;
    	}
    	return -1;
    }
    /** Move a child node down, returning its previous position, or -1 if the node is not a child of this node or is already at the bottom of the list */
    public int moveDown(T o)
    {
    	int pos=indexOf(o);
    	// For [a,b,c], moving b down removes it to give [a,c], then inserts it at 2 to give
    	// [a,c,b], and returns 1.
    	if (pos>=0&&pos<(size()-1))
    	{
    		removeQuietly(pos);
    		pos++;
    		addQuietly(o, pos);
    		return pos-1;
    	}
    	return -1;
    }
    /** Move to another parent. The child node is appended to the children of the new parent */
    public void moveTo(T newParent)
    {
    	// Requires a parent, so this cannot be called on the root.
    	T oldParent=getParent();
    	int index=oldParent.indexOf(getValue());
    	oldParent.remove(getValue());
    	try
    	{
    		newParent.add(getValue());
    	}
    	catch (IllegalArgumentException e)
    	{
    		// put the node back where it was before rethrowing
    		if (index>=0)
    			oldParent.addQuietly(getValue(), index);
    		throw e;
    	}
    }
    /** Remove a child node, returning the removed node instance */
    public T remove(int index)
    {
    	return removeQuietly(index);
    }
    /** Remove a child node, without firing any change event. Returns the value of the removed node */
    protected final T removeQuietly(int index)
    {
    	// The removed node keeps its parent reference.
    	return children.remove(index);
    }

    /** Remove a specified child node, returning whether it was removed */
    public boolean remove(T child)
    {
    	int index=indexOf(child);
    	return index>=0&&remove(index)!=null;
    }

    /** Get a name, based on the proposed name, which is not used by any child of this node */
    public String getUniqueChildName(String proposedName)
    {
        // The set of existing names is built only when the proposed name is already taken.
        if (get(proposedName)!=null)
        {
        	Collection<String> existingNames=new HashSet<>(children.size());
        	for (T child:children)
        		existingNames.add(child.getName()); 
        	proposedName=UIUtils.getUniqueName(proposedName, existingNames, 99);
        }
        return proposedName;
    }
    /**
     * Get a node, given an index
     * 
     * @param i
     *            Index of node to retrieve
     * @return The TreeNode object found
     */
    public T get(int i)
    {
        return children.get(i);
    }

    public T get(String childName)
    {
        // This is a linear scan. The first child with the name wins, and null is returned if there
        // is none.
        T ret=null;
        for (T m:children)
            if (m.getName().equals(childName))
            {
                ret=m;
                break;
            }
        return ret;
    }

    /**
     * Get an object specified by a path relative to this node
     * 
     * @param childNames Path components relative to this object - eg a/b/c
     * @return Value of the object found, or null if there is no node with
     *         this path
     */
    protected T get(String[] childNames)
    {
        // childNames must have at least one element. Each level consumes one path component.
        T thisChild = get(childNames[0]);
        if (thisChild != null && childNames.length != 1)
        {
            String[] names = Arrays.copyOfRange(childNames, 1, childNames.length);
            return thisChild.get(names);
        }
        return thisChild;
    }

    /** Add a child node at a particular position, returning the position at which it was inserted */
	public int add(T child, int index)
	{
    	return addQuietly(child,index);
    }
	public final int addQuietly(T child, int index)
	{
		// Validation runs before the parent link and the insert, so a rejected child is left
		// untouched. index must be between 0 and size().
		validateNode(child, index, false);
        child.setParent(getValue());
        children.add(index, child);
    	return index;
    }
    public int add(T child)
    {
    	return add(child,size());
    }
    
    /** Validate whether the specified node is valid to add to the specified parent
     * @param child Node to add
     * @param index Index at which to check for the node in this node's list of children, relative to the node to add
     * @param update Whether this check is for updating a node, so the existence of a child with that name is not checked,
     *  if it is located at that index
     */
    protected void validateNode(T child, int index, boolean update)
    {
        // Check for the node already existing in the model
        for (int i = 0; i < children.size(); i++)
        {
        	// If we are updating and this is the one we are checking at, then don't check the parent for
        	// a node already existing with this name
        	if (update&&index==i) continue;
        	
            // Objects.equals makes two null names a clash too. In update mode the node's own index
            // is skipped.
            if (Objects.equals(child.getName(), children.get(i).getName()))
            {
                throw new IllegalArgumentException("Node " + getPath() + " already has child named '" + child.getName() + "'");
            }
        }
    }

    public T getByPath(String path)
    {
    	// A leading slash resolves from the root, and an empty remainder returns this node, so "/"
    	// gives the root. split drops trailing empty parts, so "a/b/" resolves like "a/b".
    	if (path.startsWith("/"))
            return getRoot().getByPath(path.substring(1));
    	if (path.length()==0)
    		return getValue();
        return get(path.split("/"));
    }

    @Override
    public String toString()
    {
        return getPath();
    }

    public synchronized String getDescription()
    {
        return description;
    }

    public synchronized boolean setDescription(String desc)
    {
        if (!Objects.equals(desc, description))
        {
            description = desc;
            return true;
        }
        return false;
    }

    public T getParent()
    {
        return parent;
    }

    public void setParent(T parent)
    {
        this.parent = parent;
    }

    public T getRoot()
    {
        return isRoot() ? getValue() : parent.getRoot();
    }

    public boolean isRoot()
    {
        return parent == null;
    }

    public boolean isLeaf()
    {
        return isEmpty();
    }

    @Override
    public boolean equals(Object obj)
	{
        // Equality and the hash are based on the path. Nodes in different trees with the same path
        // are equal. Renaming or moving a node changes its hash, so do not do either while the
        // node sits in a hash set.
        if (this==obj)
        	return true;
        if (obj instanceof TreeNode<?>)
        	return Objects.equals(getPath(), ((TreeNode<?>)obj).getPath());
		return false;
	}
	@Override
	public int hashCode()
	{
		return Objects.hashCode(getPath());
	}


	@Override
	public int compareTo(TreeNode<T> o)
	{
    	// Orders nodes by path string, for example "/a" < "/a/b" < "/b".
    	return getPath().compareTo(o.getPath());
	}
	/** Return the depth of this node in the tree */
	public int getDepth()
	{
		// The root has depth 0, and "/a/b" has depth 2.
		int ret=0;
		TreeNode<T> m=this;
		while (m.getParent()!=null)
		{
			m=m.getParent();
			ret++;
		}
		return ret;
	}
	/** Find a named node; this node is checked first, then its children are searched depth first */
	public T find(String name)
	{
		// Searches in pre-order, and the first match wins.
		if (getName().equals(name))
			return getValue();
		else
		{
			for (TreeNode<T> child:this)
			{
				TreeNode<T> ret=child.find(name);
				if (ret!=null)
					return ret.getValue();
			}
		}
		return null;
	}
    /** Get a list of this node and all its recursive children */
    public Collection<T> getAllNodes()
    {
    	// The HashSet uses path equality, so the result has no defined order.
    	return getAllNodes(new HashSet<T>());
    }
    private Collection<T> getAllNodes(Collection<T> all)
    {
   		all.add(getValue());
		for (TreeNode<T> child:this)
 			child.getAllNodes(all);
    	return all;
    }
    /** Return the top level parent of this node - the node below the root node. Eg: "/folder1/folder2/" --> "folder1" 
     * Returns null if this is the root object
     * Returns this if the parent is the root object*/
    public T getTopLevel()
    {
    	// For "/f1/f2/x" this returns the node "/f1".
    	if (parent==null)
    		return null;
    	if (parent.isRoot())
    		return getValue();
    	return parent.getTopLevel();
    }
    public boolean isTopLevel()
    {
    	if (parent!=null&&parent.isRoot())
    		return true;
    	return false;
    }
    /** Merge another tree node hierarchy in with this node.
     * Any child of the other node that is not in this tree node's hierarchy is added at the appropriate point in the tree, as a deep copy.
     * Children present in both trees are merged recursively; children that are a leaf in one tree only are skipped.
     * @param overwrite Whether the properties of the other nodes should overwrite those of the matching nodes in this tree
     * */
    public void mergeInTree(T otherNode,boolean overwrite)
    {
   		for (T otherChild:otherNode)
    	{
    		// Children are matched by name. Unmatched children are copied through add, so their
    		// names are validated.
    		T origTreeChild=this.get(otherChild.getName());
    		if (origTreeChild==null)
    		{
    			add(otherChild.copy(true));
    		}
    		else
    		{
        		// leaves must match, it would be wrong to have a non-leaf here
    			if (origTreeChild.isLeaf()!=otherChild.isLeaf())
    			{
    				logger.warn("Mismatched nodes at path: "+origTreeChild.getPath());
    				continue;
    			}
        		if (overwrite)
            		origTreeChild.updateState(otherChild);
        		origTreeChild.mergeInTree(otherChild,overwrite);
    		}
    	}
    }
    public T buildNewTree(Collection<T> nodes)
    {
        // Each node in the collection must lie under this node, because the walk up the parents
        // stops only here. Shared ancestors are created once, as childless copies.
        T newRoot=copy(false);
    	for (T s:nodes)
    		copyToTree(s, getValue(), newRoot); 
    	return newRoot;
    }
    /** Ensure a given node is part of the new tree structure. If we get passed children, we check that its parent is part of the tree, and if not, recursively call this back with the parent first */
	private T copyToTree(T nodeToCopy, T origRoot, T newRoot)
	{
		// if we are not looking at the original root
		if (nodeToCopy!=origRoot)
		{
			// make sure the parent is added. Get the parent of the specified parent, recursively call back, and get the added instance of the new parent
			T newParent=copyToTree(nodeToCopy.getParent(),origRoot,newRoot);
			// see if that newParent already has one for our node
			T newChild=newParent.get(nodeToCopy.getName());
			// no, create and add a new one
			if (newChild==null)
			{
				newChild=nodeToCopy.copy(false);
				newParent.addQuietly(newChild,newParent.size());
			}
	        return newChild;
		}
		// this is the original root node
		return newRoot;
	}
	/** build a new tree where the specified folder represents the highest level of container */
	public T buildNewFolderTree(T filteredFolder)
	{
		// Leaves are dropped, and the node equal to filteredFolder is dropped along with its
		// subtree. Returns null for a leaf or for filteredFolder itself.
		if (!isLeaf() && (filteredFolder==null||!this.equals(filteredFolder)))
		{
			T newRoot=copy(false);
			// this is a folder
			for (T s:this.children)
			{
				T newFolderNode=s.buildNewFolderTree(filteredFolder);
				if (newFolderNode!=null)
					newRoot.addQuietly(newFolderNode,newRoot.size());
			}
			return newRoot;
		}
		else
			return null;
	}
	/** List the leaf count under this node */
	public int getLeafCount()
	{
		// A node with no children counts as one leaf, so an empty folder counts 1.
		if (isLeaf())
			return 1;
		
		int ret=0;
		for (TreeNode<?> child:children)
			ret+=child.getLeafCount();
		return ret;
	}
	protected Object readResolve() throws ObjectStreamException
	{
		// parent is transient, so deserialised children have no parent until they are re-linked
		// here.
		if (this.children==null)
			this.children=buildChildren();
		else
 		{
			// restore the transient parent links of the children
			T thisObj=getValue();
    		for (T child:this.children)
    			child.setParent(thisObj);
 		}
 		return this;
	}
}
