package com.lorrirel.core.model;

import com.lorrirel.core.model.query.Query;

import java.io.Serializable;

/**
 * The value of a user parameter for one run of a query. Built-in parameters (context data) are
 * named without $; the others are named $..., $!... or ?.
 */
public class UserParameter implements Serializable
{
    private String name;
    private String label;
    private int type;
    private String defaultValue;
    private String value;
    private boolean builtIn;

    public UserParameter(boolean builtIn)
    {
        this.builtIn = builtIn;
    }

    /** The value is null when blank. */
    public UserParameter(Query.UserParameter definition, String value)
    {
        this.name = definition.getName();
        this.label = definition.getLabel();
        this.type = definition.getType();
        this.defaultValue = definition.getDefaultValue();
        this.value = value == null || value.trim().isEmpty() ? null : value;
    }

    /** The value, or the default value when the value is null. */
    public String getValueOrDefault()
    {
        return value != null ? value : defaultValue;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public int getType() { return type; }
    public String getDefaultValue() { return defaultValue; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean isBuiltIn() { return builtIn; }
}
