/*
 * Supplies a data source's external parameters from Azure Key Vault. readParameters takes the data
 * source's external parameters configuration and turns it into the Key Vault configuration. It
 * checks that Azure credentials are present, then delegates the secret read to AzureUtils with the
 * configured vault name.
 */
package com.renritor.net.auth.azure.parameters;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.azure.AuthModelAzureCredentials;
import com.renritor.net.auth.azure.AzureUtils;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AzureKeyVaultParametersProvider extends DBPAbstractParametersProvider<AzureKeyVaultParametersProviderConfiguration> {
    public static final String AZURE_KEY_VAULT_PARAMETERS_PROVIDER_ID = "azure-key-vault-parameters-provider";

    public Map<String, ?> readParameters(DBRProgressMonitor monitor, DBPDataSourceContainerPro dataSourceDescriptor) throws DBException {
        final DBPDatasourceExternalParameters datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        // A data source without an external parameters configuration yields null, not an error.
        if (datasourceParametersConfig == null) {
            return null;
        }
        final AzureKeyVaultParametersProviderConfiguration keyVaultConfig = getConfiguration(datasourceParametersConfig, AzureKeyVaultParametersProviderConfiguration.class);
        final AuthModelAzureCredentials azureCredentials = keyVaultConfig.getCredentials();

        // Absent credentials are treated as an error, unlike an absent configuration.
        if (azureCredentials == null) {
            throw new DBException("Azure credentials missing");
        }

        return AzureUtils.readSecretFromKeyVault(monitor, azureCredentials, keyVaultConfig.getVaultName(), datasourceParametersConfig);
    }

    @Override
    public AzureKeyVaultParametersProviderConfiguration createDefaultConfiguration() {
        // The default starts with an empty configuration id and no credentials, so its auth type
        // shows as an empty string.
        return new AzureKeyVaultParametersProviderConfiguration("");
    }
}
