/*
 * Adapts a void run(cnx) to Transaction<Void> so that execute can run it, always returning null.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;

/** A {@link Transaction} without a result. */
public abstract class TransactionVoid extends Transaction<Void> {

    public abstract void run(OpenConnection cnx) throws Exception;

    @Override
    public final Void call(OpenConnection cnx) throws Exception {
        run(cnx);
        return null;
    }
}
