/*
 * Lists the formula functions for a connection, reruns a table's formulas for one row and its
 * data, and builds highlighted markup for a formula at a caret position.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.formulas.HtmlHighligherParser;
import com.lorrirel.core.formulas.functions.FunctionDefinition;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.formulas.Endpoint;

import java.util.List;

/** Cell formulas: the function list, running formulas after a change, and formula highlighting. */
public interface FormulaManager3 {

    List<FunctionDefinition> listFunctions(OpenConnection cnx);

    /**
     * The signature declares CircularFormulaException; forceReindex is passed along with the row
     * key and the data.
     */
    List<Endpoint> runFormulas(OpenConnection cnx, DDLTable table, List<String> columnList, Long pkvalue, String data, boolean forceReindex)
            throws CircularFormulaException;

    /**
     * caretPosition is an int position within the formula text.
     */
    HtmlHighligherParser.HtmlHighlighting buildMarkupForFormula(ResolvedDialect jdbc, DDLTable table, String column, String formula, int caretPosition);
}
