// Stand-in for Confluence's API (com.atlassian.confluence.util): only the members this plug-in calls.
package com.atlassian.confluence.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Encoding helpers. A null text gives "". Views get an instance as $generalUtil. */
public class GeneralUtil {

    /** Escapes & < > " and ' for HTML text and attributes. */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes the same characters as htmlEncode; the result is valid XML as well as HTML. */
    public static String escapeXml(String text) {
        return htmlEncode(text);
    }

    /** Encodes for a URL query string, in UTF-8. */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
