/*
 * Declares checking, creating and dropping a schema and setting the default one, each against the
 * given connection wrapper.
 */
package com.lorrirel.dialect.api;

public interface CapabilitySchemaManagement {
    boolean hasSchema(JdbcWrapper jdbc, String schema);

    void createSchema(JdbcWrapper jdbc, String schema);

    void dropSchema(JdbcWrapper jdbc, String schema);

    void setDefaultSchema(JdbcWrapper jdbc, String schema);
}
