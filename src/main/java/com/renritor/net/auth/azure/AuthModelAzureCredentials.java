/*
 * Holds the Azure sign-in settings for one connection and turns them into access tokens for Azure
 * scopes. getAccessCredentials is the central path: it reuses a stored unexpired token, then
 * tokens pulled from the user's session, then builds a DefaultAzureCredential, a client-secret or
 * client-certificate credential, or falls back to an interactive or silent MSAL browser login.
 * Each acquired token goes through addToken into resourceTokens and, once initTokenCache has
 * attached one, into a ConnectionTokenCache kept on the connection configuration.
 * authenticateWithToken pairs a credential with an AzureProfile whose subscription and tenant are
 * looked up on first use.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientCertificateCredential;
import com.azure.identity.ClientCertificateCredentialBuilder;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.resourcemanager.subscription.SubscriptionManager;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.auth.SMSessionAuthCredentials;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.aad.msal4j.SystemBrowserOptions;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAuthUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class AuthModelAzureCredentials extends AuthModelDatabaseNativeCredentials implements SMSessionAuthCredentials {
    private static final Log log = Log.getLog(AuthModelAzureCredentials.class);

    /**
     * Runtime attribute key under which initTokenCache keeps the ConnectionTokenCache on a
     * connection configuration.
     */
    public static final String ATTR_AZURE_TOKENS = "azure.tokens";

    public interface AzureScopes {

        Set<String> getScopes();
    }

    public enum Resource implements AzureScopes {
        /**
         * Scope strings are the keys of resourceTokens and of the shared cache, so a token stored
         * for one constant is found only through a scope set with the same first string.
         */
        MANAGEMENT("https://management.azure.com//.default"),
        DATABASE("https://database.windows.net//.default"),
        AAD_DATABASE("https://ossrdbms-aad.database.windows.net/.default"),
        GRAPH("https://graph.microsoft.com//.default"),
        COSMOS("https://cosmos.azure.com/.default"),
        VAULT("https://vault.azure.net/.default");

        private final Set<String> scopes;

        Resource(String... scopes) {
            // Set.of makes the set immutable and throws during enum initialisation if a constant
            // lists a scope twice or passes null.
            this.scopes = Set.of(scopes);
        }

        @Override
        public Set<String> getScopes() {
            return scopes;
        }
    }

    /**
     * Pairs a token with the wall-clock time it was cached; initTokenCache judges freshness by
     * this time, not by the token's own expiry.
     */
    private static class CachedToken {
        final AccessToken token;
        final long addTime;

        public CachedToken(AccessToken token) {
            this.token = token;
            this.addTime = System.currentTimeMillis();
        }
    }

    /**
     * Mutable holder stored as a runtime attribute of a connection configuration, so tokens
     * acquired by one credentials instance reach later instances initialised from the same
     * configuration.
     */
    private static class ConnectionTokenCache {
        Map<String, CachedToken> tokens = new LinkedHashMap<>();
    }

    /**
     * Seconds to wait, separately, for the MSAL account list and for the token request in
     * acquireAuthToken.
     */
    private static final long AUTH_TIMEOUT = 180;
    /**
     * 60000 ms times 15 is 900000 ms, so initTokenCache skips tokens cached more than 15 minutes
     * earlier.
     */
    private static final long RESOURCE_TOKEN_CACHE_LIFE_TIME = 60000 * 15;

    /**
     * The initialiser runs on every construction, the copy constructor included, before that
     * constructor overwrites the value.
     */
    private AzureAuthType authType = determineDefaultAuthType();
    private String clientId;
    private String clientSecret;
    private String clientCertificateValue;
    private String clientCertificatePath;
    private String clientCertificatePassword;
    private String tenantId;

    /**
     * The transient fields are runtime state: the MSAL client, the looked-up subscription, tokens
     * by scope string, the attached shared cache and the signed-in user name.
     */
    private transient PublicClientApplication application;
    private transient String subscriptionId;
    private final transient Map<String, AccessToken> resourceTokens = new HashMap<>();
    private transient volatile ConnectionTokenCache tokenCache;
    private transient String azureUserId;

    public AuthModelAzureCredentials() {
    }

    /**
     * The MSAL application object is shared with the source, resourceTokens entries are copied
     * into this instance's own map, and tokenCache stays null until initTokenCache is called on
     * the copy.
     */
    public AuthModelAzureCredentials(AuthModelAzureCredentials other) {
        this.authType = other.getAuthType();
        this.clientId = other.clientId;
        this.clientSecret = other.clientSecret;
        this.clientCertificateValue = other.clientCertificateValue;
        this.clientCertificatePath = other.clientCertificatePath;
        this.clientCertificatePassword = other.clientCertificatePassword;
        this.application = other.application;
        this.tenantId = other.tenantId;
        this.subscriptionId = other.subscriptionId;
        this.resourceTokens.putAll(other.resourceTokens);
        this.azureUserId = other.azureUserId;
    }

    public boolean isSessionCredentials() {
        return authType == AzureAuthType.SESSION_CREDENTIALS;
    }

    @Property(order = 1, listProvider = AuthTypeListProvider.class, features = "large")
    public AzureAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AzureAuthType authType) {
        this.authType = authType;
    }

    /**
     * Gets a credential for the resource, then an AzureProfile built with that credential, and
     * returns whatever the factory builds from the two.
     */
    public <T> T authenticateWithToken(
        DBRProgressMonitor monitor,
        AzureScopes resource,
        BiFunction<TokenCredential, AzureProfile, T> factory
    ) throws DBException {

        var accessCredentials = this.getAccessCredentials(monitor, resource);
        var profile = this.acquireProfile(monitor, accessCredentials);

        return factory.apply(accessCredentials, profile);
    }

    /**
     * Stores the same token under every scope string of the set, replacing any earlier entry, and
     * also in the shared cache with the current time when one is attached.
     */
    public void addToken(AzureScopes scopes, AccessToken token) {
        for (String res : scopes.getScopes()) {
            resourceTokens.put(res, token);
            if (tokenCache != null) {
                tokenCache.tokens.put(res, new CachedToken(token));
            }
        }
    }

    /**
     * OffsetDateTime.MAX as expiry keeps isExpired false, so getAccessCredentials keeps returning
     * these tokens.
     */
    public void addResourceToken(String accessToken, Resource resource) {
        addToken(resource, new AccessToken(accessToken, OffsetDateTime.MAX));
    }

    /**
     * Runs the whole acquisition path only to fill resourceTokens, discards the returned
     * credential, then reads the token back under the same instance lock.
     */
    public synchronized AccessToken getAccessToken(
        DBRProgressMonitor monitor,
        AzureScopes scopes
    ) throws DBException {
        getAccessCredentials(monitor, scopes);

        AccessToken accessToken = getTokenByScopes(scopes);
        // Null also results from an empty scope set, because getTokenByScopes then has no scope to
        // look up.
        if (accessToken == null) {
            throw new DBException("Access token not found for '" + scopes.getScopes() + "'");
        }
        return accessToken;
    }

    // Only the first scope of the set is looked up
    private AccessToken getTokenByScopes(AzureScopes scopes) {
        Iterator<String> iterator = scopes.getScopes().iterator();
        if (iterator.hasNext()) {
            String scopeName = iterator.next();
            AccessToken accessToken = resourceTokens.get(scopeName);
            if (accessToken != null) {
                return accessToken;
            }
        }
        return null;
    }

    /**
     * Stored tokens are checked before any network sign-in, and session tokens before the
     * configured client credentials, so a usable stored token is returned without contacting
     * Azure.
     */
    public synchronized TokenCredential getAccessCredentials(DBRProgressMonitor monitor, AzureScopes scopes) throws DBException {

        // Check resource token
        var accessToken = getTokenByScopes(scopes);
        // A token with no expiry is kept as valid; only a token whose expiry is set and already
        // past is dropped.
        if (accessToken != null && accessToken.getExpiresAt() != null && accessToken.isExpired()) {
            // Need new token
            accessToken = null;
        }
        if (accessToken != null) {
            return new AzureFederatedTokenCredential(accessToken);
        }

        // Check session credentials
        if (resolveSessionCredentials(monitor)) {
            // Ok we have resource tokens now
            accessToken = getTokenByScopes(scopes);
            if (accessToken != null) {
                return new AzureFederatedTokenCredential(accessToken);
            }
        }

        // Acquire new auth token
        Set<String> authScopes = scopes.getScopes();
        // DEFAULT ignores client id, secret and certificate and leaves credential discovery to the
        // Azure identity library's default chain.
        if (authType == AzureAuthType.DEFAULT) {
            DefaultAzureCredential defaultAzureCredential = new DefaultAzureCredentialBuilder().build();
            return acquireTokenFromCredentials(scopes, authScopes, defaultAzureCredential, monitor);
        }

        // Every remaining method, the interactive login included, needs a client id.
        if (CommonUtils.isEmpty(clientId)) {
            throw new DBException("Azure authentication is available in Microsoft Entra ID session only");
        }

        // A blank tenant becomes null so the builders and the MSAL request use their own default
        // tenant.
        String tenant = tenantId;
        if (CommonUtils.isEmptyTrimmed(tenant)) {
            tenant = null;
        }

        // A client secret wins over certificate data when both are set, whatever authType holds.
        if (!CommonUtils.isEmpty(clientSecret)) {
            ClientSecretCredentialBuilder csBuilder = new ClientSecretCredentialBuilder()
                .clientId(clientId)
                .clientSecret(clientSecret);
            if (!CommonUtils.isEmpty(tenant)) {
                csBuilder.tenantId(tenant);
            }
            ClientSecretCredential clientSecretCredential = csBuilder.build();
            return acquireTokenFromCredentials(scopes, authScopes, clientSecretCredential, monitor);
        } else if (!CommonUtils.isEmpty(clientCertificateValue) || !CommonUtils.isEmpty(clientCertificatePath)) {
            ClientCertificateCredentialBuilder ccBuilder = new ClientCertificateCredentialBuilder()
                    .clientId(clientId);
            if (!CommonUtils.isEmpty(tenant)) {
                ccBuilder.tenantId(tenant);
            }
            // A certificate path wins over an inline certificate value.
            if (CommonUtils.isNotEmpty(clientCertificatePath)) {
                setPathCertificate(ccBuilder);
            } else {
                setValueCertificate(ccBuilder);
            }
            ClientCertificateCredential clientCertificateCredential = ccBuilder.build();
            return acquireTokenFromCredentials(scopes, authScopes, clientCertificateCredential, monitor);
        }

        // Interactive request
        accessToken = acquireAuthToken(monitor, scopes, tenant, authScopes);

        return new AzureFederatedTokenCredential(accessToken);
    }

    /**
     * The MSAL application is built once and reused, so its authority keeps the tenant of the
     * first call until setClientId clears the application.
     */
    private AccessToken acquireAuthToken(DBRProgressMonitor monitor, AzureScopes scopes, String tenant, Set<String> authScopes) throws DBException {
        if (application == null) {
            PublicClientApplication.Builder pcaBuilder = PublicClientApplication.builder(clientId);
            try {
                // A null tenant fills the pattern with AuthModelAzureConstants.TENANT_COMMON.
                pcaBuilder.authority(MessageFormat.format(AuthModelAzureConstants.DEFAULT_MICROSOFT_ENTRA_LOGIN_URL_PATTERN, CommonUtils.toString(tenant, AuthModelAzureConstants.TENANT_COMMON)));
            } catch (MalformedURLException e) {
                throw new DBException("Error configuring Entra authority", e);
            }
            application = pcaBuilder.build();
        }
        try {
            CompletableFuture<IAuthenticationResult> request;

            monitor.subTask("Read account info");
            Set<IAccount> accounts = application.getAccounts().get(AUTH_TIMEOUT, TimeUnit.SECONDS);
            if (accounts.isEmpty()) {
                InteractiveRequestParameters.InteractiveRequestParametersBuilder irpBuilder = InteractiveRequestParameters
                    .builder(URI.create("http://localhost"))
                    .systemBrowserOptions(
                        SystemBrowserOptions.builder()
                            .htmlMessageSuccess(DBAuthUtils.getExternalBrowserSuccessResponse("Azure"))
                            .build()
                    )
                    .scopes(authScopes);
                if (!CommonUtils.isEmpty(tenant)) {
                    irpBuilder.tenant(tenant);
                }
                request = application.acquireToken(irpBuilder.build());
            } else {
                SilentParameters.SilentParametersBuilder spBuilder = SilentParameters.builder(authScopes, accounts.iterator().next());
                if (!CommonUtils.isEmpty(tenant)) {
                    spBuilder.tenant(tenant);
                }
                request = application.acquireTokenSilently(
                    spBuilder.build()
                );
            }

            monitor.subTask("Read token from cloud");
            // Both waits are bounded by AUTH_TIMEOUT; a timeout, interruption or MSAL failure is
            // rethrown as "Error acquiring token".
            IAuthenticationResult result = request.get(AUTH_TIMEOUT, TimeUnit.SECONDS);

            // MSAL reports expiry as a Date; converting its instant at the machine's current
            // offset keeps the same moment in time.
            AccessToken accessToken = new AccessToken(
                result.accessToken(),
                result.expiresOnDate().toInstant().atOffset(OffsetDateTime.now().getOffset()));

            setAzureUserId(result.account().username());
            // Storing the token lets the next getAccessCredentials call for this scope return it
            // without another login until it expires.
            addToken(scopes, accessToken);
            return accessToken;
        } catch (Exception e) {
            throw new DBException("Error acquiring token", e);
        } finally {
            // Reports one unit of work whether the request succeeded or failed.
            monitor.worked(1);
        }
    }

    /**
     * Takes a token per Resource name from the session's resources and the Entra user name.
     */
    @Override
    public void updateSessionCredentials(Map<String, Object> sessionAuthInfo) {
        // Each key must be the name of a Resource constant such as DATABASE; Resource.valueOf
        // throws IllegalArgumentException for any other name, stopping the loop partway.
        if (sessionAuthInfo.get(AuthModelAzureConstants.PROP_RESOURCES) instanceof Map<?, ?> resources) {
            for (Map.Entry<?, ?> resource : resources.entrySet()) {
                addResourceToken(String.valueOf(resource.getValue()), Resource.valueOf(String.valueOf(resource.getKey())));
            }
        }
        // A missing user id sets azureUserId to null, replacing any earlier value.
        setAzureUserId(CommonUtils.toString(sessionAuthInfo.get(AuthModelAzureConstants.PROP_MICROSOFT_ENTRA_USER_ID), null));
    }

    private boolean resolveSessionCredentials(DBRProgressMonitor monitor) throws DBException {
        // The session is consulted only while no tokens are stored; once any exist this returns
        // false even in session mode.
        if (isSessionCredentials() && resourceTokens.isEmpty()) {
            // Missing session credentials end the call with DBCException instead of falling back
            // to other sign-in methods.
            if (!SMAuthUtils.updateSessionCredentialsFromSession(
                monitor, AuthModelAzureConstants.AUTH_CONTEXT_TYPE, "Azure", this)
            ) {
                throw new DBCException("Azure session credentials are missing");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the credential itself rather than a wrapper around the token, while still storing
     * the first token through addToken.
     */
    private TokenCredential acquireTokenFromCredentials(AzureScopes scopes, Set<String> authScopes, TokenCredential credential, DBRProgressMonitor monitor) throws DBException {
        TokenRequestContext requestContext = new TokenRequestContext();
        requestContext.setScopes(new ArrayList<>(authScopes));
        // Uses the configured tenantId, with a blank value meaning none, the same rule applied to
        // the tenant given to the builders.
        requestContext.setTenantId(CommonUtils.isEmptyTrimmed(tenantId) ? null : tenantId);

        Future<AccessToken> future = credential.getToken(requestContext).toFuture();
        // Busy-waits so that cancelling the progress monitor can cancel the request; the loop ends
        // once the future completes, fails or is cancelled.
        while (!future.isDone()) {
            if (monitor.isCanceled()) {
                future.cancel(true);
                throw new DBCException("Request cancelled by user");
            }
            Thread.onSpinWait();
        }
        try {
            // resultNow throws IllegalStateException when the future ended in an error, and
            // exceptionNow then supplies that error as the cause.
            AccessToken accessToken = future.resultNow();
            addToken(scopes, accessToken);
            return credential;
        } catch (IllegalStateException e) {
            throw new DBException("Error from OAuth service", future.exceptionNow());
        }
    }

    /**
     * Reads stored tokens only, with no acquisition and no expiry check; returns null when nothing
     * is stored for the resource.
     */
    public String getResourceToken(Resource resource) {
        AccessToken accessToken = getTokenByScopes(resource);
        return accessToken == null ? null : accessToken.getToken();
    }

    @Property(order = 2, hideExpr = "object.authType != 'CLIENT_CERTIFICATE' && object.authType != 'CLIENT_SECRET'")
    public String getClientId() {
        return clientId;
    }

    /**
     * A new client id discards everything derived from the old one: the MSAL application, tenant,
     * subscription and stored tokens. Because tenantId is cleared here, setTenantId must be called
     * after setClientId for the tenant to stick.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        this.application = null;
        this.tenantId = null;
        this.subscriptionId = null;
        this.resourceTokens.clear();
    }

    @Property(order = 4, hideExpr = "object.authType != 'CLIENT_CERTIFICATE' && object.authType != 'CLIENT_SECRET'")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Property(order = 3, password = true, hideExpr = "object.authType != 'CLIENT_SECRET'")
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Property(order = 5, required = true, password = true, features = "file", hideExpr = "object.authType != 'CLIENT_CERTIFICATE'")
    public String getClientCertificateValue() {
        return clientCertificateValue;
    }

    public void setClientCertificateValue(String clientCertificateValue) {
        this.clientCertificateValue = clientCertificateValue;
    }

    /**
     * The .pfx suffix test ignores case, so "cert.PFX" loads as PFX with the optional password;
     * any other path is loaded as PEM without a password.
     */
    private void setPathCertificate(ClientCertificateCredentialBuilder ccBuilder) {
        if (isPfxCertificatePath(clientCertificatePath)) {
            ccBuilder.pfxCertificate(clientCertificatePath);
            if (CommonUtils.isNotEmpty(clientCertificatePassword)) {
                ccBuilder.clientCertificatePassword(clientCertificatePassword);
            }
        } else {
            ccBuilder.pemCertificate(clientCertificatePath);
        }
    }

    /**
     * Accepts PEM text, Base64 of PEM text, Base64 of PFX bytes, or other text taken as raw bytes.
     * Example: a value containing "-----BEGIN CERTIFICATE-----" is used as PEM directly; Base64
     * that decodes to text containing "-----BEGIN" is also PEM; Base64 of binary PFX data reaches
     * the PFX branch with the password.
     */
    private void setValueCertificate(ClientCertificateCredentialBuilder ccBuilder) {
        byte[] certificateBytes;
        boolean isPemCertificate;
        if (isPemCertificate(clientCertificateValue)) {
            certificateBytes = clientCertificateValue.getBytes(StandardCharsets.UTF_8);
            isPemCertificate = true;
        } else {
            certificateBytes = decodeClientCertificateValue(clientCertificateValue);
            isPemCertificate = isPemCertificate(new String(certificateBytes, StandardCharsets.UTF_8));
        }

        if (isPemCertificate) {
            ccBuilder.pemCertificate(new ByteArrayInputStream(certificateBytes));
        } else {
            if (CommonUtils.isNotEmpty(clientCertificatePassword)) {
                ccBuilder.clientCertificatePassword(clientCertificatePassword);
            }
            ccBuilder.pfxCertificate(new ByteArrayInputStream(certificateBytes));
        }
    }

    private boolean isPfxCertificatePath(String clientCertificatePath) {
        return clientCertificatePath.toLowerCase(Locale.ROOT).endsWith(".pfx");
    }

    private byte[] decodeClientCertificateValue(String clientCertificateValue) {
        try {
            // The MIME decoder skips line breaks, so wrapped Base64 decodes; a value it still
            // rejects falls back to its UTF-8 bytes.
            return Base64.getMimeDecoder().decode(clientCertificateValue.trim());
        } catch (IllegalArgumentException ignored) {
            return clientCertificateValue.getBytes(StandardCharsets.UTF_8);
        }
    }

    private boolean isPemCertificate(String clientCertificateValue) {
        // The marker may appear anywhere in the text, not only at its start.
        return clientCertificateValue.contains("-----BEGIN");
    }

    public String getClientCertificatePath() {
        return clientCertificatePath;
    }

    public void setClientCertificatePath(String clientCertificatePath) {
        this.clientCertificatePath = clientCertificatePath;
    }

    @Property(order = 6, password = true, hideExpr = "object.authType != 'CLIENT_CERTIFICATE'")
    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public void setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }

    @Override
    public String getUserName() {
        return super.getUserName();
    }

    @Override
    public String getUserPassword() {
        return super.getUserPassword();
    }

    public String getAzureUserId() {
        return azureUserId;
    }

    public void setAzureUserId(String azureUserId) {
        this.azureUserId = azureUserId;
    }

    /**
     * Lists subscriptions when either the subscription or the tenant is unknown, and tenants only
     * when the tenant is null, taking the first entry each time and throwing IllegalStateException
     * on an empty list. Example: tenant "t1" set and no subscription yet, so only subscriptions
     * are read and the profile uses "t1".
     */
    private synchronized AzureProfile acquireProfile(DBRProgressMonitor monitor, TokenCredential credential) {
        if (tenantId == null || subscriptionId == null) {
            // The lookup client authenticates against the public Azure cloud,
            // AzureEnvironment.AZURE.
            var manager = SubscriptionManager.authenticate(credential,
                new AzureProfile(AzureEnvironment.AZURE));

            try {
                monitor.beginTask("Acquire Azure profile", 2);
                monitor.subTask("Retrieve information about subscriptions");
                this.subscriptionId = manager.subscriptions().list().stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No Azure subscriptions found. Check user permissions."))
                    .subscriptionId();
                monitor.worked(1);

                if (this.tenantId == null) {
                    monitor.subTask("Retrieve information about tenants");
                    this.tenantId = manager.tenants().list().stream()
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("No Azure tenants found in account. Check user permissions."))
                        .tenantId();
                    monitor.worked(1);
                }
            } finally {
                // done runs even when a lookup throws, so the progress task is always closed.
                monitor.done();
            }
        }

        return new AzureProfile(this.tenantId, this.subscriptionId, AzureEnvironment.AZURE);
    }

    /**
     * The first call for a configuration creates the shared cache. Only cached tokens younger than
     * RESOURCE_TOKEN_CACHE_LIFE_TIME are copied in. An attribute of any other type leaves
     * tokenCache unset.
     */
    public void initTokenCache(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        Object rtTokens = configuration.getRuntimeAttribute(ATTR_AZURE_TOKENS);
        if (rtTokens == null) {
            rtTokens = new ConnectionTokenCache();
            configuration.setRuntimeAttribute(ATTR_AZURE_TOKENS, rtTokens);
        }

        if (rtTokens instanceof ConnectionTokenCache ctc) {
            // The cache is attached before copying so that later addToken calls on this instance
            // also write into it.
            tokenCache = ctc;
            for (var tc : ctc.tokens.entrySet()) {
                // Age counts from caching time: a token cached 10 minutes ago (600000 ms) is
                // copied, one cached 20 minutes ago (1200000 ms) is skipped even if still valid.
                // Skipped entries stay in the shared map.
                if (System.currentTimeMillis() - tc.getValue().addTime < RESOURCE_TOKEN_CACHE_LIFE_TIME) {
                    resourceTokens.put(tc.getKey(), tc.getValue().token);
                }
            }
        }
    }

    /**
     * Headless, multi-user or distributed platforms default to session credentials; a desktop
     * workbench defaults to WEB_APPLICATION.
     */
    private static AzureAuthType determineDefaultAuthType() {
        return isServerApplication() || DBWorkbench.isDistributed() ? AzureAuthType.SESSION_CREDENTIALS : AzureAuthType.WEB_APPLICATION;
    }

    private static boolean isServerApplication() {
        return DBWorkbench.getPlatform().getApplication().isHeadlessMode()
            || DBWorkbench.getPlatform().getApplication().isMultiuser();
    }

    /**
     * Supplies the auth-type choices for the property editor; allowCustomValue returning false
     * limits input to these values.
     */
    public static class AuthTypeListProvider implements IPropertyValueListProvider<AuthModelAzureCredentials> {
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelAzureCredentials object) {
            return Arrays.stream(AzureAuthType.values())
                .filter(authType -> authType != AzureAuthType.WEB_APPLICATION || !isServerApplication())
                .toArray();
        }
    }
}
