/*
 * Mutable holder of a column's label, formula, renderer and view renderer, filled field by field
 * or all at once by the four-argument constructor.
 */
package com.lorrirel.dialect.model.audittrail;

public class ColumnMetadata {
    public String label;
    public String formula;
    public String renderer;
    public String viewRenderer;

    public ColumnMetadata() {
    }
    
    public ColumnMetadata(String label, String formula, String renderer, String viewRenderer) {
        this.label = label;
        this.formula = formula;
        this.renderer = renderer;
        this.viewRenderer = viewRenderer;
    }

}
