// Stand-in for the XWork API (com.opensymphony.xwork): only the members this plug-in and the host call.
package com.opensymphony.xwork;

import java.util.Map;

/** The context of the action being run on this thread. The host sets it for each action request. */
public class ActionContext {

    private static final ThreadLocal<ActionContext> CONTEXT = new ThreadLocal<ActionContext>();

    private final Map<String, String[]> parameters;

    public ActionContext(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    public static ActionContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(ActionContext context) {
        CONTEXT.set(context);
    }

    /** The request parameters, each name with all its values. */
    public Map<String, String[]> getParameters() {
        return parameters;
    }
}
