/*
 * Saved queries are found, saved and deleted through a Context, while joint tables work on an
 * already open connection. The name listings return (String, String) tuples instead of full
 * objects.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.api.CapabilityEntities.EntityType;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

/** Stores saved queries and joint tables. */
public interface QueryPersistenceManager {

    List<Query> findAll(Context context);

    /**
     * The entity type and the numeric id together select the query.
     */
    Query findById(Context context, EntityType type, int id);

    List<Tuple<String, String>> findAllNames(Context context);

    /**
     * updateMetadata is a flag passed with each save, for queries and joint tables alike.
     */
    Query saveQuery(Context context, Query query, boolean updateMetadata);

    void deleteQuery(Context context, Query query);

    <T> T from(Integer id, EntityType type, String serialized);

    List<Tuple<String, String>> findAllNamesJointTable(OpenConnection cnx);

    Query saveJointTable(OpenConnection cnx, JointTable jointTable, boolean updateMetadata);

    void deleteJointTable(OpenConnection cnx, JointTable jointTable);
}
