/*
 * Describes a column both as SQL (name, data type, length, interval fields, options) and as
 * spreadsheet metadata (label, formula, renderers, width, formats, and flags for primary-key,
 * position and synthetic columns). copy produces a duplicate whose option list and format map are
 * new collections, so editing one leaves the other unchanged. The static helpers give Guava
 * functions and predicates that map columns to names or find a column by name;
 * DDLTable.getColumnByName uses withName.
 */
package com.lorrirel.dialect.model;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A column: its SQL definition (name, type, length, options) and the plug-in's metadata (label,
 * formula, renderers, width, formats, status).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DDLColumn implements Serializable {
    private String name;
    private String label;
    private DataType type;
    private Integer length;
    private String intervalDetail;
    /**
     * Starts empty rather than null. setOptions or copy can still leave it null, which has treats
     * as having no option.
     */
    private List<Option> options = Lists.newArrayList();
    private String formula;
    private String renderer;
    private String viewRenderer;
    private Integer width;
    /**
     * Starts empty; the nine-argument constructor keeps it empty when passed null formats.
     */
    private Map<String, String> formats = Maps.newHashMap();
    private boolean statusPK;
    private boolean statusPosition;
    private boolean statusSynthetic;

    public DDLColumn() {
    }

    /**
     * The varargs are copied into a new list, so later changes to the caller's array do not reach
     * the column.
     */
    public DDLColumn(String name, String label, DataType type, Option... options) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.options = Lists.newArrayList(options);
    }

    /**
     * Leaves options empty, intervalDetail null and the three status flags false.
     */
    public DDLColumn(String name, String label, String formula, String renderer, String viewRenderer, DataType type, Integer length, Integer width, Map<String, String> formats) {
        this.name = name;
        this.label = label;
        this.formula = formula;
        this.renderer = renderer;
        this.viewRenderer = viewRenderer;
        this.type = type;
        this.length = length;
        this.width = width;
        if (formats != null) {
            this.formats = formats;
        }
    }

    /**
     * Copies every field into target, or into a new DDLColumn when target is null, and returns it.
     */
    @SuppressWarnings("unchecked")
    public <T extends DDLColumn> T copy(T target) {
        // An existing target, which may be a subclass, gets its DDLColumn fields overwritten and
        // keeps its own fields. With a null target the result is a plain DDLColumn, so the
        // unchecked cast only holds when T is DDLColumn itself.
        DDLColumn result = target != null ? target : new DDLColumn();
        result.name = name;
        result.label = label;
        result.type = type;
        result.length = length;
        result.intervalDetail = intervalDetail;
        // Options and formats get new collections; their elements are enum constants and strings,
        // which cannot change. A null collection stays null.
        result.options = options != null ? Lists.newArrayList(options) : null;
        result.formula = formula;
        result.renderer = renderer;
        result.viewRenderer = viewRenderer;
        result.width = width;
        result.formats = formats != null ? Maps.newHashMap(formats) : null;
        result.statusPK = statusPK;
        result.statusPosition = statusPosition;
        result.statusSynthetic = statusSynthetic;
        return (T) result;
    }

    public static Function<DDLColumn, String> getColumnNames() {
        return new Function<DDLColumn, String>() {
            @Override
            public String apply(DDLColumn column) {
                return column.getName();
            }
        };
    }

    public static Predicate<DDLColumn> withName(final String name) {
        return new Predicate<DDLColumn>() {
            @Override
            public boolean apply(DDLColumn column) {
                // Objects.equal makes a null name match a column whose name is null.
                return Objects.equal(name, column.getName());
            }
        };
    }

    public static Predicate<DDLColumn> withNameInsensitive(final String name) {
        return new Predicate<DDLColumn>() {
            @Override
            public boolean apply(DDLColumn column) {
                // Unlike withName, a null name here throws NullPointerException as soon as the
                // predicate is applied.
                return name.equalsIgnoreCase(column.getName());
            }
        };
    }

    /** A new POSITION column, which holds the row metadata of a spreadsheet as JSON. */
    public static DDLColumn getPositionColumnDDL() {
        // Goes through the four-argument constructor, so options is empty; the name and the label
        // are both POSITION.
        DDLColumn column = new DDLColumn("POSITION", "POSITION", DataType.TEXT);
        column.setStatusPosition(true);
        return column;
    }

    public boolean has(Option option) {
        // A null option list counts as not having the option.
        return options != null && options.contains(option);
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

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    /** The fields of an INTERVAL column, e.g. "DAY TO SECOND". */
    public String getIntervalDetail() {
        return intervalDetail;
    }

    public void setIntervalDetail(String intervalDetail) {
        this.intervalDetail = intervalDetail;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getRenderer() {
        return renderer;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public String getViewRenderer() {
        return viewRenderer;
    }

    public void setViewRenderer(String viewRenderer) {
        this.viewRenderer = viewRenderer;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Map<String, String> getFormats() {
        return formats;
    }

    public void setFormats(Map<String, String> formats) {
        this.formats = formats;
    }

    public boolean isStatusPK() {
        return statusPK;
    }

    public void setStatusPK(boolean statusPK) {
        this.statusPK = statusPK;
    }

    public boolean isStatusPosition() {
        return statusPosition;
    }

    public void setStatusPosition(boolean statusPosition) {
        this.statusPosition = statusPosition;
    }

    public boolean isStatusSynthetic() {
        return statusSynthetic;
    }

    /** Returns this column, so the call can be chained after the constructor. */
    public DDLColumn setStatusSynthetic(boolean statusSynthetic) {
        this.statusSynthetic = statusSynthetic;
        return this;
    }

    @Override
    public String toString() {
        // Shows only name, type and options, e.g. DDLColumn{AMOUNT NUMERIC [NOT_NULL]}.
        return "DDLColumn{" + name + " " + type + " " + options + "}";
    }

    public enum DataType {
        VARCHAR, NUMERIC, DOUBLE, INTEGER, BIG_INTEGER, BOOLEAN, DATE, INTERVAL, TIME, TIMESTAMP, TEXT
    }

    public enum Option {
        IDENTITY, NOT_NULL
    }
}
