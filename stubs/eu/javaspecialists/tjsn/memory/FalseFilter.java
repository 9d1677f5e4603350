// Stand-in for eu.javaspecialists.tjsn.memory.FalseFilter (a memory counter served by no registry).
package eu.javaspecialists.tjsn.memory;

/** Leaves nothing out. */
public class FalseFilter implements Filter {

    @Override
    public boolean filter(Object obj) {
        return false;
    }
}
