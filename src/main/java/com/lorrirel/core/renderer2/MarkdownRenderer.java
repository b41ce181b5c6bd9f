/*
 * Renderer keyed "markdown" for text columns that turns raw markdown into HTML on the server. It
 * scores 3 for VARCHAR and LONGVARCHAR, above the link and catch-all renderers.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.Types;

import org.pegdown.Extensions;
import org.pegdown.PegDownProcessor;

public class MarkdownRenderer extends BasicRenderer implements ServerSideRendering
{
    public MarkdownRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "markdown";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Accept VARCHAR and LONGVARCHAR
        return (type == Types.VARCHAR || type == Types.LONGVARCHAR) ? 3 : 0;
    }

    @Override
    public String getRenderedValueFromRaw(String raw)
    {
        if (raw == null)
        {
            return null;
        }

        // A new processor is built for each call, with all inline HTML in the markdown suppressed.
        String result = new PegDownProcessor(Extensions.SUPPRESS_ALL_HTML).markdownToHtml(raw);

        if (result == null)
        {
            // Handling the timeout
            return "(Timeout while rendering the cell)";
        }
        else
        {
            return result;
        }
    }

    @Override
    public String renderStaticHtml(String cell)
    {
        if (cell == null)
        {
            return "<span class=\"not-a-value\"/>";
        }
        // Unlike the parent, the cell is returned without HTML encoding.
        return cell;
    }
}
