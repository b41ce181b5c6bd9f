/*
 * Describes a table as a name, a label, a readwrite flag, an ordered column list, optional totals
 * and permissions, and a message for an empty table. copy deep-copies the columns through
 * DDLColumn.copy and puts totals and perms in new lists, so the column definitions of the copy can
 * be edited without touching the source. withPerms and withCustomEmptyMessage return this, so they
 * can be chained after a constructor.
 */
package com.lorrirel.dialect.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A table definition: its columns and the plug-in's metadata (label, totals, permissions).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DDLTable implements Serializable {
    private String name;
    private String label;
    /** True only for the plug-in's spreadsheets. */
    private boolean readwrite;
    /**
     * Starts as an empty list. copy and setColumns can make it null, which getColumnByName treats
     * as having no columns.
     */
    private List<DDLColumn> columns = Lists.newArrayList();
    /**
     * Null until set, unlike columns.
     */
    private List<TotalColumn> totals;
    private List<TablePerm> perms;
    private String customEmptyMessage;

    public DDLTable() {
    }

    public DDLTable(String name) {
        this.name = name;
    }

    public DDLTable(boolean readwrite, String name, String label) {
        this.readwrite = readwrite;
        this.name = name;
        this.label = label;
    }

    /**
     * Copies this table into target, or into a new DDLTable when target is null, with copies of the
     * columns, and returns it.
     */
    public DDLTable copy(DDLTable target) {
        DDLTable result = target != null ? target : new DDLTable();
        result.name = name;
        result.label = label;
        result.readwrite = readwrite;
        if (columns != null) {
            result.columns = Lists.newArrayList();
            for (DDLColumn column : columns) {
                // Each column is copied rather than shared, so renaming a column on the copy does
                // not rename it here.
                result.columns.add(column.copy(null));
            }
        } else {
            result.columns = null;
        }
        // The new list holds the same TotalColumn objects, so a setter called on one of them shows
        // in both tables.
        result.totals = totals != null ? Lists.newArrayList(totals) : null;
        result.perms = perms != null ? Lists.newArrayList(perms) : null;
        result.customEmptyMessage = customEmptyMessage;
        return result;
    }

    /** The column with exactly this name, or null. */
    public DDLColumn getColumnByName(String name) {
        // Matches case-sensitively. When two columns share a name, the first one in list order is
        // returned.
        return columns == null ? null : Iterables.find(columns, DDLColumn.withName(name), null);
    }

    public DDLTable withPerms(TablePerm... perms) {
        // Replaces any earlier permissions rather than adding to them.
        this.perms = Lists.newArrayList(perms);
        return this;
    }

    public DDLTable withCustomEmptyMessage(String customEmptyMessage) {
        this.customEmptyMessage = customEmptyMessage;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isReadwrite() {
        return readwrite;
    }

    public void setReadwrite(boolean readwrite) {
        this.readwrite = readwrite;
    }

    public List<DDLColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DDLColumn> columns) {
        this.columns = columns;
    }

    public List<TotalColumn> getTotals() {
        return totals;
    }

    public void setTotals(List<TotalColumn> totals) {
        this.totals = totals;
    }

    public List<TablePerm> getPerms() {
        return perms;
    }

    public void setPerms(List<TablePerm> perms) {
        this.perms = perms;
    }

    public String getCustomEmptyMessage() {
        return customEmptyMessage;
    }

    public void setCustomEmptyMessage(String customEmptyMessage) {
        this.customEmptyMessage = customEmptyMessage;
    }
}
