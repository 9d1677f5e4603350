/*
 * Builds an SQL condition that matches a collection of objects by the names along their parent
 * chains. optimize walks each object up to its root and checks the chain length against the field
 * count. It then merges the root-first chain into an ObjectTree, so objects that share ancestors
 * share nodes. createSql walks that tree level by level, pairing each depth with one field name,
 * joining siblings with OR and levels with AND. A system-type object with an aliases attribute
 * matches its name or any alias.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SqlOptimizer {
  /** Generated serial version uid */
  private static final long serialVersionUID = 1L;
  
  private static final Logger logger = Logger.getLogger(SqlOptimizer.class);

  private Collection<AnObject> objs;
  
  public SqlOptimizer(Collection<AnObject> objs) {
    this.objs = objs;
  }
  
  /**
   * Fields are listed root first, one per level. Every object must have exactly that many levels,
   * counting itself, or an IllegalArgumentException is logged and thrown before any SQL is built.
   */
  public StringBuffer optimize(String... fields) throws IllegalArgumentException {
    int depth = fields.length;
    ObjectTree tree = new ObjectTree(null);
    int objectDepth = 0;
    
    for(AnObject o : objs) {
      List<AnObject> parts = new ArrayList<AnObject>();
      objectDepth = 0;
      String objectName = o.getName();
      // Prepends each ancestor so parts ends up root first: object Z under B gives [B, Z] and a
      // depth of 2.
      while(o != null) {
        parts.add(0, o);
        o = o.getParent();
        objectDepth++;
      }
      if(depth != objectDepth) {
        String msg = "Object " + objectName + " has " + objectDepth + " levels while the field has " 
                      + depth + " levels"; 
        logger.error(msg);
        throw new IllegalArgumentException(msg);
      }
      
      addPartsToTree(tree, parts);
    }
    
    return createSql(tree, 0, depth, fields);
  }

  /**
   * Field names come from the first object's chain of type names, upper-cased and root first. An
   * empty collection makes iterator().next() throw NoSuchElementException.
   */
  public StringBuffer optimize() throws IllegalArgumentException {
    List<String> types = new ArrayList<String>();
    AnObject o = objs.iterator().next(); 
    while(o != null) {
      types.add(0, o.getType().getName().toUpperCase());
      o = o.getParent();
    }
    return optimize(types.toArray(new String[types.size()]));
  }
  
  private StringBuffer createSql(ObjectTree node, int currentDepth, int totalDepth, String[] fieldNames) {
    StringBuffer sb = new StringBuffer();
    // At the last level, one child gives a single match, which includes aliases for system
    // objects. Several children give an IN list of plain names. For objects A/X, A/Y and B/Z with
    // fields HOST, DB this yields roughly ( HOST = 'A' AND DB IN ('X', 'Y') ) OR ( HOST = 'B' AND
    // DB = 'Z' ).
    if(currentDepth == totalDepth - 1) {
      if(node.size() == 1) {
        ObjectTree child = node.get(0);
        createMatchSql(fieldNames[currentDepth], sb, child);
        sb.append(" ");
      } else {
        sb.append(fieldNames[currentDepth] + " IN (");
        boolean first = true;
        for(ObjectTree child : node) {
          if(!first) {
            sb.append(", ");
          }
          first = false;
          sb.append("'" + escape(child.getName()) + "' ");
        }
        sb.append(") ");
      }
    } else {
      boolean first = true;
      for(ObjectTree child : node) {
        if(!first) {
          sb.append("OR ");
          if(currentDepth == 0) {
            sb.append("\n ");
          }
        }
        first = false;
        sb.append("( ");
        createMatchSql(fieldNames[currentDepth], sb, child);
        sb.append(" AND " + createSql(child, currentDepth + 1, totalDepth, fieldNames) + ") ");
      }
    }
    
    return sb;
  }
  
  private void createMatchSql(String fieldName, StringBuffer sb, ObjectTree obj) {
    if(obj.isSystem() && obj.getAliases() != null) {
      sb.append(fieldName + " IN ('" + escape(obj.getName()) + "'");
      for(String alias : obj.getAliases()) {
        sb.append(", '" + escape(alias) + "'");
      }
      sb.append(")");
    } else {
      sb.append(fieldName + " = '" + escape(obj.getName()) + "'");
    }
  }
  
  /** Doubles single quotes so the value can be embedded in an SQL string literal. */
  private static String escape(String value) {
    return value == null ? null : value.replace("'", "''");
  }
  
  public static void print(ObjectTree t, String indent) {
    System.out.println(indent + ">" + t.getPath());
    for(ObjectTree metric : t) {
      print(metric, indent + "-");
    }
  }
  
  /**
   * Consumes parts from the front as it descends. It reuses an existing child with the same name
   * or adds a new one, so chains sharing a prefix share nodes.
   */
  private void addPartsToTree(ObjectTree parent, List<AnObject> parts) {
    if(parts.isEmpty()) {
      return;
    }
    AnObject part = parts.remove(0);
    ObjectTree node = parent.get(part.getName());
    if(node == null) {
      int i = parent.add(new ObjectTree(part));
      node = parent.get(i);
    }
    addPartsToTree(node, parts);
  }
  
  private static class ObjectTree extends TreeNode<ObjectTree> {
    /** Generated serial version uid */
    private static final long serialVersionUID = 1L;
    
    private AnObject obj;
    
    public ObjectTree(AnObject obj) {
      super(obj == null ? null : obj.getName());
      this.obj = obj;
    }
    
    /**
     * Only valid on non-root nodes, because the root holds a null object.
     */
    boolean isSystem() {
      return obj.getType().isSystem();
    }
    
    @SuppressWarnings("unchecked")
    Collection<String> getAliases() {
      return (Collection<String>)obj.getAttribute("aliases");
    }

    @Override
    protected ObjectTree copyInstance() {
      return new ObjectTree(obj);
    }
  }
}
