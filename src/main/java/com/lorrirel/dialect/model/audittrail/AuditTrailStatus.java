package com.lorrirel.dialect.model.audittrail;

import java.io.Serializable;

/**
 * Whether the audit trail is on, and how long it is kept: the duration is a number of records
 * for COUNT_BASED and a number of days for TIME_BASED.
 */
public class AuditTrailStatus implements Serializable {
    private boolean enabled;
    private Policy policy;
    private Integer duration;

    public AuditTrailStatus() {
    }

    public AuditTrailStatus(boolean enabled, Policy policy, Integer duration) {
        this.enabled = enabled;
        this.policy = policy;
        this.duration = duration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Policy getPolicy() {
        return policy;
    }

    public Integer getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "AuditTrailStatus{enabled=" + enabled + ", policy=" + policy + ", duration=" + duration + "}";
    }

    public enum Policy {
        KEEP_ALL, COUNT_BASED, TIME_BASED
    }
}
