// The example: does the host database tool's part for one job of the plug-in, and no more, on the
// stand-ins in stubs/. Usage: AzureExample <job> <input.properties>
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.management.profile.AzureProfile;
import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.azure.AuthModelAzureAbstract;
import com.renritor.net.auth.azure.AuthModelAzureConstants;
import com.renritor.net.auth.azure.AuthModelAzureCosmosNoSQL;
import com.renritor.net.auth.azure.AuthModelAzureCredentials;
import com.renritor.net.auth.azure.AuthModelAzureMySQL;
import com.renritor.net.auth.azure.AuthModelAzurePostgres;
import com.renritor.net.auth.azure.AuthModelAzureSQLServer;
import com.renritor.net.auth.azure.parameters.AzureKeyVaultParametersProvider;
import com.renritor.net.auth.azure.parameters.AzureKeyVaultParametersProviderConfiguration;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPApplicationType;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Runs one plug-in job chosen by the first argument against settings read from a properties file.
 * The accepted job names are the four auth model IDs, the Key Vault provider ID and the profile
 * job.
 */
public class AzureExample {

    /**
     * Names the job that looks up the Azure tenant and subscription with a management-scope token,
     * without building a connection.
     */
    private static final String PROFILE_JOB = "profile";

    /**
     * Platform flags are set before any credentials object is built. The rules test shows that a
     * new credentials object's default auth type, and the auth types it offers, follow the
     * distributed and headless flags.
     */
    public static void main(String[] args) throws Exception {
        // Exactly two arguments are accepted: the job name and the properties path. Anything else
        // prints the job names and exits with status 2, the same status an unknown job gets.
        if (args.length != 2) {
            System.err.println("Usage: AzureExample <" + String.join("|", AuthModelAzureSQLServer.ID, AuthModelAzurePostgres.ID,
                AuthModelAzureMySQL.ID, AuthModelAzureCosmosNoSQL.ID, AzureKeyVaultParametersProvider.AZURE_KEY_VAULT_PARAMETERS_PROVIDER_ID,
                PROFILE_JOB) + "> <input.properties>");
            System.exit(2);
        }
        Properties input = new Properties();
        // Loading through a Reader reads the file as UTF-8 text, which is what
        // Files.newBufferedReader decodes by default. Properties.load(InputStream) would read it
        // as ISO-8859-1 instead.
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            input.load(reader);
        }
        // The platform as the host would start it
        DBPApplicationType.setCurrentApplicationType(DBPApplicationType.valueOf(input.getProperty("app.type", "DESKTOP")));
        // Boolean.parseBoolean gives false for a missing key, so each flag is off unless the file
        // sets it to true (in any case). app.type defaults to DESKTOP, and a name that is not a
        // constant makes valueOf throw IllegalArgumentException.
        DBWorkbench.setDistributed(Boolean.parseBoolean(input.getProperty("app.distributed")));
        DBWorkbench.getPlatform().getApplication().setHeadlessMode(Boolean.parseBoolean(input.getProperty("app.headless")));
        DBWorkbench.getPlatform().getApplication().setMultiuser(Boolean.parseBoolean(input.getProperty("app.multiuser")));

        // The connection's auth properties, and the app session's Azure sign-in
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // Holds resource name to token. For example, session.token.AAD_DATABASE=abc puts
        // AAD_DATABASE→abc; the tests use AAD_DATABASE and DATABASE as such names.
        Map<String, String> sessionTokens = new HashMap<>();
        // Sorts every key three ways. session.token.* goes to the session map. Other app.,
        // session. and vault. keys are dropped. Every remaining key, such as azure.client-id, is
        // copied unchanged as a connection auth property.
        for (String key : input.stringPropertyNames()) {
            if (key.startsWith("session.token.")) {
                sessionTokens.put(key.substring("session.token.".length()), input.getProperty(key));
            } else if (!key.matches("(app|session|vault)\\..*")) {
                configuration.setAuthProperty(key, input.getProperty(key));
            }
        }
        // The session sign-in is registered only when session.user is present. Tokens given
        // without it are collected but never reach the session, so a SESSION_CREDENTIALS
        // connection then fails as missing session credentials.
        if (input.containsKey("session.user")) {
            SMAuthUtils.setSessionAuthInfo(AuthModelAzureConstants.AUTH_CONTEXT_TYPE, Map.of(
                AuthModelAzureConstants.PROP_RESOURCES, sessionTokens,
                AuthModelAzureConstants.PROP_MICROSOFT_ENTRA_USER_ID, input.getProperty("session.user")));
        }

        // One monitor serves the whole job. The sign-in test shows that a cancelled monitor makes
        // the request fail with "Request cancelled by user".
        DBRProgressMonitor monitor = new DBRProgressMonitor();
        try {
            // The case labels are the same constants printed in the usage line. String switch
            // compares with equals, so job names are case-sensitive.
            switch (args[0]) {
                case AuthModelAzureSQLServer.ID -> connect(new AuthModelAzureSQLServer(), configuration, monitor);
                case AuthModelAzurePostgres.ID -> connect(new AuthModelAzurePostgres(), configuration, monitor);
                case AuthModelAzureMySQL.ID -> connect(new AuthModelAzureMySQL(), configuration, monitor);
                case AuthModelAzureCosmosNoSQL.ID -> connect(new AuthModelAzureCosmosNoSQL(), configuration, monitor);
                // The Key Vault job reads its vault.* keys straight from the input, not from the
                // auth properties collected above.
                case AzureKeyVaultParametersProvider.AZURE_KEY_VAULT_PARAMETERS_PROVIDER_ID -> readKeyVault(input, monitor);
                case PROFILE_JOB -> {
                    AuthModelAzureCredentials credentials = new AuthModelAzureCredentials();
                    // Fills a plain credentials object from the auth properties alone. No
                    // container, model or connection context is involved.
                    AuthModelAzureAbstract.loadCredentialsFromMap(credentials, configuration.getAuthProperties());
                    // The callback gets the credential and the looked-up profile and returns the
                    // profile unchanged. That makes the profile the result of
                    // authenticateWithToken.
                    AzureProfile profile = credentials.authenticateWithToken(monitor, AuthModelAzureCredentials.Resource.MANAGEMENT,
                        (credential, azureProfile) -> azureProfile);
                    System.out.println("tenant: " + profile.getTenantId() + ", subscription: " + profile.getSubscriptionId());
                }
                // An unrecognised job exits with status 2 before anything is signed in.
                default -> {
                    System.err.println("Unknown job " + args[0]);
                    System.exit(2);
                }
            }
        } catch (DBException e) {
            // Only a DBException becomes exit status 1 with its message. Any other exception
            // escapes main.
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Follows the host's order for one model. It loads credentials from the configuration, lets
     * initAuthentication fill the driver properties and set container flags, then saves the
     * credentials into an empty configuration to show what would be stored.
     */
    private static <C extends AuthModelAzureCredentials> void connect(
        AuthModelAzureAbstract<C> model,
        DBPConnectionConfiguration configuration,
        DBRProgressMonitor monitor
    ) throws DBException {
        // A new container per call, so the single-connection flag printed later reflects only what
        // initAuthentication set.
        DBPDataSourceContainer container = new DBPDataSourceContainer();
        C credentials = model.loadCredentials(container, configuration);
        // The offered auth types depend on the loaded credentials and on the platform flags set in
        // main.
        System.out.println("auth types offered: " + Arrays.toString(new AuthModelAzureCredentials.AuthTypeListProvider().getPossibleValues(credentials)));
        Properties driverProperties = new Properties();
        // The tests show that SQL Server and Cosmos put a token or TokenCredential under
        // accessToken, while Postgres and MySQL put user and password.
        model.initAuthentication(monitor, new DBPDataSource(container), credentials, configuration, driverProperties);

        // Copying into a TreeMap prints the properties sorted by name instead of in hash order.
        new TreeMap<>(driverProperties).forEach((name, value) -> System.out.println("driver property " + name + " = " + value));
        // A TokenCredential value, as the Cosmos model gives, is asked once for a Cosmos-scope
        // token. A plain string or a missing value fails the instanceof test and skips this.
        if (driverProperties.get(AuthModelAzureConstants.PROP_CONNECTION_ACCESS_TOKEN) instanceof TokenCredential credential) {
            TokenRequestContext cosmos = new TokenRequestContext().addScopes(AuthModelAzureCredentials.Resource.COSMOS.getScopes().toArray(String[]::new));
            System.out.println("its token for " + cosmos.getScopes() + " = " + credential.getTokenSync(cosmos).getToken());
        }
        System.out.println("single connection forced: " + container.isForceUseSingleConnection());
        System.out.println("Entra user: " + credentials.getAzureUserId());
        // Saving into an empty configuration shows exactly the keys saveCredentials writes, with
        // none of the input keys mixed in.
        DBPConnectionConfiguration saved = new DBPConnectionConfiguration();
        model.saveCredentials(container, saved, credentials);
        System.out.println("saved auth properties: " + saved.getAuthProperties());
    }

    /**
     * Builds a provider configuration from the vault.* keys and reads connection parameters
     * through a container.
     */
    private static void readKeyVault(Properties input, DBRProgressMonitor monitor) throws DBException {
        AzureKeyVaultParametersProvider provider = new AzureKeyVaultParametersProvider();
        AzureKeyVaultParametersProviderConfiguration configuration = provider.createDefaultConfiguration();
        // Credentials are attached only when vault.auth-type is given. Without them, the provider
        // test shows readParameters failing with "Azure credentials missing".
        if (input.containsKey("vault.auth-type")) {
            configuration.setCredentials(new AuthModelAzureCredentials());
        }
        // Absent keys pass null to these setters.
        configuration.setVaultName(input.getProperty("vault.name"));
        configuration.setAuthType(input.getProperty("vault.auth-type"));
        configuration.setClientId(input.getProperty("vault.client-id"));
        configuration.setTenantId(input.getProperty("vault.tenant-id"));
        configuration.setClientSecret(input.getProperty("vault.client-secret"));
        configuration.setClientCertificate(input.getProperty("vault.client-certificate"));
        configuration.setClientCertificatePath(input.getProperty("vault.client-certificate-path"));
        configuration.setClientCertificatePassword(input.getProperty("vault.client-certificate-password"));
        System.out.println("auth types offered: " + Arrays.toString(new AzureKeyVaultParametersProviderConfiguration.AuthTypeListProvider().getPossibleValues(configuration)));
        // The provider test shows that validity depends on the auth type: client certificate auth
        // is valid only with a certificate path. Session credentials are not supported under CLI.
        System.out.println("auth type: " + configuration.getAuthType() + ", certificate path: " + configuration.getClientCertificatePath()
            + ", valid: " + configuration.valid() + ", supports " + DBPApplicationType.getCurrentApplicationType() + ": "
            + configuration.supportsApplicationType(DBPApplicationType.getCurrentApplicationType()));

        // Without vault.secret the container has no external parameters, and the provider test
        // shows readParameters returning null for that.
        String secretName = input.getProperty("vault.secret");
        DBPDataSourceContainerPro container = new DBPDataSourceContainerPro(
            secretName == null ? null : new DBPDatasourceExternalParameters(configuration, secretName));
        System.out.println("parameters: " + provider.readParameters(monitor, container));
    }
}
