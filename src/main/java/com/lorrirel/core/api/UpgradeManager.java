package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;

/** Creates and upgrades the plug-in's system tables in a schema. */
public interface UpgradeManager {

    /** Versions of the system tables, oldest first; the last one is the current version. */
    enum SchemaVersion {
        NONE, V1, V2, V3;

        public static SchemaVersion current() {
            return values()[values().length - 1];
        }
    }

    /**
     * Reads the version stored in the schema of the connection and brings it to the current one.
     * Throws UnkownSchemaVersionException for a newer version, NeedsUpgradeException for an older
     * one on a read-only datasource. Returns the version of the schema afterwards.
     */
    SchemaVersion upgrade(OpenConnection cnx);
}
