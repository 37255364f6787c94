// Stand-in for the host platform (not part of this plug-in): a saved configuration of an
// external parameters provider.
package com.renritor.model.datasource.parameters;

import org.jkiss.dbeaver.model.app.DBPApplicationType;

public class DBPParametersConfiguration {

    private final String providerId;
    private final String configurationId;

    protected DBPParametersConfiguration(String providerId, String configurationId) {
        this.providerId = providerId;
        this.configurationId = configurationId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public boolean valid() {
        return true;
    }

    public boolean supportsApplicationType(DBPApplicationType applicationType) {
        return true;
    }
}
