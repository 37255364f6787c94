// Stand-in for the host platform (not part of this plug-in): a connection's settings, with its
// stored user and password, auth properties and runtime attributes.
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub keeps only the user, password, auth properties and runtime attributes, unlike the
 * host's class, which also holds host, port, database and URL.
 */
public class DBPConnectionConfiguration {

    private String userName;
    private String userPassword;
    private final Map<String, String> authProperties = new LinkedHashMap<>();
    private final Map<String, Object> runtimeAttributes = new HashMap<>();

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public Map<String, String> getAuthProperties() {
        return authProperties;
    }

    public void setAuthProperties(Map<String, String> authProperties) {
        this.authProperties.clear();
        this.authProperties.putAll(authProperties);
    }

    public String getAuthProperty(String name) {
        return authProperties.get(name);
    }

    public void setAuthProperty(String name, String value) {
        authProperties.put(name, value);
    }

    public Object getRuntimeAttribute(String name) {
        return runtimeAttributes.get(name);
    }

    public void setRuntimeAttribute(String name, Object value) {
        runtimeAttributes.put(name, value);
    }

    public void removeRuntimeAttribute(String name) {
        runtimeAttributes.remove(name);
    }
}
