// Stand-in for eu.javaspecialists.tjsn.memory.MemoryCounterAgent (a memory counter served by no registry).
// Object sizes and field reads are handed on to JOL (org.openjdk.jol:jol-core); this class walks the graph.
package eu.javaspecialists.tjsn.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.jol.vm.VM;
import org.openjdk.jol.vm.VirtualMachine;

public final class MemoryCounterAgent {

    private static final Map<Class<?>, List<Field>> refFields = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Long> cachedSizes = new ConcurrentHashMap<>();

    private MemoryCounterAgent() {
    }

    private static VirtualMachine vm() {
        return VM.current();
    }

    public static long deepSizeOf(Object obj, Filter filter) {
        return deepSizeOf(obj, filter, new Class<?>[0]);
    }

    /**
     * Bytes taken by obj and every object it reaches through instance fields and arrays, each counted once. Objects
     * the filter picks are left out with what only they reach. Instances of the cacheable classes are sized once per class and that size reused.
     */
    public static long deepSizeOf(Object obj, Filter filter, Class<?>[] cacheableClasses) {
        if (obj == null)
            return 0;
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Object> todo = new ArrayDeque<>();
        todo.push(obj);
        long total = 0;
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            // classes, class loaders and threads are shared by everything, not part of obj
            if (!seen.add(o) || o instanceof Class || o instanceof ClassLoader || o instanceof Thread || filter.filter(o))
                continue;
            Class<?> cacheable = cacheableClass(o, cacheableClasses);
            if (cacheable != null && o != obj) {
                Long size = cachedSizes.get(cacheable);
                if (size == null) {
                    size = deepSizeOf(o, filter, new Class<?>[0]);
                    cachedSizes.put(cacheable, size);
                }
                total += size;
                continue;
            }
            total += vm().sizeOf(o);
            Class<?> c = o.getClass();
            if (c.isArray()) {
                if (!c.getComponentType().isPrimitive()) {
                    for (int i = 0, n = Array.getLength(o); i < n; i++) {
                        Object e = Array.get(o, i);
                        if (e != null)
                            todo.push(e);
                    }
                }
                continue;
            }
            for (Field f : fieldsOf(c)) {
                Object e;
                try {
                    e = vm().getObject(o, vm().fieldOffset(f));
                } catch (RuntimeException ex) {
                    // hidden classes and records give no field offsets
                    continue;
                }
                if (e != null)
                    todo.push(e);
            }
        }
        return total;
    }

    private static Class<?> cacheableClass(Object o, Class<?>[] cacheableClasses) {
        for (Class<?> c : cacheableClasses) {
            if (c == o.getClass())
                return c;
        }
        return null;
    }

    private static List<Field> fieldsOf(Class<?> c) {
        List<Field> ret = refFields.get(c);
        if (ret == null) {
            ret = new ArrayList<>();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive())
                        ret.add(f);
                }
            }
            refFields.put(c, ret);
        }
        return ret;
    }
}
