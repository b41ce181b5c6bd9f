package com.lorrirel.dialect.model.monitoring;

import java.io.Serializable;
import java.util.Date;

/**
 * A cursor open in a database session.
 */
public class Cursor implements Serializable {
    private final String name;
    private final String statement;
    private final boolean holdable;
    private final boolean scrollable;
    private final Date creationTime;

    public Cursor(String name, String statement, boolean holdable, boolean scrollable, Date creationTime) {
        this.name = name;
        this.statement = statement;
        this.holdable = holdable;
        this.scrollable = scrollable;
        this.creationTime = creationTime;
    }

    public String getName() {
        return name;
    }

    public String getStatement() {
        return statement;
    }

    public boolean isHoldable() {
        return holdable;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
