/*
 * Computes cache weights from deep object size for a concurrentlinkedhashmap cache. The static
 * block builds, once at class load, the filter of classes whose instances are left out of the
 * measurement. weightOf passes that filter and the cacheable-class list to
 * MemoryCounterAgent.deepSizeOf, then turns the byte count into 16-byte chunks.
 */
package com.sl.surveyor.data;

import com.googlecode.concurrentlinkedhashmap.Weigher;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.group.AnDynamicGroupImpl;
import com.sl.surveyor.group.AnDynamicGroupProxy;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.AnGroupProxy;

import eu.javaspecialists.tjsn.memory.ClassArrayFilter;
import eu.javaspecialists.tjsn.memory.Filter;
import eu.javaspecialists.tjsn.memory.MemoryCounterAgent;

import org.jfree.data.xy.XYDataItem;

/**
 * Weighs cached values by their deep memory size in 16-byte chunks,
 * excluding shared model classes from the measurement.
 * 
 */
public class MemoryWeigher<V> implements Weigher<V> {

    private static Filter EXCLUDED_CLASSES;
    /**
     * Passed as the third argument to deepSizeOf, alongside the exclusion filter.
     */
    private static final Class<?>[] CACHEABLE_CLASSES =
        new Class<?>[] {XYDataItem.class};
    
    /**
     * 65536 chunks of 16 bytes make 1,048,576 bytes, so this turns a megabyte figure into the
     * units weightOf returns.
     */
    public static final int CHUNKS_PER_MB = 65536;
    
    
    static {
        Class<?> zoneInfoClass = null;
        try {
            // Loaded by name because it is an internal JDK class. If the lookup fails, the
            // exception is swallowed and the filter without it is built instead.
            zoneInfoClass = Class.forName("sun.util.calendar.ZoneInfo");
        } catch (Exception e) {
            zoneInfoClass = null;
        }
        if (zoneInfoClass != null) {
            EXCLUDED_CLASSES =
                    new ClassArrayFilter(new Class<?>[] { AnObject.class,
                            AnGroupImpl.class, AnGroupProxy.class,
                            AnDynamicGroupImpl.class,
                            AnDynamicGroupProxy.class,
                            SurveyorDataLayer.class,
                            SqlDatasource.class, Module.class,
                            Metric.class, Platform.class,
                            ObjectType.class, zoneInfoClass });
        } else {
            EXCLUDED_CLASSES =
                    new ClassArrayFilter(new Class<?>[] { AnObject.class,
                            AnGroupImpl.class, AnGroupProxy.class,
                            AnDynamicGroupImpl.class,
                            AnDynamicGroupProxy.class,
                            SurveyorDataLayer.class,
                            SqlDatasource.class, Module.class,
                            Metric.class, Platform.class,
                            ObjectType.class });
        }
        
    }
    /* (non-Javadoc)
     * @see com.googlecode.concurrentlinkedhashmap.Weigher#weightOf(java.lang.Object)
     */
    public int weightOf(V object) {
        // Rounds up, so any non-zero size weighs at least one chunk; for example, 100 bytes gives
        // 100 / 16.0 = 6.25, which becomes 7.
        return (int) Math.ceil(MemoryCounterAgent.deepSizeOf(object,
                MemoryWeigher.EXCLUDED_CLASSES, MemoryWeigher.CACHEABLE_CLASSES) / 16.0);
    }

}
