/*
 * Re-indexes formulas stored in a row's JSON metadata, runs the formulas affected by a change, and
 * builds highlighted markup for editing a formula. runFormulas can first rebuild the dependency
 * index through updateDependencyIndex, which parses formulas with parseAndIndexFormulas and saves
 * each reference found by ExtractDependenciesVisitor. It then gathers the dependent formulas of
 * the changed cells and runs each one through execute. execute translates the formula to SQL with
 * ToSqlVisitor over a DialectBasedTableAccessor, which receives this manager, and hands the SQL to
 * the dialect.
 */
package com.lorrirel.core.formulas;

import com.google.api.client.util.Lists;
import com.google.common.collect.Iterables;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lorrirel.core.api.FormulaManager3;
import com.lorrirel.core.api.exception.FormulaExecutionException;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.formulas.functions.FunctionDefinition;
import com.lorrirel.core.formulas.functions.Functions;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;
import com.lorrirel.spi.SpiUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class FormulaManager3Impl implements FormulaManager3 {

    protected static final Logger log = LoggerFactory.getLogger(FormulaManager3Impl.class);

    private final SpiUtils spiUtils;
    private final Functions functions = new Functions();

    public FormulaManager3Impl(SpiUtils spiUtils) {
        this.spiUtils = spiUtils;
    }

    @Override
    public List<FunctionDefinition> listFunctions(OpenConnection cnx) {
        return functions.listFunctions();
    }


    public Functions getFunctions(){
        return functions;
    }

    /**
     * Returns the endpoints it executed, in execution order: formulas re-indexed from data come
     * first, then formulas linked in the ORIGIN role to the changed cells. A null columnList looks
     * up the whole row, e.g. Endpoint(table, null, 42). Otherwise one lookup is made per listed
     * column, and the results are appended in list order.
     */
    @Override
    public List<Endpoint> runFormulas(OpenConnection cnx, DDLTable table, List<String> columnList, Long pkvalue, String data, boolean forceReindex)
            throws CircularFormulaException {
        List<Endpoint> fullList;

        ResolvedDialect jdbc = cnx.jdbc();

        fullList = Lists.newArrayList();

        // Re-indexing runs before the lookup below, so the lookup already sees the dependencies
        // just saved. With data null and forceReindex false, the index is left untouched.
        if (data != null || forceReindex) {
            List<Endpoint> formulas = updateDependencyIndex(table, columnList, pkvalue, data, jdbc);
            fullList.addAll(formulas);
        }

        if (columnList == null) {
            fullList.addAll(jdbc.listFormulaDependencies(new Endpoint(table.getName(), null, pkvalue), FormulaDependency.EndpointRole.ORIGIN, true,true));
        } else {
            for (String columnName : columnList) {
                fullList.addAll(jdbc.listFormulaDependencies(new Endpoint(table.getName(), columnName, pkvalue), FormulaDependency.EndpointRole.ORIGIN, true,true));
            }
        }

        // Each formula runs against the definition of its own table, read fresh for every endpoint
        // rather than taken from the table that changed.
        for (Endpoint formula : fullList) {
            String tableName = formula.getTableName();
            DDLTable tableDef = cnx.jdbc().readTableDefinition(tableName, false);
            execute(jdbc, tableDef, formula);
        }

        return fullList;
    }



    /**
     * A table or column that no longer exists is logged and skipped without an exception, so the
     * loop in runFormulas goes on. A JdbcException, by contrast, is rethrown as a
     * FormulaExecutionException carrying the endpoint, which ends that loop.
     */
    private void execute(ResolvedDialect jdbc, DDLTable table, Endpoint endpoint) {

        // If the table has been deleted in the meantime, we can't execute the formula
        DDLTable tableDefinition = jdbc.readTableDefinition(endpoint.getTableName(), false);
        if (tableDefinition == null) {
            log.error("Error while executing a formula. The table " + endpoint.getTableName() + " doesn't exist anymore.");
            return;
        } else {
            // If the column has been deleted, don't execute either
            if (tableDefinition.getColumnByName(endpoint.getColumnName()) == null) {
                log.error("Error while executing a formula. The column " + endpoint.getTableName() + "." + endpoint.getColumnName() + " doesn't exist anymore.");
                return;
            }
        }

        // The accessor targets the endpoint's column on the table passed in, and ToSqlVisitor
        // translates the formula through it.
        AbstractTableAccessor tableAccessor = buildTableAccessor(jdbc, table, endpoint.getColumnName());

        String sql = ToSqlVisitor.apply(tableAccessor, spiUtils, endpoint.getFormula());

        try {
            jdbc.executeFormula(endpoint, sql);
        } catch (JdbcException jdbce) {
            throw new FormulaExecutionException(endpoint, jdbce);
        }
    }

    /**
     * Nothing is saved or executed here. A blank formula throws, and otherwise the first error
     * collected while parsing comes back in the result's errorMessage.
     */
    @Override
    public HtmlHighligherParser.HtmlHighlighting buildMarkupForFormula(ResolvedDialect jdbc, DDLTable table, String column, String formula, int caretPosition) {
        AbstractTableAccessor tableAccessor = buildTableAccessor(jdbc, table, column);
        return HtmlHighligherParser.apply(tableAccessor, spiUtils, formula, caretPosition);
    }

    private AbstractTableAccessor buildTableAccessor(ResolvedDialect jdbc, DDLTable table, String targetColumn) {
        return new DialectBasedTableAccessor(this, table, jdbc, targetColumn);
    }

    /**
     * Removing first means a formula that was deleted, or no longer references a cell, leaves no
     * stale dependency behind, since only the references found now are saved back.
     */
    private List<Endpoint> updateDependencyIndex(DDLTable table, List<String> columnList, Long pkvalue, String data, ResolvedDialect jdbc) {
        // First, we delete the existing formula dependencies
        if (columnList == null) {
            jdbc.removeFormulaDependencies(new Endpoint(table.getName(), null, pkvalue), FormulaDependency.EndpointRole.DESTINATION);
        } else {
            for (String columnName : columnList) {
                jdbc.removeFormulaDependencies(new Endpoint(table.getName(), columnName, pkvalue), FormulaDependency.EndpointRole.DESTINATION);
            }
        }

        List<Endpoint> formulas = Lists.newArrayList();

        // The given data is parsed, restricted to columnList, only when both the row id and the
        // JSON are known. Otherwise the stored POSITION metadata is read instead: for one row, or
        // for every row when pkvalue is null. In that case all columns are used, because
        // columnList is not passed on.
        if (pkvalue != null && data != null) {
            formulas.addAll(parseAndIndexFormulas(table, columnList, pkvalue, data));
        } else {

            DDLDialect dialect = jdbc.getDialect();

            String quotedID = dialect.quoteEntityName("ID");
            String quotedPOSITION = dialect.quoteEntityName("POSITION");

            // If we don't have a pkvalue, or we don't have data content, we need to read the existing metadata.
            String whereClause = quotedPOSITION + " IS NOT NULL";
            if (pkvalue != null) {
                whereClause = whereClause + " AND " + quotedID + "=" + pkvalue;
            }

            jdbc.readData(table.getName(), quotedID + ", " + quotedPOSITION, whereClause, null, null, null, null, new ResultSetExtractor() {

                @Override
                public Object extractData(ResultSet rs) throws SQLException, DataAccessException {

                    while (rs.next()) {
                        // The columns are read back by their unquoted names. wasNull refers to the
                        // last read, the POSITION string, not the ID.
                        Long id = rs.getLong("ID");
                        String rowMetadata = rs.getString("POSITION");
                        if (rs.wasNull()) {
                            continue;
                        }

                        formulas.addAll(parseAndIndexFormulas(table, null, id, rowMetadata));
                    }

                    return null;
                }
            });
        }

        // Now, for all the new formulas, we need to find all the dependencies
        for (Endpoint formula : formulas) {
            // Each reference becomes a FormulaDependency built with the referenced endpoint first
            // and the formula second.
            List<Endpoint> dependencies = ExtractDependenciesVisitor.apply(formula.getFormula(), formula.getTableName(), formula.getColumnName(), formula.getRowId(), spiUtils);
            // And save them
            for (Endpoint dependent : dependencies) {
                jdbc.saveFormulaDependency(new FormulaDependency(dependent, formula));
            }
        }

        return formulas;
    }

    /**
     * Expects a JSON object keyed by c_ plus the column name, where each value is an object
     * holding a string formula. E.g. {"c_PRICE":{"formula":"=QTY*2"}} with columnList null, on a
     * table that has PRICE, yields Endpoint(table, PRICE, rowId, =QTY*2). Blank data, malformed or
     * non-object JSON, non-object column entries, and blank or non-primitive formulas add nothing
     * instead of failing. rowId is a primitive, which is why the caller checks pkvalue for null
     * first.
     */
    private List<Endpoint> parseAndIndexFormulas(DDLTable table, List<String> columnList, long rowId, String data) {
        List<Endpoint> formulas = Lists.newArrayList();

        if (StringUtils.isNotBlank(data)) {
            try {
                // Parse the JSON. If it's valid, we read all the formulas in it.
                JsonParser parser = new JsonParser();
                JsonElement tree = parser.parse(data);
                if (tree instanceof JsonObject) {
                    if (columnList == null) {
                        // Null means every column of the table. The reassignment is local, so the
                        // caller's argument is not changed.
                        columnList = Lists.newArrayList(Iterables.transform(table.getColumns(), DDLColumn.getColumnNames()));
                    }

                    for (String columnName : columnList) {
                        JsonElement columnDetails = ((JsonObject) tree).get("c_" + columnName);
                        if (columnDetails instanceof JsonObject) {
                            JsonElement formula = ((JsonObject) columnDetails).get("formula");
                            if (formula != null && formula.isJsonPrimitive()) {
                                String formulaString = formula.getAsString();
                                if (StringUtils.isNotBlank(formulaString)) {
                                    formulas.add(new Endpoint(table.getName(), columnName, rowId, formulaString));
                                }
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                // POSITION is not in JSON. Just ignore it.
            }
        }

        return formulas;
    }
}
