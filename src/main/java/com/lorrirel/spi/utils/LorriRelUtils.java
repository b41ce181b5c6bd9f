package com.lorrirel.spi.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

/**
 * Shared helpers of the core.
 */
public final class LorriRelUtils {

    private static final Gson GSON = new Gson();

    /**
     * One part of an ORDER BY clause: a quoted name ("X", case-sensitive, "" for a quote inside) or a
     * bare identifier (case-insensitive), then an optional ASC or DESC, then a comma or the end.
     */
    private static final Pattern ORDER_BY_PART = Pattern.compile(
            "\\s*(?:\"((?:[^\"]|\"\")+)\"|([A-Za-z_][A-Za-z0-9_$]*))(?:\\s+(ASC|DESC))?\\s*(?:,(?=.)|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private LorriRelUtils() {
    }

    /** @return a Gson with default settings, shared and thread-safe */
    public static Gson gson() {
        return GSON;
    }

    /**
     * @return the parts of the clause, in a list that may be changed, or null when the clause is
     * empty or has anything else than column names (for example a column position "1 ASC" or an
     * expression)
     */
    public static List<OrderByPart> parseOrderBy(String orderBy) {
        List<OrderByPart> result = Lists.newArrayList();
        Matcher matcher = ORDER_BY_PART.matcher(orderBy);
        int position = 0;
        while (position < orderBy.length()) {
            matcher.region(position, orderBy.length());
            if (!matcher.lookingAt()) {
                return null;
            }
            OrderByPart part = new OrderByPart();
            part.caseSensitive = matcher.group(1) != null;
            part.field = part.caseSensitive ? matcher.group(1).replace("\"\"", "\"") : matcher.group(2);
            part.direction = matcher.group(3) == null ? null : matcher.group(3).toUpperCase();
            result.add(part);
            position = matcher.end();
        }
        return result.isEmpty() ? null : result;
    }

    /** @return the clause for the parts, or null when there is none */
    public static String buildOrderBy(List<OrderByPart> parts) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (OrderByPart part : parts) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part.caseSensitive ? "\"" + part.field.replace("\"", "\"\"") + "\"" : part.field);
            if (part.direction != null) {
                sb.append(" ").append(part.direction);
            }
        }
        return sb.toString();
    }

    public static class OrderByPart {
        public String field;
        public boolean caseSensitive;
        /** ASC, DESC or null when the clause has no direction */
        public String direction;
    }
}
