/*
 * Immutable holder of a user name and a schema name, as returned by getCurrentUserAndSchema.
 */
package com.lorrirel.dialect.api;

public class CurrentSessionInformation {
    final String user;
    final String schema;

    public CurrentSessionInformation(String user, String schema) {
        this.user = user;
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public String getSchema() {
        return schema;
    }
}
