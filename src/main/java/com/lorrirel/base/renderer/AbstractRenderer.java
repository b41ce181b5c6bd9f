package com.lorrirel.base.renderer;

import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.collect.Maps;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.util.Locale;
import java.util.Map;

/**
 * A renderer for either the header or body of a table. Not for the first or last column, which should not carry the
 * data body but instead some extra control (delete column, etc.)
 */
public abstract class AbstractRenderer implements Renderer {

    /**
     * @return a readable message for notification of parsing failure.
     */
    public Map<String, String> getFailureDetails(UserEntryParsingException exception) {
        // When the exception was built without a message or a cause, "message" is null; HashMap
        // keeps null values.
        Map<String, String> feedback = Maps.newHashMap();

        feedback.put("message", exception.getMessage());
        feedback.put("userEntry", exception.getUserEntry());

        return feedback;
    }

    public String getFormatDetailsAttributes(Map<FormatDetailsKey, String> formatDetails) {
        // A null map gives no attributes; a null value inside the map throws.
        if (formatDetails ==null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (FormatDetailsKey key: formatDetails.keySet()) {
            // A fixed locale keeps lowercasing independent of the server locale.
            String value = formatDetails.get(key).toLowerCase(Locale.ENGLISH);
            sb.append("data-").append(key).append("=\"").append(GeneralUtil.escapeXml(value)).append("\" ");
        }
        return sb.toString();
    }

    public String toStringFromValue(Object value) {
        if (value != null) {
            return value.toString();
        }
        else {
            return "";
        }
    }

    @Override
    public String toHtmlFromValue(Object value) {
        if (value != null) {
            return GeneralUtil.escapeXml(value.toString());
        }
        else {
            return "<span class=\"not-a-value\">-</span>";
        }
    }

    @Override
    public String getBottomRenderedHtml(Object value, Map<FormatDetailsKey, String> localFormatDetails,
            Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        // A blank cell keeps the bottom row aligned; renderers that write no column return an
        // empty string instead.
        return "<td>&nbsp;</td>";
    }

}
