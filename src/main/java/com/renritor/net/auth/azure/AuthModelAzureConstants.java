/*
 * Shared string keys for Azure authentication: the runtime attribute name for stored credentials,
 * Microsoft Entra endpoint patterns and connection property names.
 */
package com.renritor.net.auth.azure;

public interface AuthModelAzureConstants {
    String AUTH_CONTEXT_TYPE = "azure";
    String AD_CREDENTIALS = "azure.ad.credentials";

    String TENANT_COMMON = "common";
    String DEFAULT_MICROSOFT_ENTRA_LOGIN_HOST = "https://login.microsoftonline.com";
    /**
     * {0} marks the tenant path segment, which can be TENANT_COMMON or a specific tenant.
     */
    String DEFAULT_MICROSOFT_ENTRA_TOKEN_URL_PATTERN = DEFAULT_MICROSOFT_ENTRA_LOGIN_HOST + "/{0}/oauth2/v2.0/token";
    String DEFAULT_MICROSOFT_ENTRA_LOGIN_URL_PATTERN = DEFAULT_MICROSOFT_ENTRA_LOGIN_HOST + "/{0}/oauth2/v2.0/authorize";

    // Property of a connection configuration
    String PROP_CONNECTION_ACCESS_TOKEN = "accessToken";

    String PROP_RESOURCES = "resources";
    /**
     * Name of the standard OpenID Connect claim that holds the user's sign-in name.
     */
    String PROP_MICROSOFT_ENTRA_USER_ID = "preferred_username";
}
