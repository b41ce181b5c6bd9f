/*
 * A table event type that adds nothing beyond AbstractTableEvent's context and table name.
 */
package com.lorrirel.core.api.model.events;

public class TableStructureChangeEvent extends AbstractTableEvent {
    public TableStructureChangeEvent(String context, String tablename) {
        super(context, tablename);
    }
}
