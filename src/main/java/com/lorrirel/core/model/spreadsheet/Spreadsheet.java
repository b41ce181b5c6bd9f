package com.lorrirel.core.model.spreadsheet;

/** A spreadsheet of a context: its table name, label and description. */
public class Spreadsheet
{
    public Spreadsheet(String key, String label, String description)
    {
    }
}
