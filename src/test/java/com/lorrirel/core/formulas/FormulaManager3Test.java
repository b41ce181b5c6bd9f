/*
 * Stores a direct in-memory HSQLDB context for the class and fetches FormulaManager3 from the
 * container. Its calls run inside read-only transactions through inTransaction. The tests check
 * the signatures in the function list, and the markup, caret functions and first error produced
 * for three formulas. They also call RewriteColumnNameVisitor.apply directly, in the way a rename
 * would.
 */
package com.lorrirel.core.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.FormulaManager3;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.formulas.HtmlHighligherParser.HtmlHighlighting;
import com.lorrirel.core.formulas.functions.FunctionDefinition;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;

/** The formula editor's help: the function list and the highlighting of a formula (FormulaManager3, which no screen calls yet). */
public class FormulaManager3Test extends HostTestSupport {
    private static final Context CONTEXT = Context.byName("formula-help");
    private static FormulaManager3 formulas;

    @BeforeClass
    public static void datasource() throws Exception {
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDirect(CONTEXT, "org.hsqldb.jdbcDriver",
                "com.lorrirel.jdbc.dialect.HsqlDDLDialect", "jdbc:hsqldb:mem:formula-help", "SA", "", null, null, null, null, Mode.READ_WRITE));
        // Static, and set once here; all tests share it.
        formulas = host().getContainer().get(FormulaManager3.class);
    }

    @AfterClass
    public static void removeDatasource() throws Exception {
        // Disabled details replace the stored context, which removes it.
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDisabled(CONTEXT));
    }

    /**
     * Read-only is enough, because the calls only need the open connection's jdbc access.
     */
    private static <T> T inTransaction(Transaction<T> tx) throws Exception {
        return host().getContainer().get(LorriRelConnector.class).execute(CONTEXT, Mode.READ_ONLY, tx);
    }

    @Test
    public void theFunctionListGivesEachFunctionWithItsSignature() throws Exception {
        List<String> signatures = inTransaction(new Transaction<List<String>>() {
            @Override
            public List<String> call(OpenConnection cnx) {
                List<String> result = Lists.newArrayList();
                for (FunctionDefinition function : formulas.listFunctions(cnx)) {
                    result.add(function.getSignature());
                }
                return result;
            }
        });
        // containsAll lets the list hold other functions besides these three.
        assertTrue(signatures.toString(), signatures.containsAll(Arrays.asList("SUM(NUMBER[])", "ROUND(NUMBER, NUMBER)", "IF(BOOLEAN, ANY, ANY)")));
    }

    @Test
    public void aFormulaIsHighlightedWithTheFunctionsAroundTheCaretAndItsFirstError() throws Exception {
        // The table exists only in memory and is passed directly to the markup builder; it is
        // never created in the database.
        final DDLTable table = new DDLTable(true, "orders", "Orders");
        table.setColumns(Lists.newArrayList(new DDLColumn("price", "Price", DDLColumn.DataType.NUMERIC), new DDLColumn("total", "Total", DDLColumn.DataType.NUMERIC)));
        List<HtmlHighlighting> highlighted = inTransaction(new Transaction<List<HtmlHighlighting>>() {
            @Override
            public List<HtmlHighlighting> call(OpenConnection cnx) {
                // Caret 9 falls on the M of SUM, which sits inside ROUND, so both functions are
                // current, outermost first. Caret 6 is just after SUM's parenthesis. Caret 0 is on
                // the equals sign.
                return Lists.newArrayList(formulas.buildMarkupForFormula(cnx.jdbc(), table, "total", "=ROUND(SUM(price[]), 2)", 9),
                        formulas.buildMarkupForFormula(cnx.jdbc(), table, "total", "=SUM(price[price > ])", 6),
                        formulas.buildMarkupForFormula(cnx.jdbc(), table, "total", "=price ~ + price", 0));
            }
        });
        // Each rule that matches adds a nested span whose classes name it. Literal text such as
        // brackets, commas and the closing parentheses stays outside the inner spans.
        assertEquals("<span class=\"subrule-value-function rule-value subrule-function-call rule-function-call\">ROUND(<span class=\"subrule-value-function"
                + " rule-value subrule-function-call rule-function-call\">SUM(<span class=\"subrule-value-range rule-value subrule-range-all rule-range\">"
                + "<span class=\"subrule-column-identifier rule-column-identifier\">price</span>[]</span>)</span>, <span class=\"subrule-value-literal"
                + " rule-value subrule-literal-value-number rule-literal subrule-number rule-number\">2</span>)</span>", highlighted.get(0).markup);
        assertEquals(Arrays.asList("ROUND", "SUM"), highlighted.get(0).currentFunctions);
        assertNull(highlighted.get(0).errorMessage);
        // The > of the unfinished condition is HTML-escaped in the markup.
        assertTrue(highlighted.get(1).markup, highlighted.get(1).markup.contains("&gt;"));
        // The condition has no right operand, so the parser stops at the closing bracket.
        assertTrue(highlighted.get(1).errorMessage, highlighted.get(1).errorMessage.startsWith("']' is incorrect. Expected something like:"));
        // The lexer skips the unknown character, which is put back once, in its place
        assertEquals("price ~ + price", highlighted.get(2).markup.replaceAll("<[^>]*>", ""));
    }

    /** No job renames a column yet (the REST update ignores columns): the rewrite is called as the rename would call it. */
    @Test
    public void aColumnOrTableRenameRewritesTheFormulaAndKeepsItsSpacing() {
        // Renaming orders.price rewrites both the bare price and orders.price in a formula on
        // orders. customers.price and all spacing stay as they are.
        assertEquals("=SUM( cost[qty  >  1] )  +  orders.cost * customers.price",
                RewriteColumnNameVisitor.apply("orders", "=SUM( price[qty  >  1] )  +  orders.price * customers.price", "orders.price", "orders.cost"));
        // A table rename given as a prefix with a trailing dot rewrites the qualified lookup and
        // keeps the spaces inside the brackets.
        assertEquals("=clients.name[ customer ]", RewriteColumnNameVisitor.apply("orders", "=customers.name[ customer ]", "customers.", "clients."));
    }
}
