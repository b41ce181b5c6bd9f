/*
 * Extends a database change event with the name of the table it concerns, available through
 * getTablename.
 */
package com.lorrirel.core.api.model.events;

public class AbstractTableEvent extends DatabaseChangeEvent {
    String tablename;
    public AbstractTableEvent(String context, String tablename) {
        super(context);
        this.tablename = tablename;
    }
    public String getTablename() {
        return tablename;
    }

}
