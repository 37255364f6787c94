/*
 * Converts Azure credential fields to and from a connection's string auth properties, and keeps a
 * credentials object as a runtime attribute of a connection configuration. Loading takes the base
 * native credentials, overlays the Azure keys from the auth property map, then sets up the token
 * cache. Authentication also sets up the token cache before handing off to the base model. Saving
 * edits a copy of the stored auth properties, writing or removing each Azure key, and stores the
 * copy back.
 */
package com.renritor.net.auth.azure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Abstract Azure authentication model
 * 
 */
public abstract class AuthModelAzureAbstract<CREDENTIALS extends
        AuthModelAzureCredentials> extends AuthModelDatabaseNative<CREDENTIALS> {

    /**
     * Legacy keys are only read, as a fallback when the newer key is absent; saveCredentialsToMap
     * never writes them, and removes them with the newer key when the field is empty.
     */
    public static final String AZURE_CLIENT_ID_PROP_LEGACY = "azureClientID";
    public static final String AZURE_TENANT_ID_PROP_LEGACY = "azureTenantID";
    public static final String AZURE_CLIENT_ID_PROP = "azure.client-id";
    public static final String AZURE_CLIENT_SECRET_PROP = "azure.client-secret";
    public static final String AZURE_CLIENT_CERTIFICATE_PATH_PROP = "azure.client-certificate-path";
    public static final String AZURE_CLIENT_CERTIFICATE_VALUE_PROP = "azure.client-certificate-value";
    public static final String AZURE_CLIENT_CERTIFICATE_PASSWORD_PROP = "azure.client-certificate-password";
    public static final String AZURE_TENANT_ID_PROP = "azure.tenant-id";
    public static final String AZURE_AUTH_TYPE = "azure.auth-type";

    /**
     * The cast throws ClassCastException if an object of another type was stored under
     * AD_CREDENTIALS.
     */
    public static AuthModelAzureCredentials getAzureCredentialsFromContext(DBPConnectionConfiguration configuration) {
        return (AuthModelAzureCredentials) configuration.getRuntimeAttribute(AuthModelAzureConstants.AD_CREDENTIALS);
    }

    /**
     * Passing null clears the context instead of storing null, so any cached tokens are dropped
     * with it.
     */
    public static void setAzureCredentialsFromContext(DBPConnectionConfiguration configuration, AuthModelAzureCredentials credentials) {
        if (credentials != null) {
            configuration.setRuntimeAttribute(AuthModelAzureConstants.AD_CREDENTIALS, credentials);
        } else {
            clearAzureCredentialsFromContext(configuration);
        }
    }

    public static void clearAzureCredentialsFromContext(DBPConnectionConfiguration configuration) {
        // The token attribute is removed along with the credentials, so no tokens stay attached to
        // the configuration once the credentials are gone.
        configuration.removeRuntimeAttribute(AuthModelAzureCredentials.ATTR_AZURE_TOKENS);
        configuration.removeRuntimeAttribute(AuthModelAzureConstants.AD_CREDENTIALS);
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, CREDENTIALS credentials, DBPConnectionConfiguration configuration, Properties connectProps) throws DBException {
        // The token cache is bound to the data source container before the base model builds the
        // connection.
        credentials.initTokenCache(dataSource.getContainer(), configuration);
        return super.initAuthentication(monitor, dataSource, credentials, configuration, connectProps);
    }

    @Override
    public CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        // The base model's credentials are the starting point, and any Azure keys in the map
        // overwrite their fields.
        CREDENTIALS credentials = super.loadCredentials(dataSource, configuration);
        // A null auth property map leaves the credentials exactly as the base model loaded them.
        loadCredentialsFromMap(credentials, configuration.getAuthProperties());

        // This runs after the fields are filled, so the cache is set up for the loaded tenant and
        // client values.
        credentials.initTokenCache(dataSource, configuration);
        return credentials;
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        // The stored properties are reused, so fields cleared since the last save lose their keys.
        Map<String, String> authProperties = new LinkedHashMap<>(configuration.getAuthProperties());
        saveCredentialsToMap(credentials, authProperties);
        configuration.setAuthProperties(authProperties);
    }

    public static void loadCredentialsFromMap(AuthModelAzureCredentials credentials, Map<String, String> authProperties) {
        if (authProperties == null) {
            return;
        }
        // When the auth type key is absent, the credentials keep their current type.
        credentials.setAuthType(CommonUtils.valueOf(
                AzureAuthType.class,
                authProperties.get(AZURE_AUTH_TYPE),
                credentials.getAuthType()));
        // The newer key wins, and the legacy key is read only when the newer one is null; a map
        // holding only azureClientID=abc gives client ID abc.
        credentials.setClientId(CommonUtils.notNull(
                authProperties.get(AZURE_CLIENT_ID_PROP),
                authProperties.get(AZURE_CLIENT_ID_PROP_LEGACY)));
        // Secret and certificate fields have no legacy key, so a missing key sets them to null.
        credentials.setClientSecret(
                authProperties.get(AZURE_CLIENT_SECRET_PROP));
        credentials.setTenantId(CommonUtils.notNull(
                authProperties.get(AZURE_TENANT_ID_PROP),
                authProperties.get(AZURE_TENANT_ID_PROP_LEGACY)));
        credentials.setClientCertificateValue(authProperties
                .get(AZURE_CLIENT_CERTIFICATE_VALUE_PROP));
        credentials.setClientCertificatePath(authProperties.get(AZURE_CLIENT_CERTIFICATE_PATH_PROP));
        credentials.setClientCertificatePassword(authProperties.get(AZURE_CLIENT_CERTIFICATE_PASSWORD_PROP));
    }

    public static void saveCredentialsToMap(AuthModelAzureCredentials credentials, Map<String, String> authProperties) {
        // The auth type is always written, so credentials must hold a non-null auth type here.
        authProperties.put(AZURE_AUTH_TYPE, credentials.getAuthType().name());

        // Null or empty values remove their key instead of storing an empty string.
        if (!CommonUtils.isEmpty(credentials.getClientId())) {
            authProperties.put(AZURE_CLIENT_ID_PROP, credentials.getClientId());
        } else {
            authProperties.remove(AZURE_CLIENT_ID_PROP);
            // The legacy key goes too; if clientId is empty and the map still holds
            // azureClientID=old, leaving it would bring back "old" on the next load through the
            // fallback.
            authProperties.remove(AZURE_CLIENT_ID_PROP_LEGACY);
        }
        if (!CommonUtils.isEmpty(credentials.getClientSecret())) {
            authProperties.put(AZURE_CLIENT_SECRET_PROP, credentials.getClientSecret());
        } else {
            authProperties.remove(AZURE_CLIENT_SECRET_PROP);
        }
        if (!CommonUtils.isEmpty(credentials.getTenantId())) {
            authProperties.put(AZURE_TENANT_ID_PROP, credentials.getTenantId());
        } else {
            authProperties.remove(AZURE_TENANT_ID_PROP);
            authProperties.remove(AZURE_TENANT_ID_PROP_LEGACY);
        }
        if (!CommonUtils.isEmpty(credentials.getClientCertificateValue())) {
            authProperties.put(AZURE_CLIENT_CERTIFICATE_VALUE_PROP, credentials.getClientCertificateValue());
        } else {
            authProperties.remove(AZURE_CLIENT_CERTIFICATE_VALUE_PROP);
        }
        if (!CommonUtils.isEmpty(credentials.getClientCertificatePath())) {
            authProperties.put(AZURE_CLIENT_CERTIFICATE_PATH_PROP, credentials.getClientCertificatePath());
        } else {
            authProperties.remove(AZURE_CLIENT_CERTIFICATE_PATH_PROP);
        }
        if (!CommonUtils.isEmpty(credentials.getClientCertificatePassword())) {
            authProperties.put(AZURE_CLIENT_CERTIFICATE_PASSWORD_PROP, credentials.getClientCertificatePassword());
        } else {
            authProperties.remove(AZURE_CLIENT_CERTIFICATE_PASSWORD_PROP);
        }

    }
}
