// Stand-in for the host platform (not part of this plug-in): the page the system browser shows
// once an external sign-in has finished.
package org.jkiss.dbeaver.model.access;

public class DBAuthUtils {

    public static String getExternalBrowserSuccessResponse(String serviceName) {
        return "<html><body><h2>" + serviceName + " sign-in complete</h2><p>You can close this page.</p></body></html>";
    }
}
