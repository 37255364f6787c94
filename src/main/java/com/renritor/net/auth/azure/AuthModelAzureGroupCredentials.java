/*
 * Adds a database group name and a flag selecting the older database token scope to the Azure
 * credentials, both exposed as optional properties.
 */
package com.renritor.net.auth.azure;

import org.jkiss.dbeaver.model.meta.Property;

public class AuthModelAzureGroupCredentials extends AuthModelAzureCredentials {

    private String azureGroupName;
    /**
     * False makes AuthModelAzureGroup request the AAD_DATABASE scope instead of DATABASE.
     */
    private boolean useLegacyToken;

    public AuthModelAzureGroupCredentials() {
    }

    /**
     * Copies only the base settings; azureGroupName stays null and useLegacyToken false until set.
     */
    public AuthModelAzureGroupCredentials(AuthModelAzureCredentials other) {
        super(other);
    }

    @Property(
        name = "Azure Group Name",
        optional = true,
        description = "By default username is used as database username, but if access to the database is granted through a group - " +
            "you must specify the name of the group."
    )
    public String getAzureGroupName() {
        return azureGroupName;
    }

    public void setAzureGroupName(String azureGroupName) {
        this.azureGroupName = azureGroupName;
    }

    @Override
    public String getUserName() {
        return super.getUserName();
    }

    @Override
    public String getUserPassword() {
        return super.getUserPassword();
    }

    @Property(
        name = "Use legacy token permissions",
        optional = true,
        description = "Use legacy token with https://database.windows.net permissions scope"
    )
    public boolean isUseLegacyToken() {
        return useLegacyToken;
    }

    public void setUseLegacyToken(boolean useLegacyToken) {
        this.useLegacyToken = useLegacyToken;
    }
}
