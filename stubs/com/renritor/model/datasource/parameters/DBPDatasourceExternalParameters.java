// Stand-in for the host platform (not part of this plug-in): a data source's link to an external
// parameters provider: the provider configuration to use and the secret to read.
package com.renritor.model.datasource.parameters;

public class DBPDatasourceExternalParameters {

    private final DBPParametersConfiguration configuration;
    private final String secretName;

    public DBPDatasourceExternalParameters(DBPParametersConfiguration configuration, String secretName) {
        this.configuration = configuration;
        this.secretName = secretName;
    }

    public DBPParametersConfiguration getConfiguration() {
        return configuration;
    }

    public String getSecretName() {
        return secretName;
    }
}
