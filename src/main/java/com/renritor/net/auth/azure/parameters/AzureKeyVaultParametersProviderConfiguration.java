/*
 * Holds the settings for reading parameters from Azure Key Vault: a vault name, a global flag and
 * attached Azure credentials. Its getters are annotated properties that drive an editing form, and
 * most of them forward to the credentials. When no credentials are attached, getters return null
 * (auth type returns "") and setters do nothing. The auth type is read and written by its display
 * title, and hide expressions compare against those titles to show only the fields each type
 * needs. Validation and application-type support both depend on the chosen auth type.
 */
package com.renritor.net.auth.azure.parameters;

import com.renritor.model.datasource.parameters.DBPParametersConfiguration;
import com.renritor.net.auth.azure.AuthModelAzureCredentials;
import com.renritor.net.auth.azure.AzureAuthType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jkiss.dbeaver.model.app.DBPApplicationType;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.utils.CommonUtils;

public class AzureKeyVaultParametersProviderConfiguration extends DBPParametersConfiguration {

    /**
     * Client id and tenant stay hidden unless the auth type title is the certificate or secret
     * one. For example, "Client secret" makes both inequalities false, so the fields show.
     */
    private static final String CLIENT_INFO_HIDE_EXPRESSION = "object.authType != '" + AzureAuthType.CLIENT_CERTIFICATE_TITLE + "' && object.authType != '" + AzureAuthType.CLIENT_SECRET_TITLE + "'";

    private String vaultName;
    /**
     * Boxed so that an unset value (null) differs from an explicit false. isGlobalConfiguration
     * reads null as false.
     */
    private Boolean globalConfiguration = null;
    private AuthModelAzureCredentials credentials;

    protected AzureKeyVaultParametersProviderConfiguration(String configurationId) {
        super(AzureKeyVaultParametersProvider.AZURE_KEY_VAULT_PARAMETERS_PROVIDER_ID, configurationId);
    }

    /**
     * Attaches credentials right after the base setup, which activates the forwarding accessors
     * below.
     */
    protected AzureKeyVaultParametersProviderConfiguration(String configId, AuthModelAzureCredentials credentials) {
        this(configId);
        setCredentials(credentials);
    }

    public void setCredentials(AuthModelAzureCredentials credentials) {
        this.credentials = credentials;
    }

    @Property(required = true, order = 1)
    public String getVaultName() {
        return vaultName;
    }

    public void setVaultName(String vaultName) {
        this.vaultName = vaultName;
    }

    public AuthModelAzureCredentials getCredentials() {
        return credentials;
    }

    @Property(order = 2, listProvider = AuthTypeListProvider.class, features = "large")
    public String getAuthType() {
        if (getCredentials() == null) {
            return "";
        }
        return getCredentials().getAuthType().getTitle();
    }

    public void setAuthType(String authTypeTitle) {
        if (getCredentials() == null) {
            return;
        }
        // Finds the constant by its title. An unknown title leaves the current auth type
        // unchanged.
        for (AzureAuthType value : AzureAuthType.values()) {
            if (value.getTitle().equals(authTypeTitle)) {
                getCredentials().setAuthType(value);
                break;
            }
        }
    }

    @Property(order = 3, hideExpr = CLIENT_INFO_HIDE_EXPRESSION)
    public String getClientId() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getClientId();
    }

    public void setClientId(String clientId) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setClientId(clientId);
    }

    /**
     * Shown only for client secret sign-in. It is marked as a password and as a secure property.
     */
    @Property(order = 4, password = true, hideExpr = "object.authType != '" + AzureAuthType.CLIENT_SECRET_TITLE + "'")
    @SecureProperty
    public String getClientSecret() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getClientSecret();
    }

    public void setClientSecret(String clientSecret) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setClientSecret(clientSecret);
    }

    @Property(order = 5, hideExpr = CLIENT_INFO_HIDE_EXPRESSION)
    public String getTenantId() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getTenantId();
    }

    public void setTenantId(String tenantId) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setTenantId(tenantId);
    }

    /**
     * Required and file-typed, and shown only for client certificate sign-in.
     */
    @Property(order = 6, required = true, features = "file", hideExpr = "object.authType != '" + AzureAuthType.CLIENT_CERTIFICATE_TITLE + "'")
    public String getClientCertificate() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getClientCertificateValue();
    }

    public void setClientCertificate(String certificate) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setClientCertificateValue(certificate);
    }

    @Property(order = 7, password = true, hideExpr = "object.authType != '" + AzureAuthType.CLIENT_CERTIFICATE_TITLE + "'")
    @SecureProperty
    public String getClientCertificatePassword() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getClientCertificatePassword();
    }

    public void setClientCertificatePassword(String certificatePassword) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setClientCertificatePassword(certificatePassword);
    }

    public String getClientCertificatePath() {
        if (getCredentials() == null) {
            return null;
        }
        return getCredentials().getClientCertificatePath();
    }

    public void setClientCertificatePath(String certificatePath) {
        if (getCredentials() == null) {
            return;
        }
        getCredentials().setClientCertificatePath(certificatePath);
    }

    /**
     * Offered only where the distributed feature is present.
     */
    @Property(order = 8, requiredFeatures = "distributed")
    public boolean isGlobalConfiguration() {
        return globalConfiguration != null && globalConfiguration;
    }

    public void setGlobalConfiguration(boolean globalConfiguration) {
        this.globalConfiguration = globalConfiguration;
    }

    @Override
    public boolean valid() {
        // Null credentials count as valid, leaving only the superclass check.
        return super.valid() && (getCredentials() == null || isValidCredentialsPresent(getCredentials()));
    }

    @Override
    public boolean supportsApplicationType(DBPApplicationType applicationType) {
        // With credentials attached, support follows the auth type. For example,
        // SESSION_CREDENTIALS accepts only DISTRIBUTED_DESKTOP.
        return getCredentials() == null ? super.supportsApplicationType(applicationType) : getCredentials().getAuthType().supportsApplicationType(applicationType);
    }

    /**
     * Only CLIENT_CERTIFICATE needs extra data, either a certificate value or a path. For example,
     * certificate type with both empty returns false, while any other type returns true.
     */
    private boolean isValidCredentialsPresent(AuthModelAzureCredentials credentials) {
        return credentials.getAuthType() != AzureAuthType.CLIENT_CERTIFICATE
            || CommonUtils.isNotEmpty(credentials.getClientCertificateValue())
            || CommonUtils.isNotEmpty(credentials.getClientCertificatePath());
    }

    /**
     * Supplies the auth type choices, as titles, for the authType property.
     */
    public static class AuthTypeListProvider implements IPropertyValueListProvider<AzureKeyVaultParametersProviderConfiguration> {

        /**
         * Only titles from the list can be selected.
         */
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AzureKeyVaultParametersProviderConfiguration object) {
            return getApplicableAuthTypes().toArray();
        }

        protected List<String> getApplicableAuthTypes() {
            // Keeps the types that support the running application type. For example, when it is
            // DESKTOP, SESSION_CREDENTIALS is dropped.
            var applicationType = DBPApplicationType.getCurrentApplicationType();
            return Stream.of(AzureAuthType.values())
                .filter(authType -> authType.supportsApplicationType(applicationType))
                .map(AzureAuthType::getTitle).collect(Collectors.toCollection(ArrayList::new));
        }
    }
}
