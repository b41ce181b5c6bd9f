package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;

/** Work run by {@link LorriRelConnector#execute} on one open connection. */
public abstract class Transaction<T> {

    public abstract T call(OpenConnection cnx) throws Exception;
}
