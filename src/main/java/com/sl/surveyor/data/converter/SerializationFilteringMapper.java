package com.sl.surveyor.data.converter;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * Remove "serialization" system attribute from XML representation of SerializableConverter.
 */
public class SerializationFilteringMapper extends MapperWrapper {

	/**
	 * @param wrapped
	 */
	public SerializationFilteringMapper(Mapper wrapped) {
		super(wrapped);
	}

	/** Remove "serialization" system attribute from XML representation of SerializableConverter.
	 * (non-Javadoc)
	 * @see com.thoughtworks.xstream.mapper.MapperWrapper#aliasForSystemAttribute(java.lang.String)
	 */
	@Override
	public String aliasForSystemAttribute(String attribute) {
		// A null alias makes XStream omit the attribute. All other system attributes keep the
		// wrapped mapper's alias.
		return "serialization".equals(attribute)?null:super.aliasForSystemAttribute(attribute);
	}
}
