/*
 * Stand-in for jep.SharedInterpreter of the jep library (black.ninia:jep). There is no embedded
 * Python here (see JepException), so creating an interpreter always fails with a JepException
 * saying so; the callers turn it into an evaluation error.
 */
package jep;

public class SharedInterpreter implements Interpreter {

    public SharedInterpreter() throws JepException {
        throw new JepException("Python is not available: the jep native library is not installed"
                + (MainInterpreter.getJepLibraryPath() != null ? " (JEP_PATH=" + MainInterpreter.getJepLibraryPath() + ")" : ""));
    }

    public void set(String name, Object value) throws JepException {
        throw new JepException("Python is not available");
    }

    public void exec(String script) throws JepException {
        throw new JepException("Python is not available");
    }

    public Object getValue(String name) throws JepException {
        throw new JepException("Python is not available");
    }

    /**
     * Does nothing, whereas jep's close ends the Python interpreter and must run on the thread
     * that created it.
     */
    public void close() {
    }
}
