/*
 * Stand-in for jep.MainInterpreter of the jep library (black.ninia:jep): only records the library
 * path the application sets from JEP_PATH. See JepException for why jep is replaced.
 */
package jep;

public final class MainInterpreter {

    private static String jepLibraryPath;

    private MainInterpreter() {
    }

    /**
     * Only stores the path; jep loads its native library from it.
     */
    public static synchronized void setJepLibraryPath(String path) {
        jepLibraryPath = path;
    }

    static synchronized String getJepLibraryPath() {
        return jepLibraryPath;
    }
}
