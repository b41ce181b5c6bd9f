// Stand-in for Confluence's API (com.atlassian.confluence.util.velocity): only the members this plug-in calls.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders with one Velocity 1.7 engine that loads templates from the classpath, in UTF-8. */
public class VelocityUtils {

    private static VelocityEngine engine;

    public static synchronized VelocityEngine getVelocityEngine() {
        if (engine == null) {
            VelocityEngine velocity = new VelocityEngine();
            velocity.setProperty("resource.loader", "class");
            velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            velocity.setProperty("input.encoding", "UTF-8");
            velocity.setProperty("output.encoding", "UTF-8");
            velocity.init();
            engine = velocity;
        }
        return engine;
    }

    /** Renders the classpath template at templatePath with the given context. */
    public static String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        getVelocityEngine().mergeTemplate(templatePath, "UTF-8", new VelocityContext(context), writer);
        return writer.toString();
    }
}
