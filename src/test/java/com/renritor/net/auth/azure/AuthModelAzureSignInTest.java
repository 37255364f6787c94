/*
 * Runs each auth model's connect sequence against the AzureStandIn server, which is started once
 * for the class from stubs/azure-standin.properties with a key store under target/standin. Each
 * check decodes the payload of an issued token with claims and looks for the expected subject and
 * scope. The sign-ins covered are client secret, client certificate, interactive web sign-in and
 * default credentials, along with the management profile lookup, the refetch of an expired token
 * and monitor cancellation.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.management.profile.AzureProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AzureStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in jobs, run as the host runs them, against the Azure stand-in server.
 */
class AuthModelAzureSignInTest {

    /**
     * Tenant and client IDs the server configuration must recognise. The MySQL test shows that
     * DEFAULT credentials also resolve to SECRET_CLIENT.
     */
    static final String TENANT = "7f3c0d1e-5a5a-4b4b-8c8c-0000000000a1";
    static final String SECRET_CLIENT = "11111111-1111-4111-8111-111111111111";
    static final String CERTIFICATE_CLIENT = "22222222-2222-4222-8222-222222222222";
    static final String PUBLIC_CLIENT = "33333333-3333-4333-8333-333333333333";
    /**
     * Holds the server key store and the client PEM and PFX files the certificate test reads.
     */
    static final Path STANDIN = Path.of("target/standin");

    /**
     * Shared by every test and started before any of them run, so the tests depend on the server's
     * state only through the tokens it issues.
     */
    private static AzureStandIn server;
    private final DBRProgressMonitor monitor = new DBRProgressMonitor();
    private final DBPDataSourceContainer container = new DBPDataSourceContainer();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = new AzureStandIn(Path.of("stubs/azure-standin.properties")).start(STANDIN.resolve("server.p12"));
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    /** loadCredentials then initAuthentication, as the host connects; returns the driver properties. */
    private <C extends AuthModelAzureCredentials> Properties connect(AuthModelAzureAbstract<C> model, Map<String, String> authProperties) throws DBException {
        // A new configuration per call, so one test's auth properties never reach another test.
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        authProperties.forEach(configuration::setAuthProperty);
        Properties properties = new Properties();
        model.initAuthentication(monitor, new DBPDataSource(container), model.loadCredentials(container, configuration), configuration, properties);
        return properties;
    }

    /** The stand-in's tokens say to whom and for which scope they were issued. */
    static String claims(Object token) {
        // Takes the second dot-separated segment of the token, its payload, and base64url-decodes
        // it to JSON text. String.valueOf lets it accept the Object values held in Properties. A
        // value with no dot throws ArrayIndexOutOfBoundsException.
        return new String(Base64.getUrlDecoder().decode(String.valueOf(token).split("\\.")[1]), StandardCharsets.UTF_8);
    }

    /**
     * Map.of rejects null, so the secret must be non-null.
     */
    static Map<String, String> clientSecret(String secret) {
        return Map.of("azure.auth-type", "CLIENT_SECRET", "azure.client-id", SECRET_CLIENT,
            "azure.client-secret", secret, "azure.tenant-id", TENANT);
    }

    @Test
    void sqlServerGetsDatabaseTokenForClientSecret() throws Exception {
        Properties properties = connect(new AuthModelAzureSQLServer(), clientSecret("stand-in-secret"));

        // SQL Server stores the token under accessToken. The test expects it to carry the client
        // as subject and the database scope with its doubled slash, and expects the model to force
        // a single connection.
        String claims = claims(properties.get("accessToken"));
        assertTrue(claims.contains("\"sub\":\"" + SECRET_CLIENT + "\""), claims);
        assertTrue(claims.contains("https://database.windows.net//.default"), claims);
        assertTrue(container.isForceUseSingleConnection());
    }

    @Test
    void wrongClientSecretIsRefused() {
        DBException e = assertThrows(DBException.class, () -> connect(new AuthModelAzureSQLServer(), clientSecret("not-the-secret")));
        // A secret the server rejects surfaces as a DBException with this message.
        assertEquals("Error from OAuth service", e.getMessage());
    }

    @Test
    void postgresSignsInInteractivelyThenRefreshesSilently() throws Exception {
        AuthModelAzurePostgres model = new AuthModelAzurePostgres();
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setAuthProperty("azure.auth-type", "WEB_APPLICATION");
        configuration.setAuthProperty("azure.client-id", PUBLIC_CLIENT);
        configuration.setAuthProperty("azure.tenant-id", TENANT);
        AuthModelAzureGroupCredentials credentials = model.loadCredentials(container, configuration);
        Properties properties = new Properties();
        model.initAuthentication(monitor, new DBPDataSource(container), credentials, configuration, properties);

        // The interactive sign-in yields the account name as user and a token with the asserted
        // scope as password.
        assertEquals("alice@contoso.example", properties.get("user"));
        assertTrue(claims(properties.get("password")).contains("https://ossrdbms-aad.database.windows.net/.default"));
        // The cached MSAL account is refreshed for another scope without the browser
        String management = credentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.MANAGEMENT).getToken();
        assertTrue(claims(management).contains("\"sub\":\"alice@contoso.example\""));
        assertTrue(claims(management).contains("https://management.azure.com//.default"));
    }

    @Test
    void mySqlGetsTokenFromDefaultCredentials() throws Exception {
        Properties properties = connect(new AuthModelAzureMySQL(), Map.of("azure.auth-type", "DEFAULT"));

        // DEFAULT resolves here to the client-secret identity. The MySQL model also adds sslMode
        // REQUIRED and the clear-text password plugin.
        assertTrue(claims(properties.get("password")).contains("\"sub\":\"" + SECRET_CLIENT + "\""));
        assertEquals("REQUIRED", properties.get("sslMode"));
        assertEquals("com.mysql.cj.protocol.a.authentication.MysqlClearPasswordPlugin", properties.get("defaultAuthenticationPlugin"));
    }

    @Test
    void cosmosGetsCredentialForCosmosScope() throws Exception {
        Properties properties = connect(new AuthModelAzureCosmosNoSQL(), clientSecret("stand-in-secret"));

        // Cosmos stores a TokenCredential object, not a string, so the test asks it for a
        // Cosmos-scope token itself.
        TokenCredential credential = (TokenCredential) properties.get("accessToken");
        String token = credential.getTokenSync(new TokenRequestContext().addScopes("https://cosmos.azure.com/.default")).getToken();
        assertTrue(claims(token).contains("https://cosmos.azure.com/.default"));
        assertTrue(container.isForceUseSingleConnection());
    }

    @Test
    void clientCertificateFromPemOrPfxFileOrValue() throws Exception {
        String pem = Files.readString(STANDIN.resolve("client.pem"));
        String pfx = Base64.getEncoder().encodeToString(Files.readAllBytes(STANDIN.resolve("client.pfx")));
        // Tries four certificate forms: a PEM file, a PFX file with password, PEM text, and PFX
        // bytes as base64 text with password. A failure message names the keys of the form that
        // failed.
        for (Map<String, String> certificate : List.of(
            Map.of("azure.client-certificate-path", STANDIN.resolve("client.pem").toString()),
            Map.of("azure.client-certificate-path", STANDIN.resolve("client.pfx").toString(), "azure.client-certificate-password", "client-pfx"),
            Map.of("azure.client-certificate-value", pem),
            Map.of("azure.client-certificate-value", pfx, "azure.client-certificate-password", "client-pfx"))) {
            Map<String, String> authProperties = new HashMap<>(certificate);
            authProperties.putAll(Map.of("azure.auth-type", "CLIENT_CERTIFICATE", "azure.client-id", CERTIFICATE_CLIENT, "azure.tenant-id", TENANT));

            Properties properties = connect(new AuthModelAzureSQLServer(), authProperties);
            assertTrue(claims(properties.get("accessToken")).contains("\"sub\":\"" + CERTIFICATE_CLIENT + "\""), certificate.keySet().toString());
        }
    }

    @Test
    void profileIsLookedUpWithManagementToken() throws Exception {
        AuthModelAzureCredentials credentials = new AuthModelAzureCredentials();
        AuthModelAzureAbstract.loadCredentialsFromMap(credentials, clientSecret("stand-in-secret"));

        // The callback returns the profile, so the tenant and subscription checked are the ones
        // looked up with the management token.
        AzureProfile profile = credentials.authenticateWithToken(monitor, AuthModelAzureCredentials.Resource.MANAGEMENT, (credential, p) -> p);
        assertEquals(TENANT, profile.getTenantId());
        assertEquals("5b8e2c44-6d6d-4e4e-9f9f-0000000000b2", profile.getSubscriptionId());
    }

    @Test
    void expiredTokenIsFetchedAgain() throws Exception {
        AuthModelAzureCredentials credentials = new AuthModelAzureCredentials();
        AuthModelAzureAbstract.loadCredentialsFromMap(credentials, clientSecret("stand-in-secret"));
        // Puts a token that expired a minute ago into the credentials under DATABASE.
        credentials.addToken(AuthModelAzureCredentials.Resource.DATABASE, new AccessToken("expired", OffsetDateTime.now().minusMinutes(1)));

        String token = credentials.getAccessToken(monitor, AuthModelAzureCredentials.Resource.DATABASE).getToken();
        // The result cannot be the stored one. "expired" has no dot, so claims would throw on it,
        // while a freshly fetched token decodes with the database scope.
        assertTrue(claims(token).contains("https://database.windows.net//.default"));
    }

    @Test
    void cancelledMonitorStopsTheRequest() {
        monitor.setCanceled(true);
        // A monitor cancelled before connecting makes connect fail with this message instead of
        // reaching the server.
        DBException e = assertThrows(DBException.class, () -> connect(new AuthModelAzureSQLServer(), clientSecret("stand-in-secret")));
        assertEquals("Request cancelled by user", e.getMessage());
    }
}
