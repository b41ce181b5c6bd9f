/*
 * Holds one named template and a parameter map filled by chained with calls. It produces the final
 * text by handing both to the template engine named at construction.
 */
package com.lorrirel.dialect.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.lorrirel.spi.TemplateEngine;

import java.util.Map;

public class Renderable {
    private final TemplateEngine templateEngine;
    private final String templateEngineName;
    private final String name;
    private final String template;
    /**
     * Reused by every render of this instance, so a parameter stays set for later renders until
     * the same key is overwritten.
     */
    Map<String, Object> parameters = Maps.newHashMap(); // Maybe we should use a guava MapMaker with weak keys

    public Renderable(TemplateEngine templateEngine, String templateEngineName, String name, String template) {
        this.templateEngine = templateEngine;
        this.templateEngineName = templateEngineName;
        // name and template must not be null; the engine and its name are not checked here.
        this.name = Preconditions.checkNotNull(name);
        this.template = Preconditions.checkNotNull(template);
    }

    public Renderable with(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public String render() {
        return templateEngine.render(templateEngineName, template, parameters);
    }

    public SQLStatement asSQLStatement() {
        return new SQLStatement(this);
    }

    public String getName() {
        return name;
    }
}
