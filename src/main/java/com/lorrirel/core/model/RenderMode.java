/*
 * Lists the four render modes RICH, POOR, TEXT and PRINT, with no attached behaviour.
 */
package com.lorrirel.core.model;

public enum RenderMode {
    RICH, POOR, TEXT, PRINT
}
