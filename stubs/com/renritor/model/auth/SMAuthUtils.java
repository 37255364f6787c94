// Stand-in for the host platform (not part of this plug-in): the app session's sign-ins, kept per
// auth provider id by whoever signs the user in.
package com.renritor.model.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SMAuthUtils {

    private static final Map<String, Map<String, Object>> sessionAuthInfo = new ConcurrentHashMap<>();

    public static void setSessionAuthInfo(String authProviderId, Map<String, Object> authInfo) {
        if (authInfo == null) {
            sessionAuthInfo.remove(authProviderId);
        } else {
            sessionAuthInfo.put(authProviderId, authInfo);
        }
    }

    public static boolean updateSessionCredentialsFromSession(
        DBRProgressMonitor monitor,
        String authProviderId,
        String authProviderName,
        SMSessionAuthCredentials credentials
    ) {
        Map<String, Object> authInfo = sessionAuthInfo.get(authProviderId);
        if (authInfo == null) {
            return false;
        }
        credentials.updateSessionCredentials(authInfo);
        return true;
    }
}
