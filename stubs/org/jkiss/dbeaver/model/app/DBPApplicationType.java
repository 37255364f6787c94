// Stand-in for the host platform (not part of this plug-in): the kind of application running,
// set by whoever starts it.
package org.jkiss.dbeaver.model.app;

public enum DBPApplicationType {
    DESKTOP,
    DISTRIBUTED_DESKTOP,
    CLI;

    private static DBPApplicationType currentApplicationType = DESKTOP;

    public static DBPApplicationType getCurrentApplicationType() {
        return currentApplicationType;
    }

    public static void setCurrentApplicationType(DBPApplicationType applicationType) {
        currentApplicationType = applicationType;
    }
}
