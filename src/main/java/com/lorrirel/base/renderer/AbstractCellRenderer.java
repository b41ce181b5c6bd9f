package com.lorrirel.base.renderer;

import com.atlassian.confluence.util.GeneralUtil;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.util.Map;

/**
 * A renderer for the body cells of a table. Not for headers nor first/last cells that do not contain
 * user data.
 */
public abstract class AbstractCellRenderer extends AbstractRenderer {

    /**
     * Fills in the value of the table. This method has two responsibilities: write the "rendered value" for this
     *  cell in html, and give the required "edit value" (also known as "original value" or "editor value" as a
     *  String. The two values can be of different types, and if a cell opens an inline editor, it will use
     *  the original value for editing instead of the rendered value.
     *
     */
    @Override
    public final String getRenderedHtml(Object value, Map<FormatDetailsKey, String> localFormatDetails, Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        // Attributes come from the local details only, while the contents below are rendered with
        // the consolidated ones.
        String formatDetailsAttributes = getFormatDetailsAttributes(localFormatDetails);
        String contents = getRenderedHtmlContents(value, consolidatedFormatDetails);
        // The editor value sits in a double-quoted attribute, so it is XML-escaped; the rendered
        // contents are inserted as-is.
        String rawOriginalValue = GeneralUtil.escapeXml(toStringFromValue(value));
        return String.format("<td class='data-cell' data-editor-value=\"%s\" %s >%s</td>", rawOriginalValue, formatDetailsAttributes, contents);
    }

    /**
     * Implementations must return already escaped html, since the result is placed inside the <td>
     * unchanged.
     */
    public abstract String getRenderedHtmlContents(Object value, Map<FormatDetailsKey, String> formatDetails);

    @Override
    public Renderer getHeaderRenderer() {
        // All Cell Renderers, unless they specifically override this method, have the same Header Renderer, which
        // just knows how to display the data type. The specific HeaderRenderer coupled with a CellRenderer
        // can be overriden, like for example the IDRenderer.
        return new HeaderRenderer(getKey());
    }
}
