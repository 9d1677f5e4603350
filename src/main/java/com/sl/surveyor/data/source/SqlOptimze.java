/*
 * Builds the same kind of OR/AND condition as the other optimizer, but from object names alone.
 * Each object's parent chain becomes a root-first list of names, which is checked against the
 * number of fields and merged into a name-only ObjectTree. createSql walks that tree, pairing each
 * depth with a field name. Names are escaped, and no aliases or type checks are involved, so every
 * level is matched with = or a lower-case in list.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SqlOptimze {
  /** Generated serial version uid */
  private static final long serialVersionUID = 1L;
  
  private static final Logger logger = Logger.getLogger(SqlOptimze.class);

  private Collection<AnObject> objs;
  
  public SqlOptimze(Collection<AnObject> objs) {
    this.objs = objs;
  }
  
  /**
   * fields must have one entry per level of each object, counting the object itself. A mismatch is
   * logged and throws IllegalArgumentException.
   */
  public StringBuffer optimize(String... fields) throws IllegalArgumentException {
    int depth = fields.length;
    ObjectTree tree = new ObjectTree(null);
    int objectDepth = 0;
    
    for(AnObject o : objs) {
      List<String> parts = new ArrayList<String>();
      objectDepth = 0;
      String objectName = o.getName();
      while(o != null) {
        parts.add(0, o.getName());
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
   * Field names come from the first object's type names, upper-cased and root first. It fails with
   * NoSuchElementException when there are no objects.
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
    // The deepest field uses = for a single name and an in list otherwise. Each upper level emits
    // ( FIELD='name' and <deeper condition> ) per child, and the children are joined by OR.
    if(currentDepth == totalDepth - 1) {
      if(node.size() == 1) {
        sb.append(fieldNames[currentDepth] + " = '" + escape(node.get(0).getName()) + "' ");
      } else {
        sb.append(fieldNames[currentDepth] + " in (");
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
        sb.append(fieldNames[currentDepth] + "='" + escape(child.getName()) + "' and " + 
                  createSql(child, currentDepth + 1, totalDepth, fieldNames) + ") ");
      }
    }
    
    return sb;
  }

  /** Doubles single quotes so the value can be embedded in an SQL string literal. */
  private static String escape(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Debug dump to standard output, one line per node, with one more dash for each level of depth.
   */
  public static void print(ObjectTree t, String indent) {
    System.out.println(indent + ">" + t.getPath());
    for(ObjectTree metric : t) {
      print(metric, indent + "-");
    }
  }
  
  private static class ObjectTree extends TreeNode<ObjectTree> {
    /** Generated serial version uid */
    private static final long serialVersionUID = 1L;
    
    public ObjectTree(String name) {
      super(name);
    }

    @Override
    protected ObjectTree copyInstance() {
      return new ObjectTree(getName());
    }
  }
  
  /**
   * Removes names from the front of parts as it descends, creating a child only when no child of
   * that name exists yet.
   */
  private void addPartsToTree(ObjectTree parent, List<String> parts) {
    if(parts.isEmpty()) {
      return;
    }
    String part = parts.remove(0);
    ObjectTree node = parent.get(part);
    if(node == null) {
      int i = parent.add(new ObjectTree(part));
      node = parent.get(i);
    }
    addPartsToTree(node, parts);
  }
}
