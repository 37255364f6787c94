/*
 * Sets up MySQL JDBC properties for Azure sign-in. It first initializes the credential token cache
 * for this data source, then lets the inherited setUserOrGroupPassword fill the password. Next it
 * chooses the database user from the Azure group name or user id. Finally it forces SSL and
 * selects the clear password plugin, and returns the credentials object it was given.
 */
package com.renritor.net.auth.azure;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AuthModelAzureMySQL extends AuthModelAzureGroup {

    public static final String ID = "azure_ad_mysql";

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelAzureGroupCredentials credentials, DBPConnectionConfiguration configuration, Properties properties) throws DBException {
        credentials.initTokenCache(dataSource.getContainer(), configuration);

        // Get and set database user
        setUserOrGroupPassword(monitor, credentials, properties);
        // The group name wins over the user id. For example, an empty group name with user id "u1"
        // gives user "u1". If both are empty, any existing "user" property is left as it was.
        String dbUserName = credentials.getAzureGroupName();
        if (CommonUtils.isEmpty(dbUserName)) {
            dbUserName = credentials.getAzureUserId();
        }
        if (!CommonUtils.isEmpty(dbUserName)) {
            properties.put("user", dbUserName);
        }

        // Force SSL connection and clear password plugin
        properties.put("useSSL", "true");
        properties.put("requireSSL", "true");
        properties.put("sslMode", "REQUIRED");
        // The clear password plugin sends the password to the server as plain text, so the SSL
        // settings above must stay required alongside it.
        properties.put("authenticationPlugins", "com.mysql.cj.protocol.a.authentication.MysqlClearPasswordPlugin");
        properties.put("defaultAuthenticationPlugin", "com.mysql.cj.protocol.a.authentication.MysqlClearPasswordPlugin");

        return credentials;
    }
}
