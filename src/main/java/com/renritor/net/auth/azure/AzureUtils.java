/*
 * Reads connection parameters stored as a JSON secret in Azure Key Vault. It obtains a
 * vault-scoped token from the credentials and builds a SecretClient for the named vault with that
 * fixed token. It then fetches the secret named in the external parameters and parses its value
 * into a map.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;

import java.io.StringReader;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class AzureUtils {

    private static final Log log = Log.getLog(AzureUtils.class);

    public static Map<String, Object> readSecretFromKeyVault(DBRProgressMonitor monitor, AuthModelAzureCredentials azureCredentials, String vaultName, DBPDatasourceExternalParameters datasourceParametersConfig) throws DBException {
        // The token is fetched outside the try block, so a DBException from it propagates as is,
        // without the wrapping below.
        AccessToken vaultToken = azureCredentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.VAULT);
        final String keyVaultUri = "https://" + vaultName + ".vault.azure.net";
        final SecretClient secretClient = new SecretClientBuilder()
            .vaultUrl(keyVaultUri)
            .credential(new AzureFederatedTokenCredential(vaultToken))
            .buildClient();

        try {
            final KeyVaultSecret secret = secretClient.getSecret(datasourceParametersConfig.getSecretName());
            final String secretValue = secret.getValue();
            // A null or empty secret value is logged and returns null rather than throwing.
            if (CommonUtils.isEmpty(secretValue)) {
                log.error("Azure Key Vault secret value is empty");
                return null;
            } else {
                return JSONUtils.parseMap(JSONUtils.GSON, new StringReader(secretValue));
            }
        } catch (Exception e) {
            // Any failure from the fetch or the JSON parse becomes a DBException that carries the
            // cause's message.
            throw new DBException("Cannot obtain key vault secret: " + e.getMessage(), e);
        }
    }

}
