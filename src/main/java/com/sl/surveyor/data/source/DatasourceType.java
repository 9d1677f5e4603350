/*
 * Describes a kind of datasource as an ordered map of property definitions plus its owning module.
 * The package-private constructor builds that map from an XML element, reading each child as a
 * property with its type, required flag, options, default and preset value. createDatasource loads
 * the class held by the "class" property and initialises a new instance with this type, and
 * getExtraAttributes looks up the per-option attributes gathered while parsing.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents the definition of a datasource. This defines what properties are required by the datasource,
 * what values they can be set to, etc.
 */
public class DatasourceType
{
    private static final String OPTION_VALUE = "value";
    private static final Logger logger = Logger.getLogger(DatasourceType.class);
    public static final String DB_TYPE = "dbType";
    private static final String EXTRA_ATTRIBS = "extraAttribs";
    Map<String, PropertyDef> props;
    Module module;

    public DatasourceType(Map<String, PropertyDef> props, Module parent)
    {
        this.props = props;
        this.module = parent;
    }

    @SuppressWarnings("unchecked")
    DatasourceType(Element typeElem, Module owner)
    {
        // LinkedHashMap keeps "name" first and the other properties in document order; a child
        // that is itself called "name" replaces the default entry but keeps the first position.
        this(new LinkedHashMap<String, PropertyDef>(), owner);
        // property type 0: plain string
        props.put("name", new PropertyDef("name", PropertyDef.STRING, true, true));
        // Add Properties
        for(Element propElem : (List<Element>)typeElem.getChildren())
        {
            // Every child element counts as a property, whatever its tag name.
            String propName = propElem.getAttributeValue("name");
            int propType = PropertyDef.getType(propElem.getAttributeValue("type"));
            // Only the exact string "true" makes a property required; a missing attribute or
            // "TRUE" leaves it optional.
            boolean required = "true".equals(propElem.getAttributeValue("required"));

            PropertyDef pd = new PropertyDef(propName, propType, true, required);
            
            // property type 13: value chosen from a list of options
            if(propType==13)
            {
                Map<String,Map<String,String>> extraAttribs = new HashMap<String,Map<String,String>>();
                // TreeSet keeps the option values sorted and free of duplicates.
                Set<String> options = new TreeSet<String>();
                for(Element optionElem : (List<Element>)propElem.getChildren("option"))
                {
                    String value = optionElem.getAttributeValue(OPTION_VALUE);
                    options.add(value);
                    Map<String,String> optionAttribs = null;
                    for(Attribute attribute : (List<Attribute>)optionElem.getAttributes())
                    {
                        // Every attribute other than value that has a non-empty value is gathered,
                        // and the map is created only when the first one is found, so plain
                        // options add nothing to extraAttribs.
                        if(!attribute.getName().equals(OPTION_VALUE))
                        {
                            if(StringUtils.isEmpty(attribute.getValue())==false)
                            {
                                if(optionAttribs == null)
                                {
                                    optionAttribs = new HashMap<String,String>();
                                }
                                optionAttribs.put(attribute.getName(), attribute.getValue());
                            }
                        }
                    }
                    // Keyed by the lower-cased value so that getExtraAttributes matches
                    // case-insensitively: <option value="Fast" speed="2"/> stores "fast" ->
                    // {speed=2}, and a lookup with "FAST" finds it.
                    if(optionAttribs != null)
                        extraAttribs.put(value.toLowerCase(), optionAttribs);
                }

                pd.setOptions(options);
                if(!extraAttribs.isEmpty())
                    pd.setAttribute(EXTRA_ATTRIBS, extraAttribs);
            }
            
            String defValueStr = propElem.getAttributeValue("default");
            if(defValueStr != null)
            {
                // The default string is converted to an object of the property's declared type
                // before it is stored.
                pd.setDefaultValue(PropertyUtils.toObject(pd.getName(), pd.getType(), defValueStr, false));
            }
            
            String valueStr = propElem.getAttributeValue("value");
            if(valueStr != null)
            {
                // A value attribute fixes the property: it moves to PRESET mode with the converted
                // value, which toString then prints in place of the type.
                pd.moveToMode(PropertyMode.PRESET, PropertyUtils.toObject(pd.getName(), pd.getType(), valueStr, false));
            }
            
            props.put(pd.getName(), pd);
        }
    }

    public Map<String, PropertyDef> getProperties()
    {
        return props;
    }

    public PropertyDef getProperty(String propName)
    {
        return props.get(propName);
    }
    
    public Set<String> getPropertyNames()
    {
        return props.keySet();
    }

    // Instantiates the class given by the "class" property and initialises it with the given properties.
    public Datasource createDatasource(String id, Map<String, Object> createProps) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // The "class" property must hold a Class object, and newInstance needs an accessible
        // no-argument constructor; init receives this type so the new instance can read its
        // definition.
        @SuppressWarnings("unchecked")
        Class<Datasource> dsClass = (Class<Datasource>)props.get("class").getPropertyValue();
        Datasource ds = dsClass.newInstance();
        ds.init(id, createProps, this);
        return ds;
    }

    public Map<String,String> getExtraAttributes(String propertyName, String propertyValue)
    {
        // Returns null when the property is unknown (after logging a warning), when no option
        // carried extra attributes, or when the given value has no entry.
        PropertyDef pd = props.get(propertyName);
        if(pd!=null)
        {
            @SuppressWarnings("unchecked")
            Map<String,Map<String,String>> extraAttribsMap = (Map<String,Map<String,String>>) pd.getAttribute(EXTRA_ATTRIBS);
            if(extraAttribsMap != null)
                return extraAttribsMap.get(propertyValue.toLowerCase());
        }
        else
        {
            logger.warn("Cannot get attributes, PropertyDef not found: "+propertyName);
        }
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("("+getModule().getName()+") PROPS={");
        for(PropertyDef pd : props.values())
        {
            // Properties in PRESET or PROMPT mode show their value and others show their type
            // name; a trailing "*" marks a required property that still has no value, and every
            // entry, including the last, ends with ", ".
            if(pd.getMode()==PropertyMode.PRESET||pd.getMode()==PropertyMode.PROMPT)
                sb.append(pd.getName()+":"+pd.getPropertyValue());
            else
                sb.append(pd.getName()+":"+PropertyDef.getString(pd.getType()));

            if(pd.isRequired()&&pd.getPropertyValue()==null)
                sb.append("*");

            sb.append(", ");
        }
        sb.append("}");
        return sb.toString();
    }

    public Module getModule()
    {
        return module;
    }
}
