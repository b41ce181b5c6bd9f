/*
 * Declares row-level reads, writes, inserts and deletes plus type mapping for a dialect. Each
 * method takes the connection wrapper explicitly, and AbstractDDLDialect.resolve supplies it once
 * per resolved view.
 */
package com.lorrirel.dialect.api;

import com.google.common.base.Function;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

public interface CapabilityDataManagement {
    <T> List<T> readData(JdbcWrapper jdbc, String tablename, String selectFields, String whereClause, String order, Long limit, Long offset, String pkvalue, ResultSetExtractor resultSetReader);

    /**
     * fromSqlType and toSqlType convert between an integer SQL type code and the model's DataType.
     */
    DDLColumn.DataType fromSqlType(JdbcWrapper jdbc, Integer sqlType);

    int toSqlType(JdbcWrapper jdbc, DDLColumn.DataType type);

    Integer writeData(JdbcWrapper jdbc, String tablename, List<String> colNamesList, List<Object> arguments, String pkvalue);

    String insertData(JdbcWrapper jdbc, String tablename, List<String> colNamesList, List<Object> arguments);

    int removeData(JdbcWrapper jdbc, String tablename, String pkvalue);

    void executeRowMetadataUpgradeTask(JdbcWrapper jdbc, boolean includeNulls, String tableName, Function<Tuple<String, String>, String> transformation);

}
