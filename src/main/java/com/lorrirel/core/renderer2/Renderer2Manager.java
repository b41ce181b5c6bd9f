/*
 * Finds Renderer2 instances by key, by column metadata, or for position.
 */
package com.lorrirel.core.renderer2;

public interface Renderer2Manager
{
    Renderer2 getRenderer2(String key);

    Renderer2 getRenderer2(int columnIndex, int type, String columnName);

    Renderer2 getPositionRenderer();
}
