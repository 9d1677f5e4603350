/*
 * Converts any AnObjectInterface object to XML for XStream and back. Marshalling writes an
 * ObjectType node, an objName node and, for non-group types with a named parent, a parent node
 * that is converted recursively. Unmarshalling reads the nodes in that same order. Groups and
 * top-level objects are looked up by name through App, and any other object is built new and
 * linked to its parent. A null or nameless object is written with no children, and reading such an
 * empty element gives null.
 */
package com.sl.surveyor.data.converter;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * @see AnObject, AnObjectInterface
 */
public class AnObjectConverter implements Converter {

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
		return AnObjectInterface.class.isAssignableFrom(type);
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		AnObjectInterface anObj = (AnObjectInterface)source;
		// An empty element is left here, which unmarshal turns back into null because it finds no
		// children.
		if (anObj==null || anObj.getName()==null)
			return;
		
		ObjectType type = anObj.getType();

		writer.startNode("ObjectType");
		context.convertAnother(type);
		writer.endNode();
		writer.startNode("objName");
		context.convertAnother(anObj.getName());
		writer.endNode();
		// The parent goes through context.convertAnother, so an AnObjectInterface parent comes
		// back into this converter and its own chain of parents is written nested inside.
		if (!type.isGroup() && anObj.getParent()!=null && anObj.getParent().getName()!=null) {
			writer.startNode("parent"); context.convertAnother(anObj.getParent()); writer.endNode();
		}
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// This matches the empty element that marshal writes for a null or nameless object.
		if (!reader.hasMoreChildren()) {
			return null;
		}
		reader.moveDown();
		ObjectType type = (ObjectType) context.convertAnother(null,
				ObjectType.class);
		reader.moveUp();
		// The second child is objName. It is read as raw text rather than through a converter, so
		// it must hold plain string content.
		reader.moveDown();
		String objectName = reader.getValue();
		reader.moveUp();
		
		AnObject ret = null;
		// Groups and top-level objects are fetched from the App registries by name, so the
		// returned instance is the registered one and not a copy.
		if (type.isGroup()) {
			ret = App.getGroups().getGroupByName(objectName); // grp
		} else if (type.isTopLevel()) {
			ret = App.getData().getObject(type, objectName); // top
		} else {
			ret = new AnObject(objectName, type); // only child

			// The parent node is optional, since marshal skips it when the parent is missing or
			// has no name.
			if (reader.hasMoreChildren()) {
				reader.moveDown();
				AnObject parentObj = (AnObject) context.convertAnother(null,
						AnObjectInterface.class);
				reader.moveUp();
				if (parentObj != null) {
					ret.setParent(parentObj);
					// This sets the parent on the ObjectType object itself and not on ret. Every
					// other type except GROUPED_SYSTEM gets its parent type this way.
					if (ret.getType() != ObjectType.GROUPED_SYSTEM) {
						ret.getType().setParent(parentObj.getType());
					}
				}
			}
		}
		return ret;
	}
}
