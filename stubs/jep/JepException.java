/*
 * Stand-in for jep.JepException of the jep library (black.ninia:jep). The served jep jar needs
 * its native library (libjep, built with the Python it embeds), which no package registry reachable
 * here provides; the jar fails with UnsatisfiedLinkError (an Error the callers do not catch).
 * This plain stand-in keeps the Python-backed functions (variable, prophet, arima) joined and makes
 * them report that Python is not available.
 */
package jep;

public class JepException extends Exception {
    private static final long serialVersionUID = 1L;

    public JepException(String message) {
        super(message);
    }
}
