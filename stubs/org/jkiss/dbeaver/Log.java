// Stand-in for the host platform (not part of this plug-in): its log, written to standard error.
package org.jkiss.dbeaver;

public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }
}
