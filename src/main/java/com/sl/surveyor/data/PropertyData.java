package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.HtmlRenderer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

/**
 * 
 * This data type covers the simple case where the data object has some information
 * which can be stored as key-value properties - for example: environment variables, 
 * or virtual system properties, etc. 
 * 
 */
public class PropertyData extends Data {
    
    private static final long serialVersionUID = 1L;
    
    /** An empty data instance for use when there is not data */
    public static final PropertyData EMPTY = new PropertyData();
    
    /** Associated name-value pairs */
    Properties props = new Properties();
    
    /** Empty constructor */
    private PropertyData() {
        super("");
    }
    
    public PropertyData(String name) {
        super(name);
    }
    
    public PropertyData(PropertyData t) {
        super(t);
        // The copy gets its own Properties, so later puts on either object do not affect the
        // other.
        props = new Properties();
        props.putAll(t.getProps());
    }
    
    @Override
    public PropertyData copy() {
        return new PropertyData(this);
    }
    
    public Properties getProps() {
        return props;
    }
    
    public void setProps(Properties props) {
        // Stores the given object as is. size treats null as zero.
        this.props = props;
    }
    
    @Override
    public int size() {
        return ((props!=null) ? props.size() : 0);
    }

    @Override
    public String toString(ViewLogger vl) {
        // ignore the view-logger
        return toString();
    }    
    
    @Override
    public String toString() {    
        // Renders the table as HTML using the ViewLogger of the current thread.
        return HtmlRenderer.render(toTable(), ViewLogger.get());
   }    
    
    /**
     * Converts the property data object into a TableData object which
     * can then be used for rendering and display within a table.
     * 
     * @see TableData
     */
    @Override
    public TableData toTable() {
        TableData ret = new TableData(getName());
        ret.setAttributes(this);
        ret.addColumn("Property", String.class);
        ret.addColumn("Value", String.class);

        // Rows follow the iteration order of Properties, which is not sorted. Every key must be a
        // String, or the cast fails.
        for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
            String name = (String)it.next();
            String value = props.getProperty(name);;
            ret.addRow(Arrays.asList(name, value));
        }

        // align right low-priority column script
        ret.addLowPriorityCellStyleScript("align=col==0?'left':'right'");            
   
        return ret;
    }
}
