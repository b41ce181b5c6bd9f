/*
 * A table event type that adds nothing beyond AbstractTableEvent's context and table name.
 */
package com.lorrirel.core.api.model.events;

public class TableCreatedEvent extends AbstractTableEvent {
    public TableCreatedEvent(String context, String tablename) {
        super(context, tablename);
    }
}
