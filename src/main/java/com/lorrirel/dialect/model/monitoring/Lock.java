package com.lorrirel.dialect.model.monitoring;

import java.io.Serializable;

/**
 * A lock held or awaited by a database session.
 */
public class Lock implements Serializable {
    private final Long pid;
    private final String lockType;
    private final String relation;
    private final String mode;
    private final boolean granted;

    public Lock(Long pid, String lockType, String relation, String mode, boolean granted) {
        this.pid = pid;
        this.lockType = lockType;
        this.relation = relation;
        this.mode = mode;
        this.granted = granted;
    }

    public Long getPid() {
        return pid;
    }

    public String getLockType() {
        return lockType;
    }

    public String getRelation() {
        return relation;
    }

    public String getMode() {
        return mode;
    }

    public boolean isGranted() {
        return granted;
    }
}
