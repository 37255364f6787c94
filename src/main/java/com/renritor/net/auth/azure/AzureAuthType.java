/*
 * Lists the Azure sign-in methods. Each constant carries a display title, a flag for whether
 * client information is needed, and the set of application types it supports. Titles serve as the
 * values shown and matched by the parameters configuration.
 */
package com.renritor.net.auth.azure;

import java.util.Set;

import org.jkiss.dbeaver.model.app.DBPApplicationType;

public enum AzureAuthType {
    /**
     * DEFAULT, CLIENT_SECRET and CLIENT_CERTIFICATE pass values(), so they support every
     * application type. SESSION_CREDENTIALS supports only DISTRIBUTED_DESKTOP.
     */
    DEFAULT(AzureAuthType.DEFAULT_TITLE, false, DBPApplicationType.values()),
    SESSION_CREDENTIALS(AzureAuthType.SESSION_CREDENTIALS_TITLE, false, DBPApplicationType.DISTRIBUTED_DESKTOP),
    WEB_APPLICATION(AzureAuthType.WEB_APPLICATION_TITLE, true, DBPApplicationType.DESKTOP, DBPApplicationType.DISTRIBUTED_DESKTOP, DBPApplicationType.CLI),
    CLIENT_SECRET(AzureAuthType.CLIENT_SECRET_TITLE, true, DBPApplicationType.values()),
    CLIENT_CERTIFICATE(AzureAuthType.CLIENT_CERTIFICATE_TITLE, true, DBPApplicationType.values());

    public static final String DEFAULT_TITLE = "Default credentials";
    public static final String SESSION_CREDENTIALS_TITLE = "Session credentials";
    public static final String WEB_APPLICATION_TITLE = "Enterprise application";
    public static final String CLIENT_SECRET_TITLE = "Client secret";
    public static final String CLIENT_CERTIFICATE_TITLE = "Client certificate";

    private final String title;
    private final boolean requiresClientInfo;
    private final Set<DBPApplicationType> supportedSecretManagerApplicationTypes;

    AzureAuthType(String title, boolean requiresClientInfo, DBPApplicationType... supportedSecretManagerApplicationTypes) {
        this.title = title;
        this.requiresClientInfo = requiresClientInfo;
        // Set.of throws on duplicate or null elements, so each constant must list distinct,
        // non-null application types.
        this.supportedSecretManagerApplicationTypes = Set.of(supportedSecretManagerApplicationTypes);
    }

    public String getTitle() {
        return title;
    }

    public boolean requiresClientInfo() {
        return requiresClientInfo;
    }

    public boolean supportsApplicationType(DBPApplicationType applicationType) {
        return supportedSecretManagerApplicationTypes.contains(applicationType);
    }

    /**
     * Returning the title makes lists and text displays show the human-readable name.
     */
    @Override
    public String toString() {
        return title;
    }
}
