package com.lorrirel.spi;

import java.util.Map;

/**
 * Renders a template with the named engine.
 */
public interface TemplateEngine {

    String render(String engine, String template, Map<String, Object> parameters);
}
