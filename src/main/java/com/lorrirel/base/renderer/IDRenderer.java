package com.lorrirel.base.renderer;

import com.google.common.collect.Maps;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * A renderer for the body cells of a table. Not for headers nor first/last cells that do not contain
 * user data.
 */
public class IDRenderer extends AbstractRenderer {

    /**
     * Returns the same value, but checks for a "POSITION" column in the scanned set. If that column is found,
     *  the index returned is different.
     */
    protected int getPositionColumn(final ResultSet rs, final int idColumnIndex) throws SQLException {
        // Scans every column of the result set; the first one named exactly "POSITION" wins.
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i=1; i<=metaData.getColumnCount(); i++) {
            if ("POSITION".equals(metaData.getColumnName(i))) {
                return i;
            }
        }
        // Without a POSITION column the id column is read twice, so position equals id: id 42
        // gives position 42.
        return idColumnIndex;
    }

    /**
     * readFromResultSet never leaves these null, since getLong gives 0 for SQL NULL.
     */
    private static class IDField {
        Long position;
        Long id;

        IDField(Long id, Long position) {
            this.position = position;
            this.id = id;
        }

    }


    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        return new IDField(rs.getLong(columnIndex), rs.getLong(getPositionColumn(rs, columnIndex)));
    }

    public Object readWithoutResultSet(Long id, Long position) {
        return new IDField(id, position);
    }

    @Override
    public String getKey() {
        return "id-renderer";
    }

    /**
     * Looks at the column type only. Return 1 only if the column is an INTEGER.
     */
    @Override
    public int likes(final int type, final String columnName) {
        // Ties with GroupByIDRenderer and UnknownTypeRenderer; ID columns get this renderer by
        // name.
        return Types.INTEGER==type?1:-1;
    }

    /**
     * This method adds a <th> with the id that comes from the object readFromResultSet() above.
     */
    @Override
    public final String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        IDField fieldValue = (IDField) value;
        // A null value, which neither read method gives, writes an empty <th> that keeps the
        // column.
        if (fieldValue != null) {
            return String.format("<th class=\"id-column\" data-position=\"%d\" data-row-id=\"%d\" %s >%d</th>", fieldValue.position, fieldValue.id, getFormatDetailsAttributes(localFormatDetails), fieldValue.id);
        }
        else {
            return String.format("<th class=\"id-column\"  %s >&nbsp;</th>", getFormatDetailsAttributes(localFormatDetails));
        }
    }

    /**
     * Return a specific renderer for the header.
     */
    @Override
    public Renderer getHeaderRenderer() {
        return new HeaderRenderer(getKey()) {
            /**
             * Openly override the column label mechanism, to force displaying no column label.
             */
            @Override
            public String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
                // Copied so the caller's map is untouched; the empty label beats the database
                // label in firstNonNull.
                Map<FormatDetailsKey, String> withLabelOverride = Maps.newHashMap(consolidatedFormatDetails);
                withLabelOverride.put(FormatDetailsKey.COLUMN_LABEL, "");

                // Passed as both maps, so local details are dropped and the consolidated ones,
                // with the empty label, become attributes.
                return super.getRenderedHtml(value, withLabelOverride, withLabelOverride);
            }

            /**
             * This method adds a <th> with a link to add a new row.
             */
            @Override
            public String getBottomRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
                return "<th class=\"add-row\"><a href=\"#\" title=\"Click to add a new row\">Add a Row</a></th>";
            }
        };
    }

}
