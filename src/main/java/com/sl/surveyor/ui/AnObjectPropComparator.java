/*
 * Orders AnObject instances by one named property for sorting. "name" reads getName(), and any
 * other key is looked up in getProperties(). Values are then compared as numbers, as dates, or as
 * case-insensitive strings, depending on their types.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObject;

import java.util.Comparator;
import java.util.Date;

public class AnObjectPropComparator implements Comparator<AnObject> {

    private boolean asc = false;
    private String propName;
    
    public AnObjectPropComparator(boolean ascending, String prop) {
        asc = ascending;
        propName = prop;
    }
	@Override
	public int compare(AnObject sys1, AnObject sys2) {
        int ret = 0;
        
        Object t1;
        Object t2;
        
        if (propName.equals("name")) {
        	t1 = sys1.getName();
        	t2 = sys2.getName();
        }
        else {
        	t1 = sys1.getProperties().get(propName);
        	t2 = sys2.getProperties().get(propName);
        }
       

        // Identical references, including two nulls, tie before the direction is applied. A null
        // sorts after a non-null when ascending and before it when descending, because the sign is
        // flipped at the end.
        if(t1 == t2) {
        	return 0;
        }
        if(t1 == null) {
        	ret = 1;
        }
        else if (t2 == null) {
        	ret = -1;
        }
        else if(t1 instanceof Double && t2 instanceof Double) {
            ret = ((Double) t1).compareTo((Double) t2);
        }
        else if(t1 instanceof Integer && t2 instanceof Integer) {
            ret = ((Integer) t1).compareTo((Integer) t2);
        }
        else if(t1 instanceof Date && t2 instanceof Date) {
            ret = ((Date) t1).compareTo((Date) t2);
        }
        else {
        	String s1 = t1.toString();
        	String s2 = t2.toString();
        	ret = s1.compareToIgnoreCase(s2);
        }
        
        return asc ? ret : -ret;		
	}
	
}
