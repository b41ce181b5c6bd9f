package com.lorrirel.core.api;

import com.lorrirel.core.model.query.QueryInstance;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

/** Totals of a saved query (v1, for the HTML table). */
public interface FormulaManager {

    Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, int fieldLength, QueryInstance query, SQLStatement sql);
}
