package com.lorrirel.dialect.api;

/**
 * An error from the database, with the SQL that caused it.
 */
public class JdbcException extends RuntimeException {
    private final String sql;

    public JdbcException(String message, String sql, Throwable cause) {
        super(message, cause);
        this.sql = sql;
    }

    /** The database's message, without the SQL. */
    public String getMessageOnly() {
        return getMessage();
    }

    public String getSql() {
        return sql;
    }
}
