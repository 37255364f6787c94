/*
 * Reads connection parameters from Key Vault secrets on the AzureStandIn server and checks the
 * provider configuration's rules. A secret holding JSON becomes a parameter map. Missing
 * configuration, credentials or secret content gives null or a DBException. Validity and supported
 * application types follow the auth type. The current application type is global, so it is reset
 * to DESKTOP after each test.
 */
package com.renritor.net.auth.azure.parameters;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.azure.AuthModelAzureCredentials;
import com.renritor.net.auth.azure.AzureAuthType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPApplicationType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AzureStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connection parameters from the Key Vault stand-in, and the provider's settings.
 */
class AzureKeyVaultParametersProviderTest {

    private static AzureStandIn server;
    private final DBRProgressMonitor monitor = new DBRProgressMonitor();
    private final AzureKeyVaultParametersProvider provider = new AzureKeyVaultParametersProvider();
    /**
     * Starts from the provider's default configuration, new for each test, so credentials attached
     * in one test do not carry over.
     */
    private final AzureKeyVaultParametersProviderConfiguration configuration = provider.createDefaultConfiguration();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = new AzureStandIn(Path.of("stubs/azure-standin.properties")).start(Path.of("target/standin/server.p12"));
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    @AfterEach
    void resetApplicationType() {
        DBPApplicationType.setCurrentApplicationType(DBPApplicationType.DESKTOP);
    }

    private Map<String, ?> read(String secretName) throws DBException {
        // Wraps the configuration and secret name as the container's external parameters, the same
        // way the host passes them to readParameters.
        return provider.readParameters(monitor, new DBPDataSourceContainerPro(new DBPDatasourceExternalParameters(configuration, secretName)));
    }

    /**
     * Attaches credentials and sets client-secret auth for the vault, matching the IDs and secret
     * the server expects.
     */
    private void useClientSecret() {
        configuration.setCredentials(new AuthModelAzureCredentials());
        configuration.setVaultName("demo-vault");
        configuration.setAuthType(AzureAuthType.CLIENT_SECRET_TITLE);
        configuration.setClientId("11111111-1111-4111-8111-111111111111");
        configuration.setTenantId("7f3c0d1e-5a5a-4b4b-8c8c-0000000000a1");
        configuration.setClientSecret("stand-in-secret");
    }

    @Test
    void secretJsonBecomesParameters() throws Exception {
        useClientSecret();
        // JSON numbers come back as Double, so the port compares as 5432.0, not 5432.
        assertEquals(Map.of("host", "pg.example.internal", "port", 5432.0, "database", "sales"), read("postgres-params"));
    }

    @Test
    void missingConfigurationCredentialsOrSecret() throws Exception {
        // No external parameters gives null. The default configuration without credentials throws.
        // With credentials, an empty secret gives null, and an unknown secret throws with a
        // message prefix.
        assertNull(provider.readParameters(monitor, new DBPDataSourceContainerPro(null)));
        assertEquals("Azure credentials missing", assertThrows(DBException.class, () -> read("postgres-params")).getMessage());

        useClientSecret();
        assertNull(read("empty-secret"));
        assertTrue(assertThrows(DBException.class, () -> read("no-such-secret")).getMessage().startsWith("Cannot obtain key vault secret"));
    }

    @Test
    void settingsFollowAuthTypeAndApplication() {
        // The default configuration is valid and supports CLI. Client certificate auth becomes
        // valid only once a certificate path is set.
        assertTrue(configuration.valid());
        assertTrue(configuration.supportsApplicationType(DBPApplicationType.CLI));

        configuration.setCredentials(new AuthModelAzureCredentials());
        configuration.setAuthType(AzureAuthType.CLIENT_CERTIFICATE_TITLE);
        assertFalse(configuration.valid());
        configuration.setClientCertificatePath("client.pfx");
        assertEquals("client.pfx", configuration.getClientCertificatePath());
        assertTrue(configuration.valid());

        configuration.setAuthType(AzureAuthType.SESSION_CREDENTIALS_TITLE);
        // Session credentials exclude CLI but allow a distributed desktop.
        assertFalse(configuration.supportsApplicationType(DBPApplicationType.CLI));
        assertTrue(configuration.supportsApplicationType(DBPApplicationType.DISTRIBUTED_DESKTOP));

        DBPApplicationType.setCurrentApplicationType(DBPApplicationType.CLI);
        // Under CLI, exactly these four types are offered, in this order, without session
        // credentials.
        assertEquals(List.of(AzureAuthType.DEFAULT_TITLE, AzureAuthType.WEB_APPLICATION_TITLE, AzureAuthType.CLIENT_SECRET_TITLE,
            AzureAuthType.CLIENT_CERTIFICATE_TITLE), List.of(new AzureKeyVaultParametersProviderConfiguration.AuthTypeListProvider().getPossibleValues(configuration)));
    }
}
