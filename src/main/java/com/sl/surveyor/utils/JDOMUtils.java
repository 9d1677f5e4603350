package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Static helpers for reading and writing JDOM elements and documents.
 */
public class JDOMUtils
{

   private static final Logger logger = Logger.getLogger(JDOMUtils.class.getName());

    /**
     * Returns a map of name to value of all the attributes on the provided {@link org.jdom.Element}.
     *
     * @param element
     * @return a map of name to value of all the attributes on the provided {@link org.jdom.Element}
     */
    public static Map<String, String> populateMapWithAttributes(Element element)
    {
        // A null element gives an empty map, never null, and the map is always a new mutable one.
        Map<String, String> properties = new HashMap<>();
        if (element != null)
        {
            for (Attribute attribute : (java.util.List<Attribute>) element.getAttributes())
            {
                properties.put(attribute.getName(), attribute.getValue());
            }
        }
        return properties;
    }


    /**
     * Sets an attribute's value if the value is not null.
     *
     * @param elem
     * @param name
     * @param value
     */
    public static void setAttributeIfNotNull(Element elem, String name, String value)
    {
        // A null value leaves any existing attribute of that name in place; it does not remove it.
        if (value != null)
        {
            elem.setAttribute(name, value);
        }
    }


    /**
     * Outputs the provided root element into the XML writer and closes the writer.
     *
     * @param rootElem
     * @param writer
     * @param prettyPrint
     * @return true if the document was written, false on an I/O error
     */
    public static boolean outputDocument(Element rootElem, Writer writer, boolean prettyPrint)
    {
        Document document = new Document(rootElem);

        // Pretty printing indents by two spaces and adds new lines; otherwise the output is
        // compact.
        XMLOutputter xmlOut = (prettyPrint) ?
                new XMLOutputter("  ", true) :
                new XMLOutputter();
        try
        {
            xmlOut.setEncoding("UTF-8");
            xmlOut.output(document, writer);
            // The writer is closed only after a successful write; on a false return it is still
            // open.
            writer.close();
            return true;
        }
        catch (IOException e)
        {
            logger.error("An error occurred while outputting the document.", e);
            return false;
        }
    }

    /**
     * Searches children of 'parent' with the given name/attributeName/attributeValue
     * @param parent
     * @param name
     * @param attrName
     * @param attrValue
     * @return the first matching child, or null if none matches
     */
    public static Element findChild(Element parent, String name, String attrName, String attrValue)
    {
        Element ret = null;
        for (Element c : (java.util.List<Element>) parent.getChildren(name))
        {
            // With a null attrValue the first child with this name matches and attrName is
            // ignored. Otherwise a child without the attribute never matches.
            if (attrValue != null && !attrValue.equals(c.getAttributeValue(attrName)))
            {
                continue;
            }
            ret = c;
            break;
        }
        return ret;
    }

}
