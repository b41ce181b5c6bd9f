/*
 * Contract for turning a raw value string into its rendered string.
 */
package com.lorrirel.core.renderer2;

public interface ServerSideRendering {
    String getRenderedValueFromRaw(String raw);
}
