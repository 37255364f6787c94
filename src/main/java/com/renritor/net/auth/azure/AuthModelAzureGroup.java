/*
 * Turns group-based Azure credentials into a database password and persists the group settings in
 * the connection's auth properties. loadCredentials starts from credentials found in the context
 * or loaded by the parent, copies them into AuthModelAzureGroupCredentials and applies the stored
 * group name and legacy flag; saveCredentials writes both back. setUserOrGroupPassword fetches a
 * token for the scope chosen by the legacy flag and passes it as the "password" property.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AuthModelAzureGroup extends AuthModelAzureAbstract<AuthModelAzureGroupCredentials> {

    public static final String AZURE_GROUP_PROP = "azureGroup";
    public static final String AZURE_LEGACY_TOKEN = "legacyToken";

    /**
     * The legacy flag selects the DATABASE scope, otherwise AAD_DATABASE; getAccessToken throws
     * instead of returning null, so the token can be used directly.
     */
    protected void setUserOrGroupPassword(DBRProgressMonitor monitor, AuthModelAzureGroupCredentials credentials,
        Properties properties) throws DBException {
        AccessToken accessToken;
        if (credentials.isUseLegacyToken()) {
            accessToken = credentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.DATABASE);
        } else {
            accessToken = credentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.AAD_DATABASE);
        }
        properties.put("password", accessToken.getToken());
    }

    @Override
    public AuthModelAzureGroupCredentials loadCredentials(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration
    ) {
        AuthModelAzureCredentials credentials = getAzureCredentialsFromContext(configuration);

        if (credentials == null) {
            credentials = super.loadCredentials(dataSource, configuration);
        }
        // The copy constructor carries base settings and runtime tokens but not the group fields,
        // which are applied next.
        var groupCredentials = new AuthModelAzureGroupCredentials(credentials);

        String groupName = configuration.getAuthProperty(AZURE_GROUP_PROP);
        if (CommonUtils.isNotEmpty(groupName)) {
            groupCredentials.setAzureGroupName(groupName);
        }

        var legacyToken = configuration.getAuthProperty(AZURE_LEGACY_TOKEN);
        if (CommonUtils.isNotEmpty(legacyToken)) {
            // parseBoolean accepts only "true" in any case, so any other stored text turns the
            // flag off.
            groupCredentials.setUseLegacyToken(Boolean.parseBoolean(legacyToken));
        }

        return groupCredentials;
    }

    @Override
    public void saveCredentials(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        AuthModelAzureGroupCredentials credentials
    ) {
        super.saveCredentials(dataSource, configuration, credentials);

        // A null group name leaves any stored property untouched, while the legacy flag is always
        // written as "true" or "false".
        if (credentials.getAzureGroupName() != null) {
            configuration.setAuthProperty(AZURE_GROUP_PROP, credentials.getAzureGroupName());
        }
        configuration.setAuthProperty(AZURE_LEGACY_TOKEN, String.valueOf(credentials.isUseLegacyToken()));
    }

    @Override
    public AuthModelAzureGroupCredentials createCredentials() {
        return new AuthModelAzureGroupCredentials();
    }

}
