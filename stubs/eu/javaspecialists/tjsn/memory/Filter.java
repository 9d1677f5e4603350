// Stand-in for eu.javaspecialists.tjsn.memory.Filter (a memory counter served by no registry).
package eu.javaspecialists.tjsn.memory;

/** Decides which objects a deep size measurement leaves out. */
public interface Filter {

    /** True if obj (and whatever only it reaches) is not counted. */
    boolean filter(Object obj);
}
