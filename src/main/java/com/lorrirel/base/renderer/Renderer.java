package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer for the cells of a table.
 *
 *  This interface refers to 3 java dialects:
 *  <dl>
 *      <dt>sql</dt>
 *      <dd>java based drivers for the RDBMS. Each RDBMS row being returned by the scan is read with JDBC.</dd>
 *      <dt>java</dt>
 *      <dd>other java classes including the "rendered value" for the cell (for example a File object)</dd>
 *      <dt>html</dt>
 *      <dd>the display in the table, based on both String and Java values.</dd>
 *  </dl>
 *
 */
public interface Renderer {

    /**
     * Returns the identifier for this renderer.
     */
    String getKey();

    /**
     * Returns a likeliness score for a particular column type and column name. This score is used by the RendererManager
     *  to decide which renderer to use if none is explicitly asked for. In all likeliness, one renderer would be a good
     *  candidate to handle many values in a table.
     *
     * @param type the sql column type according to the list in java.sql.Types
     * @param columnName the name of the column being handled
     * @return -1 if this renderer definitely not suited for this type. Return a value from 0 to 5 otherwise,
     *  based on *how much* this renderer likes this column. Example: a default renderer might not want to handle
     *  any LONGVARCHAR, which might be best handled by a justified text box.
     */
    int likes(int type, String columnName);

    /**
     * Read the ResultSet to build a rendered value of the object (which can be any java object). This object
     *  can be used later on by the component to build the html, rendered, and/or the string value (which does
     *  not need to be re-read) for edition.
     * @param rs the ResultSet from which to read
     * @param columnIndex the columnIndex in the resultSet, starting at 1.
     * @return the rendered value, of any java type.
     */
    Object readFromResultSet(ResultSet rs, int columnIndex) throws SQLException;

    /**
     * Write an html representation of a java value. html here is not an html document, it is just the
     *  cell of the table, including its surrounding tag, if any.
     * @param value the java java value. It could be any type. If this renderer wants to handle a SQL type, the
     *  typical java value returned here could be any primitive. The parameter comes from a previous call to
     *  the readFromResultSet() method
     * @return a String representing the value, according to this renderer. It can be any String,
     *  even extremely ugly html. This html can do more than rendering, like an inline input if needed.
     */
    String getRenderedHtml(Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails);

    /**
     * @return the html displayed once under the column, usually a "<th" or "<td" cell, or an empty string
     * when no cell is written.
     */
    String getBottomRenderedHtml(Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails);

    /**
     * Write an html representation of a java value without a full renderer.
     */
    String toHtmlFromValue(final Object value);

    /**
     * @return an instance of a renderer in charge of rendering the value (as readFromResultSet()) of the table headers,
     *  for example the name and type of the column when mouse-hovering on headers. This information is easily
     *  read from the ResultSetMetaData.
     */
    Renderer getHeaderRenderer();

    /**
     * Represents an error message that should be displayed to the user explaining why something does not fly.
     */
    class UserEntryParsingException extends Exception {
        /**
         * The raw text the user typed, kept apart from the message so the feedback can show both.
         */
        private final String userEntry;

        /**
         * No message: getMessage() returns null, and so does the "message" entry of
         * getFailureDetails.
         */
        public UserEntryParsingException(final String userEntry) {
            this.userEntry = userEntry;
        }

        /**
         * Both message and cause are kept; the cause is reachable through getCause().
         */
        public UserEntryParsingException(final String userEntry, final String message, final Throwable cause) {
            super(message, cause);
            this.userEntry = userEntry;
        }

        public UserEntryParsingException(final String userEntry, final String message) {
            super(message);
            this.userEntry = userEntry;
        }

        /**
         * Without a message, Throwable takes the cause's toString() as the message, or null when
         * the cause is null.
         */
        public UserEntryParsingException(final String userEntry, final Throwable cause) {
            super(cause);
            this.userEntry = userEntry;
        }

        /**
         * Null when the exception was built with a null entry; no constructor checks it.
         */
        public String getUserEntry() {
            return userEntry;
        }
    }

}
