// Stand-in for the host platform (not part of this plug-in): the native user/password auth model
// that the Azure models extend.
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * This stub is an abstract class that implements no interface, unlike the host's native model,
 * which implements DBAAuthModel.
 */
public abstract class AuthModelDatabaseNative<CREDENTIALS extends AuthModelDatabaseNativeCredentials> {

    public abstract CREDENTIALS createCredentials();

    public CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        CREDENTIALS credentials = createCredentials();
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
        return credentials;
    }

    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
    }

    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, CREDENTIALS credentials, DBPConnectionConfiguration configuration, Properties connectProps) throws DBException {
        if (!CommonUtils.isEmpty(credentials.getUserName())) {
            connectProps.put("user", credentials.getUserName());
        }
        if (!CommonUtils.isEmpty(credentials.getUserPassword())) {
            connectProps.put("password", credentials.getUserPassword());
        }
        return credentials;
    }
}
