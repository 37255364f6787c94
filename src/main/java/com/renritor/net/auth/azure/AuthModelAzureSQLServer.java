/*
 * Connects to SQL Server with an Azure access token instead of a password. It initializes the
 * token cache, fetches a database-scoped token and puts its string into the connection properties.
 * It then makes the data source container use a single connection.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Azure auth model for SQL Server
 */
public class AuthModelAzureSQLServer extends AuthModelAzureSimple {

    public static final String ID = "azure_ad_sqlserver";

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelAzureCredentials credentials, DBPConnectionConfiguration configuration, Properties properties) throws DBException {
        credentials.initTokenCache(dataSource.getContainer(), configuration);

        // Get database access token
        AccessToken accessToken = credentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.DATABASE);
        // The property key comes from PROP_CONNECTION_ACCESS_TOKEN, and the token is fetched for
        // the DATABASE resource rather than the vault.
        properties.put(AuthModelAzureConstants.PROP_CONNECTION_ACCESS_TOKEN, accessToken.getToken());

        // Single connection only
        dataSource.getContainer().setForceUseSingleConnection(true);
        return credentials;
    }

}
