/*
 * Declares storage of saved entities of three kinds, addressed by kind plus either a numeric or a
 * string id, together with the upgrade step that creates their table.
 */
package com.lorrirel.dialect.api;

import com.lorrirel.spi.models.Tuple;

import java.util.List;

public interface CapabilityEntities {
    void upgradeTask3_createEntitiesTable(JdbcWrapper jdbc);

    int saveEntity(JdbcWrapper jdbc, EntityType entityType, Integer id, String key, String label, String lastModified, String sql, String content, boolean create);

    /**
     * Each stored entity is one of these three kinds, which is passed with every save, lookup and
     * delete.
     */
    enum EntityType {
        QUERY,
        JOINT_TABLE,
        SPREADSHEET;
    }

    Tuple.Truple<Integer, EntityType, String> getEntity(JdbcWrapper jdbc, EntityType entityType, int id);
    Tuple.Truple<Integer, EntityType, String> getEntity(JdbcWrapper jdbc, EntityType entityType, String id);

    List<Tuple.Truple<Integer, String, String>> getEntities(JdbcWrapper jdbc, EntityType entityType);

    void deleteEntity(JdbcWrapper jdbc, EntityType entityType, String id);

    void deleteEntity(JdbcWrapper jdbc, EntityType entityType, int id);


}
