/*
 * Declares lookup of a renderer by key, SQL type and column name.
 */
package com.lorrirel.base.renderer;

public interface RendererManager {
    Renderer getRenderer(String rendererKey, int type, String columnName);

    IDRenderer getIDRenderer();

    HiddenColumnRenderer getHiddenColumnRenderer();
}
