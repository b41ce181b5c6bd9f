/*
 * Holds the permission manager for subclasses; the constructor also takes a TableManager and a
 * connector, but keeps only the permission manager.
 */
package com.lorrirel.base.rest;

import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.deprecated.TableManager;
import com.lorrirel.core.api.LorriRelConnector;

/** Base of the plug-in's REST resources outside the spreadsheets. */
public abstract class AbstractLorriRelResource {

    protected final LorriRelPermissionManager lorriRelPermissionManager;

    protected AbstractLorriRelResource(TableManager tableManager, LorriRelPermissionManager lorriRelPermissionManager, LorriRelConnector connector) {
        this.lorriRelPermissionManager = lorriRelPermissionManager;
    }
}
