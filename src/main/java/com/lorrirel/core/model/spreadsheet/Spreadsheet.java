package com.lorrirel.core.model.spreadsheet;

/** A spreadsheet of a context: its table name, label and description. */
public class Spreadsheet
{
    private final String key;
    private final String label;
    private final String description;

    public Spreadsheet(String key, String label, String description)
    {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    public String getKey() { return key; }
    public String getLabel() { return label; }
    public String getDescription() { return description; }
}
