/*
 * Lets XStream write and read CopyOnWriteArrayList values as an ordinary collection, one item
 * after another, by giving the inherited collection converter that concrete class.
 */
package com.sl.surveyor.utils;

import java.util.concurrent.CopyOnWriteArrayList;

import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * XStream converter for CopyOnWriteArrayList: written and read like any list, the items one after
 * the other.
 */
public class COWArrayListConverter extends CollectionConverter {

	public COWArrayListConverter(Mapper mapper) {
		super(mapper, CopyOnWriteArrayList.class);
	}
}
