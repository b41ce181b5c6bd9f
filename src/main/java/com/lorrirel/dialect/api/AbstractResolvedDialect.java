/*
 * Base for resolved dialects that keep the concrete AbstractDDLDialect, expose it through
 * getDialect and forward template lookups to its query method.
 */
package com.lorrirel.dialect.api;

public abstract class AbstractResolvedDialect implements ResolvedDialect {
    protected final AbstractDDLDialect dialect;

    @Override
    public final DDLDialect getDialect() {
        return dialect;
    }

    protected AbstractResolvedDialect(AbstractDDLDialect dialect) {
        this.dialect = dialect;
    }

    public Renderable query(String query) {
        return dialect.query(query);
    }
}
