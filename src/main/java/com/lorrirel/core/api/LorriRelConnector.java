package com.lorrirel.core.api;

import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.events.DatasourceUpdatedEvent;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.DDLDialect;

/** Opens the connection of a context and runs transactions on it. */
public interface LorriRelConnector {

    /** Runs the transaction on a connection of the context and returns its result; RuntimeExceptions pass unchanged. */
    <T> T execute(Context context, Mode mode, Transaction<T> transaction);

    /** The effective details of the context (own, inherited or factory), or null if none. */
    ConnectionDetails getConnectionDetails(Context context);

    DDLDialect getDialect(Context context);

    /** Stores the factory datasource if no configuration exists yet. */
    void initializeConfiguration();

    void clearCache();

    void on(DatasourceUpdatedEvent event);
}
