/*
 * Checks how the Azure auth models load, save and combine settings without contacting any server.
 * Stored auth properties round-trip through loadCredentials and saveCredentials. Session tokens
 * and the session user become driver properties. A credentials object held in the connection
 * context takes precedence over stored keys. A token cache attached through a configuration
 * runtime attribute is shared until its entries age out. The session info and platform flags are
 * process-wide, so signOut resets them after every test.
 */
package com.renritor.net.auth.azure;

import com.renritor.model.auth.SMAuthUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the sign-ins rest on that need no Azure service: stored settings, the session's
 * tokens, credentials reuse and the per-connection token cache.
 */
class AuthModelAzureRulesTest {

    /**
     * JUnit's default per-method lifecycle gives each test new instances of these three fields.
     * Only the global session and platform state needs explicit resetting.
     */
    private final DBRProgressMonitor monitor = new DBRProgressMonitor();
    private final DBPDataSourceContainer container = new DBPDataSourceContainer();
    private final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();

    @AfterEach
    void signOut() {
        SMAuthUtils.setSessionAuthInfo(AuthModelAzureConstants.AUTH_CONTEXT_TYPE, null);
        DBWorkbench.setDistributed(false);
        DBWorkbench.getPlatform().getApplication().setHeadlessMode(false);
    }

    /**
     * Registers a session whose resources map holds the given tokens. It also selects
     * SESSION_CREDENTIALS so the connection draws its token from that map.
     */
    private void signInSession(Map<String, String> tokens) {
        SMAuthUtils.setSessionAuthInfo(AuthModelAzureConstants.AUTH_CONTEXT_TYPE, Map.of(
            AuthModelAzureConstants.PROP_RESOURCES, tokens,
            AuthModelAzureConstants.PROP_MICROSOFT_ENTRA_USER_ID, "bob@contoso.example"));
        configuration.setAuthProperty(AuthModelAzureAbstract.AZURE_AUTH_TYPE, "SESSION_CREDENTIALS");
    }

    /**
     * Loads from the shared configuration, so any auth properties a test set beforehand are what
     * loadCredentials sees.
     */
    private Properties connect(AuthModelAzureGroup model) throws DBException {
        Properties properties = new Properties();
        model.initAuthentication(monitor, new DBPDataSource(container), model.loadCredentials(container, configuration), configuration, properties);
        return properties;
    }

    @Test
    void sessionTokensServeTheConnection() throws Exception {
        // With only the AAD_DATABASE token in the session, Postgres uses it as password and the
        // session user ID as user.
        signInSession(Map.of("AAD_DATABASE", "aad-token"));

        Properties properties = connect(new AuthModelAzurePostgres());
        assertEquals("aad-token", properties.get("password"));
        assertEquals("bob@contoso.example", properties.get("user"));
    }

    @Test
    void groupNameAndLegacyTokenChooseUserAndScope() throws Exception {
        // With both tokens present, the legacy flag selects the DATABASE token for the password.
        // The group name replaces the session user ID as user.
        signInSession(Map.of("AAD_DATABASE", "aad-token", "DATABASE", "legacy-token"));
        configuration.setAuthProperty(AuthModelAzureGroup.AZURE_GROUP_PROP, "sales-readers");
        configuration.setAuthProperty(AuthModelAzureGroup.AZURE_LEGACY_TOKEN, "TRUE");

        Properties properties = connect(new AuthModelAzureMySQL());
        assertEquals("legacy-token", properties.get("password"));
        assertEquals("sales-readers", properties.get("user"));
    }

    @Test
    void missingSessionOrClientIdIsRefused() {
        // Session auth with nobody signed in is refused. CLIENT_SECRET with no client ID and no
        // session is refused too, with a different message.
        configuration.setAuthProperty(AuthModelAzureAbstract.AZURE_AUTH_TYPE, "SESSION_CREDENTIALS");
        assertEquals("Azure session credentials are missing",
            assertThrows(DBException.class, () -> connect(new AuthModelAzurePostgres())).getMessage());

        configuration.setAuthProperty(AuthModelAzureAbstract.AZURE_AUTH_TYPE, "CLIENT_SECRET");
        assertEquals("Azure authentication is available in Microsoft Entra ID session only",
            assertThrows(DBException.class, () -> connect(new AuthModelAzurePostgres())).getMessage());
    }

    @Test
    void savedCredentialsLoadBack() {
        // Sets seven fields (auth type, client ID, tenant ID, certificate path, certificate
        // password, group name and legacy flag), so seven keys are expected.
        AuthModelAzureGroupCredentials credentials = new AuthModelAzureGroupCredentials();
        credentials.setAuthType(AzureAuthType.CLIENT_CERTIFICATE);
        credentials.setClientId("client");
        credentials.setTenantId("tenant");
        credentials.setClientCertificatePath("client.pfx");
        credentials.setClientCertificatePassword("secret");
        credentials.setAzureGroupName("sales-readers");
        credentials.setUseLegacyToken(true);
        AuthModelAzurePostgres model = new AuthModelAzurePostgres();
        model.saveCredentials(container, configuration, credentials);

        assertEquals(7, configuration.getAuthProperties().size());

        DBPConnectionConfiguration again = new DBPConnectionConfiguration();
        // Loading what was saved and saving it again must give an identical map, so every key
        // saveCredentials writes has a matching read in loadCredentials.
        model.saveCredentials(container, again, model.loadCredentials(container, configuration));
        assertEquals(configuration.getAuthProperties(), again.getAuthProperties());

        // Cleared fields lose their stored keys, the legacy ones too
        configuration.setAuthProperty(AuthModelAzureAbstract.AZURE_TENANT_ID_PROP_LEGACY, "old-tenant");
        credentials.setTenantId(null);
        credentials.setClientCertificatePath(null);
        model.saveCredentials(container, configuration, credentials);
        // Eight keys are present: the seven saved plus the legacy tenant. This save removes the
        // tenant, the legacy tenant and the certificate path, leaving 5. Loading then finds no
        // tenant under either key.
        assertEquals(5, configuration.getAuthProperties().size());
        assertNull(model.loadCredentials(container, configuration).getTenantId());
    }

    @Test
    void authPropertiesPrecedence() {
        AuthModelAzureCredentials credentials = new AuthModelAzureCredentials();
        credentials.setClientSecret("kept");
        // A null map leaves the fields as they are, so the client secret set above survives.
        AuthModelAzureAbstract.loadCredentialsFromMap(credentials, null);
        assertEquals("kept", credentials.getClientSecret());

        Map<String, String> legacy = Map.of(AuthModelAzureAbstract.AZURE_AUTH_TYPE, "NO_SUCH_TYPE",
            AuthModelAzureAbstract.AZURE_CLIENT_ID_PROP_LEGACY, "legacy-client",
            AuthModelAzureAbstract.AZURE_TENANT_ID_PROP_LEGACY, "legacy-tenant",
            AuthModelAzureAbstract.AZURE_TENANT_ID_PROP, "tenant");
        // The unknown auth type falls back to WEB_APPLICATION. The legacy client ID is used
        // because no current client ID key exists. The current tenant key wins over the legacy
        // one. The client secret, absent from this map, is cleared to null, unlike the null-map
        // case.
        AuthModelAzureAbstract.loadCredentialsFromMap(credentials, legacy);
        assertEquals(AzureAuthType.WEB_APPLICATION, credentials.getAuthType());
        assertEquals("legacy-client", credentials.getClientId());
        assertEquals("tenant", credentials.getTenantId());
        assertNull(credentials.getClientSecret());

        // Empty fields remove their keys from a reused map
        Map<String, String> reused = new LinkedHashMap<>(Map.of(AuthModelAzureAbstract.AZURE_CLIENT_SECRET_PROP, "stale"));
        // Writes only the three non-empty fields, under their current key names, and removes the
        // stale secret key that was already in the map.
        AuthModelAzureAbstract.saveCredentialsToMap(credentials, reused);
        assertEquals(Map.of(AuthModelAzureAbstract.AZURE_AUTH_TYPE, "WEB_APPLICATION",
            AuthModelAzureAbstract.AZURE_CLIENT_ID_PROP, "legacy-client",
            AuthModelAzureAbstract.AZURE_TENANT_ID_PROP, "tenant"), reused);
    }

    @Test
    void credentialsInConnectionContextAreReused() {
        AuthModelAzureCredentials stored = new AuthModelAzureCredentials();
        stored.setClientId("context-client");
        // Puts a credentials object into the configuration's context, then stores a conflicting
        // client ID as an auth property.
        AuthModelAzureAbstract.setAzureCredentialsFromContext(configuration, stored);
        configuration.setAuthProperty(AuthModelAzureAbstract.AZURE_CLIENT_ID_PROP, "stored-client");

        // The context object takes precedence. SQL Server returns that very instance. Postgres,
        // whose credentials type is the group variant, still takes the client ID from it rather
        // than from the stored key.
        assertSame(stored, new AuthModelAzureSQLServer().loadCredentials(container, configuration));
        assertEquals("context-client", new AuthModelAzurePostgres().loadCredentials(container, configuration).getClientId());
    }

    @Test
    void tokenCacheIsSharedPerConnectionForItsLifeOnly() throws Exception {
        AuthModelAzureCredentials first = new AuthModelAzureCredentials();
        // Both objects attach to the same configuration, so the token added through the first is
        // read back through the second.
        first.initTokenCache(container, configuration);
        first.addResourceToken("shared-token", AuthModelAzureCredentials.Resource.DATABASE);

        AuthModelAzureCredentials second = new AuthModelAzureCredentials();
        second.initTokenCache(container, configuration);
        assertEquals("shared-token", second.getResourceToken(AuthModelAzureCredentials.Resource.DATABASE));

        // Age the cached token past the 15 minutes' life
        Object cache = configuration.getRuntimeAttribute(AuthModelAzureCredentials.ATTR_AZURE_TOKENS);
        // Reflection reaches the cache's private tokens map and backdates every entry's addTime by
        // 16 × 60000 = 960000 ms. That is one minute past the lifetime. The test depends on the
        // field names tokens and addTime.
        Field tokens = cache.getClass().getDeclaredField("tokens");
        tokens.setAccessible(true);
        for (Object cachedToken : ((Map<?, ?>) tokens.get(cache)).values()) {
            Field addTime = cachedToken.getClass().getDeclaredField("addTime");
            addTime.setAccessible(true);
            addTime.setLong(cachedToken, System.currentTimeMillis() - 16 * 60000);
        }
        AuthModelAzureCredentials third = new AuthModelAzureCredentials();
        third.initTokenCache(container, configuration);
        // A credentials object attaching to the aged cache gets null, so an expired entry is not
        // served.
        assertNull(third.getResourceToken(AuthModelAzureCredentials.Resource.DATABASE));
    }

    @Test
    void authTypesFollowThePlatform() {
        var listProvider = new AuthModelAzureCredentials.AuthTypeListProvider();
        // With neither flag set, the default auth type is WEB_APPLICATION. getPossibleValues
        // accepts null here.
        assertEquals(AzureAuthType.WEB_APPLICATION, new AuthModelAzureCredentials().getAuthType());

        // A distributed desktop signs in with the session, but still offers the interactive sign-in
        DBWorkbench.setDistributed(true);
        assertEquals(AzureAuthType.SESSION_CREDENTIALS, new AuthModelAzureCredentials().getAuthType());
        assertTrue(List.of(listProvider.getPossibleValues(null)).contains(AzureAuthType.WEB_APPLICATION));

        DBWorkbench.getPlatform().getApplication().setHeadlessMode(true);
        // Headless on top of distributed removes the interactive WEB_APPLICATION sign-in from the
        // offered types.
        assertFalse(List.of(listProvider.getPossibleValues(null)).contains(AzureAuthType.WEB_APPLICATION));
    }
}
