/*
 * Builds a sorted, read-only map from page-size names to dimensions by reflecting over the public
 * Dimension-typed constants of PD4Constants, once, when the class loads. Lookups then go through
 * this map: by name, by listing all names, or in reverse from the application's default page
 * dimensions back to a name.
 */
package com.sl.surveyor.utils;

import com.sl.util.Utils;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4Constants;

/**
 * Static object containing information about various sizes of PDF
 * documents.
 * 
 */
public class PD4MLUtils {
	
	private static final Logger logger = Logger.getLogger(PD4MLUtils.class);
	private static final Map<String, Dimension> pageSizeMap = buildPageSizeMap();

	private static Map<String, Dimension> buildPageSizeMap() {
		// TreeMap keeps names in alphabetical order, which sets the iteration order for the
		// reverse lookup below.
		Map<String, Dimension> tempMap = new TreeMap<String, Dimension>();

		try {

			for (Field field : PD4Constants.class.getFields()) {

				if (field.getType() == Dimension.class) {
					// Static fields are read with a null target; only fields whose declared type
					// is exactly Dimension are included.
					tempMap.put(field.getName(), (Dimension) field.get(null));
				}
			}

		} catch (Exception e) {
			// On any failure the constants collected so far are kept, so the map may be partial or
			// empty instead of stopping class loading.
			logger.error("Exception thrown while building pageSizeMap from PD4Constants", e);
		}

		return Collections.unmodifiableMap(tempMap);
	}

	public static String getDefaultPageSizeName() {
		Dimension defaultDim = Utils.getDefaultPageDimensions();
		String pageSizeDefault = null;

		// When several names share the default dimensions, the alphabetically first name wins
		// because the loop breaks on the first match.
		for (Map.Entry<String, Dimension> entry : pageSizeMap.entrySet()) {

			if (defaultDim.equals(entry.getValue())) {
				pageSizeDefault = entry.getKey();
				break;
			}
		}

		// Falls back to "LETTER" when no constant equals the default dimensions, including when
		// the map is empty.
		return pageSizeDefault != null ? pageSizeDefault : "LETTER";
	}

	public static Set<String> getPageSizeNames() {
		// The key set comes from an unmodifiable map, so callers cannot add or remove names
		// through it.
		return pageSizeMap.keySet();
	}

	public static Dimension getPageSizeDimension(String pageSize) {
		Dimension pageSizeDim = pageSizeMap.get(pageSize);

		if (pageSizeDim == null) {
			logger.warn("Couldn't find page size PD4Constants." + pageSize);
			// Unknown names, including null, log a warning and return the LETTER dimensions
			// instead of null.
			pageSizeDim = PD4Constants.LETTER;
		}

		return pageSizeDim;
	}
}
