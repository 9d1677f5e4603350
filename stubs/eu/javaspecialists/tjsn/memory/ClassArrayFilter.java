// Stand-in for eu.javaspecialists.tjsn.memory.ClassArrayFilter (a memory counter served by no registry).
package eu.javaspecialists.tjsn.memory;

/** Leaves out instances of the given classes. */
public class ClassArrayFilter implements Filter {
    private final Class<?>[] classes;

    public ClassArrayFilter(Class<?>[] classes) {
        this.classes = classes;
    }

    @Override
    public boolean filter(Object obj) {
        for (Class<?> c : classes) {
            if (c.isInstance(obj))
                return true;
        }
        return false;
    }
}
