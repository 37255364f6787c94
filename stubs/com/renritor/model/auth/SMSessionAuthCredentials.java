// Stand-in for the host platform (not part of this plug-in): credentials that take what the app
// session's sign-in holds.
package com.renritor.model.auth;

import java.util.Map;

public interface SMSessionAuthCredentials {

    void updateSessionCredentials(Map<String, Object> sessionAuthInfo);
}
