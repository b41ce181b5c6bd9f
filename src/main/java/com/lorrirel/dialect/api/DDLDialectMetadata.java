package com.lorrirel.dialect.api;

/**
 * What a dialect says about itself (mostly from its @DialectInfo annotation), and the binding of
 * the dialect to an open connection.
 */
public interface DDLDialectMetadata {
    String getDialectI18nName();

    /** The fully-qualified class name of the concrete dialect. */
    String getDialectKey();

    CaseSensibility getDefaultCase();

    boolean isCapabilityReadwrite();

    boolean isCapabilityAutocomplete();

    boolean isCapabilityMonitoring();

    String getMinimumUrlString();

    String getMinimumDriverString();

    String getExampleUrl();

    String getDriverName();

    String getTitleLink();

    String getTitleText();

    /** True if the key is the one of this dialect or of a dialect it extends. */
    boolean is(String dialectKey);

    ResolvedDialect resolve(JdbcWrapper jdbc);

    /** The case the database gives to unquoted identifiers. */
    enum CaseSensibility {
        UPPER
    }

    /** The kind of a table recorded in the plug-in's table metadata. */
    enum TableType {
        SPREADSHEET, DELETED
    }
}
