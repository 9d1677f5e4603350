/*
 * Static helpers that apply one XStream setting to each name or class passed in: fields written as
 * attributes, camelCase field names aliased to hyphenated forms, and classes aliased by their
 * simple names.
 */
package com.sl.surveyor.utils;

import com.thoughtworks.xstream.XStream;

public class XStreamUtils {

  public static void useAttributesFor(XStream xstream, Class<?> clazz, String ... fieldNames) {
    for (String fieldName : fieldNames) {
      xstream.useAttributeFor(clazz, fieldName);
    }
  }

  public static void aliasFieldsCamelCaseToHyphenated(XStream xstream, Class<?> clazz, String ... fieldNames) {
    for (String fieldName : fieldNames) {
      // The hyphenated alias comes from StringUtils.camelCaseToHyphenated, applied to each field
      // name.
      xstream.aliasField(StringUtils.camelCaseToHyphenated(fieldName), clazz, fieldName);
    }
  }

  public static void aliasFullToSimple(XStream xstream, Class<?> ... classes) {
    for (Class<?> clazz : classes) {
      // Classes from different packages that share a simple name get the same alias.
      xstream.alias(clazz.getSimpleName(), clazz);
    }
  }

}
