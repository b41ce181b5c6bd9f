/*
 * Holds the Context passed in as a public final field; unlike the table events, it does not extend
 * DatabaseChangeEvent.
 */
package com.lorrirel.core.api.model.events;

import com.lorrirel.core.model.Context;

public class DatasourceUpdatedEvent {
    /** Context being updated. */
    public final Context context;

    public DatasourceUpdatedEvent(Context context) {
        this.context = context;
    }
}
