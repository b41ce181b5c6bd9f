package com.lorrirel.core.renderer2;

import com.lorrirel.dialect.model.DDLColumn;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Scores returned by likes in these renderers range from -1 and 0 for rejected types, through 1
 * for the fallback and 2 to 5 for typed matches, up to 50 for an integer in the first column. Raw
 * values travel as text between reading, the client and saving.
 */
public interface Renderer2
{
    // Any string, really. Just a key so that we can tel exactly which renderer was used
    String getKey();

    // Communicates how much the renderer "likes" the column, so we can know which to choose.
    // The first parameter is a column index (starting at 0), even though you should rarely care.
    // The second parameter is the SQL Type, as in java.sql.Types.
    // The third parameter is the column name for any shenanigans you would want to do.
    int likes(int columnIndex, int type, String columnName);

    // Does not interpret the value, but simply gets the raw SQL value from the result set by the column name.
    // Note that the values are returned as a String, just because it's definitely a common denominator that we can then
    // transmit to the client or put back in text values. This means ISO dates for instance and numbers as well.
    String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException;

    // This should return a Java object that would be appropriate as a value in a PreparedStatement.
    // This means that if you're going to provide strings, fine. If you're going to provide Java datatypes, fine.
    // If you're going to provide customer JDBC objects, fine.
    // Then we should expect the JDBC driver to be able to "figure out" and format the data properly.
    Object getSqlValue(String rawValue);

    // Text in, text out well-sanitised static HTML
    String renderStaticHtml(String cell);

    // Convert to String
    String serialize(DDLColumn.DataType dataType, Object value);

    // convert from String
    Object unserialize(DDLColumn.DataType dataType, String value);
}
