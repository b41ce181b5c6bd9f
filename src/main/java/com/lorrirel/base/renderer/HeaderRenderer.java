package com.lorrirel.base.renderer;

import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer for the headers of a table. Similar to CellRenderers but does not need to implement the write side of data.
 */
public class HeaderRenderer extends AbstractRenderer {

    /**
     * Key of the owning cell renderer, written as the renderer-key attribute unless the details
     * already hold one.
     */
    private final String rendererKey;

    public HeaderRenderer(final String rendererKey) {
        this.rendererKey = rendererKey;
    }

    // the readFromResultSet() method of this renderer is different than others, because it returns an object that
    // contains all the details of the column, not only the value that was returned to it.
    private static class TableHeader {
        String name;
        String label;
        int type;
        int index;

        TableHeader(final String name, final String label, final int type, final int index) {
            this.name = name;
            this.label = label;
            this.type = type;
            this.index = index;
        }
    }

    @Override
    public String getKey() {
        return "header-renderer";
    }

    @Override
    public int likes(int type, String columnName) {
        // HeaderRenderer is never liked by any type of field. The Cell Renderer know which header renderer to return.
        return -1;
    }

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        // TableHeader.index is zero-based while JDBC columns start at 1: column 1 gives index 0.
        return new TableHeader(metaData.getColumnName(columnIndex), metaData.getColumnLabel(columnIndex), metaData.getColumnType(columnIndex), columnIndex-1);
    }

    /**
     * Unlike readFromResultSet, the index is stored as given, with no shift.
     */
    public Object readWithoutResultSet(int index, int type, String label, String name) {
        return new TableHeader(name, label, type, index);
    }

    /**
     * This method adds a <th> specific to the header.
     */
    @Override
    public String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        TableHeader header = (TableHeader) value;

        // Copied so the caller's map is not modified; localFormatDetails must not be null here.
        Map<FormatDetailsKey, String> formatDetailsWithRendererKey = Maps.newHashMap(localFormatDetails);
        if (formatDetailsWithRendererKey.containsKey(FormatDetailsKey.RENDERER_KEY) == false) {
            formatDetailsWithRendererKey.put(FormatDetailsKey.RENDERER_KEY, rendererKey);
        }

        String formatDetailsAttributes = getFormatDetailsAttributes(formatDetailsWithRendererKey);

        // A COLUMN_LABEL in the consolidated details wins over the database label; if both are
        // null, firstNonNull throws.
        String columnLabel = Objects.firstNonNull(consolidatedFormatDetails.get(FormatDetailsKey.COLUMN_LABEL), header.label);
        String contents = GeneralUtil.escapeXml(columnLabel);
        if ("ID".equals(header.name)) {
            contents = "<a href=\"#\">" + contents + "&nbsp;</a>";
        }

        // Label and name are encoded for their attributes; the displayed text may be an overriding
        // label.
        return String.format("<th data-editor-value=\"%s\" title=\"%s\" %s >%s</th>", GeneralUtil.htmlEncode(header.label), GeneralUtil.htmlEncode(header.name), formatDetailsAttributes, contents);
    }

    /**
     * For the header renderer, return itself, obviously.
     */
    @Override
    public Renderer getHeaderRenderer() {
        return this;
    }

}
