// Stand-in for Microsoft Entra ID (login.microsoftonline.com), Azure Key Vault
// (<vault>.vault.azure.net) and Azure Resource Manager (management.azure.com): not Azure, but one
// small HTTPS server on 127.0.0.1:443 that answers the calls the plug-in and the Azure SDK make,
// with the data of stubs/azure-standin.properties. The JVM's hosts file sends those names here.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AzureStandIn {

    private static final Gson GSON = new Gson();
    private static final Set<String> OIDC_SCOPES = Set.of("openid", "profile", "offline_access");

    private final Properties settings = new Properties();
    private final String tenant;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    /** Authorization codes with the authorize request each was issued for. */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** Refresh tokens with the client each was issued to. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public AzureStandIn(Path settingsFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        tenant = settings.getProperty("tenant");
    }

    /** Usage: AzureStandIn [settings file] [directory of the server's keystore] */
    public static void main(String[] args) throws Exception {
        new AzureStandIn(Path.of(args.length > 0 ? args[0] : "stubs/azure-standin.properties"))
            .start(Path.of(args.length > 1 ? args[1] : "target/standin", "server.p12"));
        System.err.println("Azure stand-in listening on https://127.0.0.1:443");
    }

    public AzureStandIn start(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Requests are routed by the Host header and path alone, and the api-version query that
        // Key Vault and Resource Manager require is ignored, so a request those services would
        // reject with 400 is answered here.
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        try {
            if (host.equals("login.microsoftonline.com")) {
                if (path.endsWith("/discovery/instance")) {
                    send(exchange, 200, Map.of("tenant_discovery_endpoint",
                        "https://login.microsoftonline.com/" + tenant + "/v2.0/.well-known/openid-configuration"));
                } else if (path.endsWith("/oauth2/v2.0/authorize")) {
                    authorize(exchange, query);
                } else if (path.endsWith("/oauth2/v2.0/token")) {
                    token(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    send(exchange, 404, oauthError("invalid_request", "Unknown endpoint " + path));
                }
            } else if (!isIssued(exchange.getRequestHeaders().getFirst("Authorization"))) {
                if (host.endsWith(".vault.azure.net")) {
                    exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Bearer authorization=\"https://login.microsoftonline.com/" + tenant + "\", resource=\"https://vault.azure.net\"");
                }
                send(exchange, 401, armError("Unauthorized", "A bearer token issued by this service is required"));
            } else if (host.endsWith(".vault.azure.net") && path.startsWith("/secrets/")) {
                String vault = host.substring(0, host.indexOf('.'));
                String name = path.split("/")[2];
                // The one stored value is served whatever version segment follows the name, and
                // its id always names version 1, whereas Key Vault gives each version of a secret
                // its own id.
                String value = settings.getProperty("secret." + vault + "." + name);
                if (value == null) {
                    send(exchange, 404, armError("SecretNotFound", "A secret with (name/id) " + name + " was not found in this key vault"));
                } else {
                    send(exchange, 200, Map.of("value", value,
                        "id", "https://" + host + "/secrets/" + name + "/1",
                        "attributes", Map.of("enabled", true)));
                }
            } else if (host.equals("management.azure.com") && path.equals("/subscriptions")) {
                String subscription = settings.getProperty("subscription");
                send(exchange, 200, Map.of("value", List.of(Map.of("id", "/subscriptions/" + subscription,
                    "subscriptionId", subscription, "tenantId", tenant,
                    "displayName", settings.getProperty("subscription.name"), "state", "Enabled"))));
            } else if (host.equals("management.azure.com") && path.equals("/tenants")) {
                send(exchange, 200, Map.of("value", List.of(Map.of("id", "/tenants/" + tenant, "tenantId", tenant))));
            } else {
                send(exchange, 404, armError("NotFound", "Unknown resource " + host + path));
            }
        } catch (Exception e) {
            send(exchange, 500, armError("InternalError", String.valueOf(e)));
        }
    }

    /** Signs the configured user in at once and hands the code to the client by form_post. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only client_id is checked here: the redirect URI is not compared with a registered one,
        // and response_mode and prompt are ignored, whereas Entra ID rejects a redirect URI that
        // is not registered.
        if (!settings.containsKey("client." + query.get("client_id") + ".public")) {
            send(exchange, 400, oauthError("unauthorized_client", "Client " + query.get("client_id") + " may not sign users in"));
            return;
        }
        String code = randomId();
        codes.put(code, query);
        String page = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + query.get("redirect_uri") + "\">"
            + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\"/>"
            + "<input type=\"hidden\" name=\"state\" value=\"" + query.get("state") + "\"/></form></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String clientId = form.get("client_id");
        String scope = form.getOrDefault("scope", "").trim();
        scope = Arrays.stream(scope.split(" ")).filter(s -> !OIDC_SCOPES.contains(s)).collect(Collectors.joining(" "));
        switch (String.valueOf(form.get("grant_type"))) {
            case "client_credentials" -> {
                // The requested scope goes into the token unchecked, whereas Entra ID requires
                // client-credential requests to ask for a scope ending in /.default.
                if (!isClientAuthenticated(clientId, form)) {
                    send(exchange, 401, oauthError("invalid_client", "AADSTS7000215: Invalid client secret or assertion provided for client " + clientId));
                } else {
                    send(exchange, 200, tokenResponse(clientId, scope));
                }
            }
            case "authorization_code" -> {
                Map<String, String> request = codes.remove(String.valueOf(form.get("code")));
                // The redirect_uri sent with the code is not compared with the one the code was
                // issued for, as Entra ID does, and the stored authorize request must carry an
                // S256 code_challenge.
                if (request == null || !request.get("client_id").equals(clientId)
                    || !request.get("code_challenge").equals(base64Url(MessageDigest.getInstance("SHA-256")
                        .digest(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII))))) {
                    send(exchange, 400, oauthError("invalid_grant", "AADSTS70008: The authorization code is invalid or has expired"));
                } else {
                    send(exchange, 200, userTokenResponse(clientId, scope));
                }
            }
            case "refresh_token" -> {
                // A refresh token works only once here, because it is removed when used, whereas
                // Entra ID leaves a used refresh token valid until it expires.
                if (!clientId.equals(refreshTokens.remove(String.valueOf(form.get("refresh_token"))))) {
                    send(exchange, 400, oauthError("invalid_grant", "AADSTS70000: The refresh token is invalid"));
                } else {
                    send(exchange, 200, userTokenResponse(clientId, scope));
                }
            }
            default -> send(exchange, 400, oauthError("unsupported_grant_type", "Grant type " + form.get("grant_type") + " is not supported"));
        }
    }

    /** A client's secret, or a client assertion signed (RS256) with its registered certificate's key. */
    private boolean isClientAuthenticated(String clientId, Map<String, String> form) throws Exception {
        String secret = settings.getProperty("client." + clientId + ".secret");
        String certificate = settings.getProperty("client." + clientId + ".certificate");
        if (secret != null) {
            return secret.equals(form.get("client_secret"));
        }
        String assertion = form.get("client_assertion");
        if (certificate == null || assertion == null) {
            return false;
        }
        String[] parts = assertion.split("\\.");
        PublicKey key;
        try (InputStream in = new FileInputStream(certificate)) {
            key = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        return signature.verify(Base64.getUrlDecoder().decode(parts[2])) && clientId.equals(claims.get("sub").getAsString());
    }

    private Map<String, Object> tokenResponse(String subject, String scope) {
        Map<String, Object> response = new HashMap<>();
        response.put("token_type", "Bearer");
        response.put("expires_in", 3599);
        response.put("ext_expires_in", 3599);
        response.put("access_token", issueToken(subject, scope));
        return response;
    }

    private Map<String, Object> userTokenResponse(String clientId, String scope) {
        String user = settings.getProperty("user");
        String userObjectId = settings.getProperty("user.id");
        Map<String, Object> response = tokenResponse(user, scope);
        String refreshToken = randomId();
        refreshTokens.put(refreshToken, clientId);
        response.put("refresh_token", refreshToken);
        response.put("scope", scope);
        // The ID token is unsigned too and never carries a nonce, even when the authorize request
        // sent one, whereas Entra ID puts that nonce back in the ID token.
        response.put("id_token", jwt(Map.of("aud", clientId, "iss", "https://login.microsoftonline.com/" + tenant + "/v2.0",
            "tid", tenant, "oid", userObjectId, "sub", userObjectId, "preferred_username", user, "name", user,
            "iat", Instant.now().getEpochSecond(), "exp", Instant.now().getEpochSecond() + 3599)));
        response.put("client_info", base64Url(GSON.toJson(Map.of("uid", userObjectId, "utid", tenant)).getBytes(StandardCharsets.UTF_8)));
        return response;
    }

    /** An unsigned JWT-shaped token that says whom it was issued to, for which scope and until when. */
    private String issueToken(String subject, String scope) {
        String token = jwt(Map.of("sub", subject, "scp", scope, "tid", tenant, "jti", randomId(),
            "exp", Instant.now().getEpochSecond() + 3599));
        issuedTokens.add(token);
        System.err.println("Azure stand-in: token for " + subject + ", scope " + scope);
        return token;
    }

    /**
     * Any token this server issued is accepted at any host, whatever its scope and even past its
     * exp claim, whereas Key Vault and Resource Manager reject a token meant for another audience
     * or one that has expired.
     */
    private boolean isIssued(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") && issuedTokens.contains(authorization.substring(7));
    }

    private static String jwt(Map<String, Object> claims) {
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + base64Url(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private String randomId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, Object> oauthError(String error, String description) {
        return Map.of("error", error, "error_description", description);
    }

    private static Map<String, Object> armError(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static void send(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
