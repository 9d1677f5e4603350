/*
 * Stand-in for jep.Interpreter of the jep library (black.ninia:jep): the Python interpreter
 * interface with the members the project calls. See JepException for why jep is replaced.
 */
package jep;

public interface Interpreter extends AutoCloseable {

    void set(String name, Object value) throws JepException;

    void exec(String script) throws JepException;

    Object getValue(String name) throws JepException;

    @Override
    void close() throws JepException;
}
