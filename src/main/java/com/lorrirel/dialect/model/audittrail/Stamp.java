package com.lorrirel.dialect.model.audittrail;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Who made a change, when, and in which session (null when unknown).
 */
public class Stamp implements Serializable {
    private final String user;
    private final Calendar timestamp;
    private final String session;

    public Stamp(String user, Calendar timestamp, String session) {
        this.user = user;
        this.timestamp = timestamp;
        this.session = session;
    }

    /** The username of the author. */
    public String getUser() {
        return user;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public String getSession() {
        return session;
    }
}
