/*
 * Immutable, serializable snapshot of one database session: its process id, user, start time,
 * state, whether it is waiting and the text of its statement. Each field is set once by the
 * constructor and only read back through getters, and pid is a boxed Long that may be null.
 */
package com.lorrirel.dialect.model.monitoring;

import java.io.Serializable;
import java.util.Date;

/**
 * A database session and the statement it runs.
 */
public class RunningQuery implements Serializable {
    private final Long pid;
    private final String user;
    private final Date backendStart;
    private final String state;
    private final boolean waiting;
    private final String query;

    public RunningQuery(Long pid, String user, Date backendStart, String state, boolean waiting, String query) {
        this.pid = pid;
        this.user = user;
        this.backendStart = backendStart;
        this.state = state;
        this.waiting = waiting;
        this.query = query;
    }

    public Long getPid() {
        return pid;
    }

    public String getUser() {
        return user;
    }

    public Date getBackendStart() {
        return backendStart;
    }

    public String getState() {
        return state;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public String getQuery() {
        return query;
    }
}
