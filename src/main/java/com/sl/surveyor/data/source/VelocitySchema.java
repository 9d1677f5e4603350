package com.sl.surveyor.data.source;

import com.sl.surveyor.VersionStringComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Assists the velocity templating engine by providing a schema type that can be used
 * like any always-present flag.
 *
 */
public class VelocitySchema implements Comparable<String> { // makes sense: used as in #if (schemaObj >= "51") or #if (schemaObj < "21")
	final String schema;
	final int querySchemaIndex;
	SqlQueryFile q;
	final List<String> schemaList;
	final Comparator<String> naturalOrdering;
	
	/**
	 * Constructor
	 * @param schema A non-null string. Must be in list passed in second param
	 * @param schemaList a non-null list of schema strings
	 */
	public VelocitySchema(String schema, List<String> schemaList) {
		if (!schemaList.contains(schema)) throw new IllegalArgumentException("The schema '"+schema+"' is not in valid schema list: "+schemaList);
		this.schema = schema;
		this.schemaList = new ArrayList<String>(schemaList.size());
		for (String s: schemaList) // schema list all lower-case
			this.schemaList.add(s.toLowerCase());
		// Lookups ignore case. The original-case schema is kept for toString and for the fallback
		// comparison.
		querySchemaIndex = this.schemaList.indexOf(schema.toLowerCase());
		naturalOrdering = new VersionStringComparator();
	}
	
	/**
	 * Compares the other schema param to the schema used at instantiation (the one on the schemaList passed to constructor). This instance is this, and
	 * the reference the other.
	 * 
	 * @return 
	 * <ul><li>0 if thisRef's schema == compared schema
	  <li>1 if compared schema is less than this schema
	  <li>-1 if compared schema is greater than this schema</ul>
	 */
	public int compareTo(String schemaCompared) {
		int compareSchemaIndex = schemaList.indexOf(schemaCompared.toLowerCase());
		// For example, with list "60","51","50" and this schema "51" (index 1), "60" gives -1 and
		// "50" gives 1, so the list is expected newest first.
		if (compareSchemaIndex >= 0) { // inverse the index. Moving right in schemaList (array) returns closer to 0
			return Integer.signum(compareSchemaIndex-querySchemaIndex);
		} else
		try {
			// Names not in the list fall back to version-string comparison. A
			// NumberFormatException from that becomes IllegalSchemaException.
			return naturalOrdering.compare(schema, schemaCompared);
		} catch (NumberFormatException e) {
			throw new IllegalSchemaException("The schema '"+schemaCompared+"' is not valid", schemaCompared);
		}
	}
	
	public boolean isGreaterThanOrEqualTo(String schemaCompared) {
		return compareTo(schemaCompared) >= 0;
	}
	
	/** same method as isGreaterThanOrEqualTo */
	public boolean greaterThanEqualTo(String schemaCompared) {
		return isGreaterThanOrEqualTo(schemaCompared);
	}
	
	/** same method as isGreaterThanOrEqualTo */
	public boolean isGreaterThanEqualTo(String schemaCompared) {
		return isGreaterThanOrEqualTo(schemaCompared);
	}
	
	/** same method as isGreaterThanOrEqualTo */
	public boolean atLeast(String schemaCompared) {
		return isGreaterThanOrEqualTo(schemaCompared);
	}
	
	public boolean isGreaterThan(String schemaCompared) {
		return compareTo(schemaCompared) > 0;
	}
	
	public boolean isLessThan(String schemaCompared) {
		return compareTo(schemaCompared) < 0;
	}
	
	public boolean isLessThanOrEqualTo(String schemaCompared) {
		return compareTo(schemaCompared) <= 0;
	}
	
	/** same method as isLessThanOrEqualTo */
	public boolean lessThanEqualTo(String schemaCompared) {
		return isLessThanOrEqualTo(schemaCompared);
	}
	
	public boolean isEqualTo(String schemaCompared) {
		return compareTo(schemaCompared) == 0;
	}
	
	public String toString() {
		return schema;
	}
}
