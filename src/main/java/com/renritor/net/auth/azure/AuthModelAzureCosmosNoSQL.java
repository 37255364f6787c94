/*
 * Authenticates Cosmos NoSQL connections by getting a token credential for the Cosmos resource and
 * passing it to the driver as a connection property. It does not call the base initAuthentication.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.TokenCredential;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AuthModelAzureCosmosNoSQL extends AuthModelAzureGroup {

    public static final String ID = "azure_ad_cosmos_nosql";

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelAzureGroupCredentials credentials, DBPConnectionConfiguration configuration, Properties properties) throws DBException {
        // The token cache must be bound before tokens are requested below.
        credentials.initTokenCache(dataSource.getContainer(), configuration);

        TokenCredential accessCredentials = credentials.getAccessCredentials(
                monitor,
                AuthModelAzureCredentials.Resource.COSMOS);
        // Properties accepts any object, so the TokenCredential itself is stored rather than a
        // token string.
        properties.put(AuthModelAzureConstants.PROP_CONNECTION_ACCESS_TOKEN, accessCredentials);

        dataSource.getContainer().setForceUseSingleConnection(true);

        return credentials;
    }
}
