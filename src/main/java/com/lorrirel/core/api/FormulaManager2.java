/*
 * Each getTotals variant returns a Tuple that pairs a possible JdbcException with a list of
 * (Integer, String, String) triples, computed over a whole dynamic table, with a count, or for
 * named columns; developFormula returns a formula for a column as a new string.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

/** Totals of dynamic tables, and column formulas. */
public interface FormulaManager2 {

    Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable, int count);

    Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable);

    Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable, List<String> columnNames);

    String developFormula(DDLColumn column, String formula);
}
