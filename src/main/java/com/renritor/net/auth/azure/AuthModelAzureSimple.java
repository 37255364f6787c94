/*
 * Base for Azure auth models that use plain AuthModelAzureCredentials. It keeps loaded credentials
 * in the connection configuration's context, so later loads for that configuration reuse the same
 * object.
 */
package com.renritor.net.auth.azure;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

public abstract class AuthModelAzureSimple extends AuthModelAzureAbstract<AuthModelAzureCredentials>
{
    @Override
    public AuthModelAzureCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration)
    {
        AuthModelAzureCredentials credentials = getAzureCredentialsFromContext(configuration);
        // Only the first load for a configuration goes through the superclass. Its result is then
        // passed to setAzureCredentialsFromContext.
        if (credentials == null) {
            credentials = super.loadCredentials(dataSource, configuration);
            setAzureCredentialsFromContext(configuration, credentials);
        }
        return credentials;
    }

    @Override
    public AuthModelAzureCredentials createCredentials() {
        return new AuthModelAzureCredentials();
    }
}
