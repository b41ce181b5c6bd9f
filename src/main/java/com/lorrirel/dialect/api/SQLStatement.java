package com.lorrirel.dialect.api;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * SQL text and its positional arguments. A statement built on a Renderable renders it each time
 * the SQL is asked for, until sql(String) sets the text.
 */
public class SQLStatement {
    private final Renderable renderable;
    private String sql;
    private List<Object> arguments;

    public SQLStatement(String sql) {
        this.renderable = null;
        this.sql = sql;
    }

    public SQLStatement(Renderable renderable) {
        this(renderable, null);
    }

    public SQLStatement(Renderable renderable, List<Object> arguments) {
        this.renderable = renderable;
        this.arguments = arguments;
    }

    public String sql() {
        return sql != null ? sql : renderable.render();
    }

    public SQLStatement sql(String sql) {
        this.sql = sql;
        return this;
    }

    public SQLStatement addArgument(Object argument) {
        if (arguments == null) {
            arguments = Lists.newArrayList();
        }
        arguments.add(argument);
        return this;
    }

    /** May be null when the statement has no argument. */
    public List<Object> getArguments() {
        return arguments;
    }
}
