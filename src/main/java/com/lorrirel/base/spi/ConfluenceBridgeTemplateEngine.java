/*
 * Renders a template string with Confluence's shared Velocity engine, with the parameters map as
 * the Velocity context; any other engine name is rejected.
 */
package com.lorrirel.base.spi;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.google.common.base.Objects;
import com.lorrirel.spi.TemplateEngine;

import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.velocity.VelocityContext;

/**
 * An engine to render text based on velocity templates.
 */
public class ConfluenceBridgeTemplateEngine implements TemplateEngine {

    @Override
    public String render(String engine, String template, Map<String, Object> parameters) {
        // Objects.equal is null-safe, so a null engine name goes to the NotImplementedException
        // branch.
        if (Objects.equal("velocity", engine)) {
            // The template length is only the writer's starting capacity, and the writer grows as
            // needed.
            StringWriter writer = new StringWriter(template.length());
            VelocityContext velocityContext = new VelocityContext(parameters);
            try {
                VelocityUtils.getVelocityEngine().evaluate(velocityContext, writer, "TemplateEngineImpl.velocity", template);
            } catch (Exception e) {
                // Any evaluation failure is wrapped unchecked, and the message includes the whole
                // template text.
                throw new RuntimeException("Error while rendering the template: " + template, e);
            }
            return writer.toString();
        } else {
            // Only velocity is supported
            throw new NotImplementedException("Not implemented: " + engine);
        }
    }

}
