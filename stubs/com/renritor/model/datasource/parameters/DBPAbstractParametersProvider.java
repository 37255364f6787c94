// Stand-in for the host platform (not part of this plug-in): the base of external parameters
// providers.
package com.renritor.model.datasource.parameters;

import org.jkiss.dbeaver.DBException;

public abstract class DBPAbstractParametersProvider<CONFIGURATION extends DBPParametersConfiguration> {

    public abstract CONFIGURATION createDefaultConfiguration();

    protected CONFIGURATION getConfiguration(DBPDatasourceExternalParameters parameters, Class<CONFIGURATION> type) throws DBException {
        DBPParametersConfiguration configuration = parameters.getConfiguration();
        if (!type.isInstance(configuration)) {
            throw new DBException("No " + type.getSimpleName() + " is set for the data source's external parameters");
        }
        return type.cast(configuration);
    }
}
