/*
 * Sets up PostgreSQL connection properties for Azure sign-in. It follows the same order as the
 * MySQL model: initialize the token cache, set the password through the inherited helper, then
 * pick the user. It adds no SSL or plugin settings.
 */
package com.renritor.net.auth.azure;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AuthModelAzurePostgres extends AuthModelAzureGroup {

    public static final String ID = "azure_ad_postgresql";

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelAzureGroupCredentials credentials, DBPConnectionConfiguration configuration, Properties properties) throws DBException {
        credentials.initTokenCache(dataSource.getContainer(), configuration);

        // Get and set database user
        setUserOrGroupPassword(monitor, credentials, properties);
        String dbUserName = credentials.getAzureGroupName();
        // An empty group name falls back to the user id. When both are empty, no "user" property
        // is written.
        if (CommonUtils.isEmpty(dbUserName)) {
            dbUserName = credentials.getAzureUserId();
        }
        if (!CommonUtils.isEmpty(dbUserName)) {
            properties.put("user", dbUserName);
        }

        return credentials;
    }
}
