// Stand-in for Confluence's API (com.atlassian.confluence.renderer.radeox.macros): only the members this plug-in calls.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {

    /** A new, mutable Velocity context holding the helpers that views use ($generalUtil). */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("generalUtil", new GeneralUtil());
        return context;
    }
}
