// Stand-in for the WebWork API (com.opensymphony.webwork): only the members this plug-in and the host call.
package com.opensymphony.webwork;

import javax.servlet.http.HttpServletRequest;

/** The servlet request of the action being run on this thread; null outside a request. The host sets it. */
public class ServletActionContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
