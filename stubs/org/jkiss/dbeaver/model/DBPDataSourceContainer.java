// Stand-in for the host platform (not part of this plug-in): a connection's container.
package org.jkiss.dbeaver.model;

public class DBPDataSourceContainer {

    private boolean forceUseSingleConnection;

    public boolean isForceUseSingleConnection() {
        return forceUseSingleConnection;
    }

    public void setForceUseSingleConnection(boolean forceUseSingleConnection) {
        this.forceUseSingleConnection = forceUseSingleConnection;
    }
}
