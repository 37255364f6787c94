// Stand-in for the host platform (not part of this plug-in): a saved configuration of an
// external parameters provider.
package com.renritor.model.datasource.parameters;

import org.jkiss.dbeaver.model.app.DBPApplicationType;

public class DBPParametersConfiguration {

    /** The host files the configuration under these ids; the plug-in reads neither. */
    protected DBPParametersConfiguration(String providerId, String configurationId) {
    }

    public boolean valid() {
        return true;
    }

    public boolean supportsApplicationType(DBPApplicationType applicationType) {
        return true;
    }
}
