// Stand-in for the host platform (not part of this plug-in): a container that may take its
// connection parameters from an external provider.
package com.renritor.model;

import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBPDataSourceContainerPro extends DBPDataSourceContainer {

    private final DBPDatasourceExternalParameters externalParametersConfig;

    public DBPDataSourceContainerPro(DBPDatasourceExternalParameters externalParametersConfig) {
        this.externalParametersConfig = externalParametersConfig;
    }

    public DBPDatasourceExternalParameters getExternalParametersConfig() {
        return externalParametersConfig;
    }
}
