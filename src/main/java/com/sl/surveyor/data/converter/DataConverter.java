/*
 * Converts Data objects to XML for XStream. A custom Data element holds interval, metric, name and
 * properties nodes. The associated object's nodes are written straight into that element with no
 * wrapper. Fields of Data subclasses are then handled by the SerializableConverter superclass,
 * limited by hierarchyFor. doUnmarshal walks the same child order, so both methods must change
 * together.
 */
package com.sl.surveyor.data.converter;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data XML converter.
 * It calls super only for non-wrapable fields, another, wrapable fields should be marshaled/unmarshaled manually.
 */
public class DataConverter extends SerializableConverter {

	/**
	 * @param xstream
	 */
	public DataConverter(XStream xstream) {
		// The wrapping mapper turns the alias for the system attribute "serialization" into null.
		super(new SerializationFilteringMapper(xstream.getMapper()),
			xstream.getReflectionProvider());
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
		return Data.class.isAssignableFrom(type);
	}

	/** Marshal wrapable fields, call super to marshal others.
	 * (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.reflection.SerializableConverter#doMarshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
	public void doMarshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		Data data = (Data)source;
		
		writer.addAttribute("serialization", "custom");
	    writer.startNode("Data");

		writer.startNode("interval"); context.convertAnother(data.getInterval()); writer.endNode();
		writer.startNode("metric"); context.convertAnother(data.getMetric()); writer.endNode();
		writer.startNode("name"); context.convertAnother(data.getName()); writer.endNode();
		writer.startNode("properties"); context.convertAnother(data.getProperties()); writer.endNode();
		// With no startNode here, AnObjectConverter writes its ObjectType, objName and parent
		// nodes as further children of the Data element.
		if (data.getObject()!=null && data.getObject().getName()!=null)
			context.convertAnother(data.getObject());

		writer.endNode();
		
		// The superclass writes the fields declared below Data, after the Data element is closed.
		super.doMarshal(source, writer, context);
	}

	/** Unmarshal wrapable fields, call super to unmarshal others.
	 * (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.reflection.SerializableConverter#doUnmarshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	@Override
	public Object doUnmarshal(Object result, HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		Data data = (Data)result;

	    // The first moveDown enters the Data element and the second enters interval.
	    reader.moveDown();
		reader.moveDown();
		data.setInterval((Interval)context.convertAnother(null, Interval.class));
		reader.moveUp();
		reader.moveDown();
		data.setMetric((Metric)context.convertAnother(null, Metric.class));
		reader.moveUp();
		reader.moveDown();
		// The name is read as plain text and kept in a local until the end.
		String name = reader.getValue();
		reader.moveUp();
		reader.moveDown();
		data.setProperties((Map)context.convertAnother(null, Map.class));
		reader.moveUp();
		
		// Any children left after properties belong to the inlined object. AnObjectConverter reads
		// them from the current Data element.
		if (reader.hasMoreChildren()) {
			AnObject anObj = (AnObject)context.convertAnother(null, AnObjectInterface.class);
			data.setObject(anObj);
		}
		
		// Leave the Data element before the superclass reads the subclass fields.
		reader.moveUp();
		super.doUnmarshal(data, reader, context);

		// The name is applied only after the superclass pass, so it is the last value set.
		data.setName(name);
		return data;
	}

	/**
	 * The type must be Data or a subclass. For C extends B extends Data, the loop adds C then B,
	 * and the reverse gives [B, C]. Data itself gives an empty list.
	 */
	protected List hierarchyFor(Class type) {
		List result = new ArrayList();

        // Do not marshal Data itself or its superclasses
		while (type != Data.class) {
			result.add(type);
			type = type.getSuperclass();
		}

		Collections.reverse(result);
		return result;
	}
}
