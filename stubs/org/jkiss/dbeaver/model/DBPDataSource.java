// Stand-in for the host platform (not part of this plug-in): an open data source.
package org.jkiss.dbeaver.model;

public class DBPDataSource {

    private final DBPDataSourceContainer container;

    public DBPDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    public DBPDataSourceContainer getContainer() {
        return container;
    }
}
