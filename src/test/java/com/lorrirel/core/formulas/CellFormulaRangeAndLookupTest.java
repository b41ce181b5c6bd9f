/*
 * Completes the setup and adds the premium module once for the class. Each test then builds tables
 * in space DS through the REST data API and writes formulas into cells. In each posted row, the
 * first cell is either empty or the JSON of the formulas keyed by c_ plus the column name. The
 * rest of the row holds the column values in order. Each result cell comes back as a pair of equal
 * strings, and the tests look for these pairs in the response body.
 */
package com.lorrirel.core.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;

/** Cell formulas over a range with a condition and a lookup on another table, edited through the data REST API. */
public class CellFormulaRangeAndLookupTest extends HostTestSupport {
    private static final String DS = "/rest/lorrirel/1.0/space:DS/";

    @BeforeClass
    public static void licensed() throws Exception {
        // The setup must be completed before the module is added.
        completeSetup();
        addPremiumModule();
    }

    @AfterClass
    public static void unlicensed() throws Exception {
        removePremiumModule();
    }

    @Test
    public void aRangeAndALookupRunAsSqlAndAgainWhenARowTheyReadChanges() throws Exception {
        call("PUT", DS + "T4_CUSTOMERS", "admin", "{\"name\":\"T4_CUSTOMERS\",\"columns\":[{\"name\":\"NAME\",\"type\":\"VARCHAR\",\"length\":20}]}");
        // Customers Ada and Bob get row ids 1 and 2; the lookup below relies on this order.
        call("POST", DS + "T4_CUSTOMERS/data", "admin", "[[[\"\"],[\"Ada\"]],[[\"\"],[\"Bob\"]]]");
        call("PUT", DS + "T4_ORDERS", "admin", "{\"name\":\"T4_ORDERS\",\"columns\":[{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"QTY\",\"type\":\"INTEGER\"},"
                + "{\"name\":\"CUSTOMER\",\"type\":\"INTEGER\"},{\"name\":\"BUYER\",\"type\":\"VARCHAR\",\"length\":20},{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
        // Orders as (PRICE, QTY, CUSTOMER): row 1 is (10, 1, 2), row 2 is (20, 2, 1) and row 3 is
        // (30, 3, 1).
        call("POST", DS + "T4_ORDERS/data", "admin", "[[[\"\"],[\"10\"],[\"1\"],[\"2\"],[\"\"],[\"\"]],[[\"\"],[\"20\"],[\"2\"],[\"1\"],[\"\"],[\"\"]],[[\"\"],[\"30\"],[\"3\"],[\"1\"],[\"\"],[\"\"]]]");
        // Row 1: ten times the sum of the prices of the rows with more than one item, plus the items of row 2, and the name of its customer
        Response formulas = call("PUT", DS + "T4_ORDERS/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=SUM(PRICE[QTY > 1]) * 10 + QTY[2]\\\"},"
                + "\\\"c_BUYER\\\":{\\\"formula\\\":\\\"=T4_CUSTOMERS.NAME[CUSTOMER]\\\"}}\"],[\"10\"],[\"1\"],[\"2\"],[\"\"],[\"\"]]");
        // A status of 206 is expected here, and the body is printed if it differs.
        assertEquals(formulas.body, 206, formulas.status);
        // TOTAL is (20 + 30) * 10 + 2 = 502, because rows 2 and 3 have QTY > 1 and QTY[2] is 2.
        // BUYER is the name of customer 2, which is Bob.
        assertTrue(formulas.body, formulas.body.contains("\"Bob\"],[\"502\",\"502\"]]"));
        // Another row leaves the range, and another table's row is renamed
        Response edited = callJson("PUT", DS + "T4_ORDERS/data/3", "admin", "[[\"0\"]]", "X-COL-NAMES", "QTY");
        // With row 3's QTY set to 0, only row 2 stays in the range: 20 * 10 + 2 = 202.
        assertTrue(edited.body, edited.body.contains("\"Bob\"],[\"202\",\"202\"]]"));
        callJson("PUT", DS + "T4_CUSTOMERS/data/2", "admin", "[[\"Bea\"]]", "X-COL-NAMES", "NAME");
        String read = get(DS + "T4_ORDERS/data/1", "user").body;
        // Renaming customer 2 in the other table changes BUYER as read back by a plain user, and
        // TOTAL is unchanged.
        assertTrue(read, read.contains("\"Bea\"],[\"202\",\"202\"]]"));
    }

    @Test
    public void theStoredDependenciesOfACellFormulaAreTheCellsItReads() throws Exception {
        call("PUT", DS + "T4_DEPS", "admin", "{\"name\":\"T4_DEPS\",\"columns\":[{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"QTY\",\"type\":\"INTEGER\"},"
                + "{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
        // T4_DEPS as (PRICE, QTY): row 1 is (2, 2) and row 2 is (5, 1).
        call("POST", DS + "T4_DEPS/data", "admin", "[[[\"\"],[\"2\"],[\"2\"],[\"\"]],[[\"\"],[\"5\"],[\"1\"],[\"\"]]]");
        // Same-row cell, range with a condition, a cell by row id, and a lookup (row id = QTY of this row): 20 + 3 + 1 + 5
        Response formula = call("PUT", DS + "T4_DEPS/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":"
                + "\\\"=PRICE * 10 + SUM(QTY[PRICE > 1]) + QTY[2] + T4_DEPS.PRICE[QTY]\\\"}}\"],[\"2\"],[\"2\"],[\"\"]]");
        // 2 * 10 = 20. SUM(QTY[PRICE > 1]) = 2 + 1 = 3. QTY[2] = 1. Row 1's QTY is 2, so the
        // lookup reads row 2's PRICE, which is 5. The total is 29.
        assertTrue(formula.body, formula.body.contains("[\"29\",\"29\"]"));
        List<Endpoint> read = host().getContainer().get(LorriRelConnector.class).execute(Context.bySpace("DS"), Mode.READ_ONLY, new Transaction<List<Endpoint>>() {
            @Override
            public List<Endpoint> call(OpenConnection cnx) {
                // Lists the endpoints that TOTAL of row 1 depends on, with that cell given as the
                // destination.
                return cnx.jdbc().listFormulaDependencies(new Endpoint("T4_DEPS", "TOTAL", 1L), FormulaDependency.EndpointRole.DESTINATION, false, false);
            }
        });
        // The range and its condition give the entries with a null row; the same-row, by-id and
        // lookup reads give the ones with a row number. Comparing sets ignores order and
        // duplicates.
        assertEquals(Sets.newHashSet("T4_DEPS.PRICE#1", "T4_DEPS.PRICE#null", "T4_DEPS.QTY#null", "T4_DEPS.QTY#2", "T4_DEPS.QTY#1"),
                Sets.newHashSet(Lists.transform(read, Functions.toStringFunction())));
        // In a range on another table, the condition's column is that table's: a change there runs the formula again
        call("PUT", DS + "T4_SUM", "admin", "{\"name\":\"T4_SUM\",\"columns\":[{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
        call("POST", DS + "T4_SUM/data", "admin", "[[[\"\"],[\"\"]]]");
        // Only row 1 has QTY > 1 at first, so the sum starts at 2.
        call("PUT", DS + "T4_SUM/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=SUM(T4_DEPS.PRICE[QTY > 1])\\\"}}\"],[\"\"]]");
        callJson("PUT", DS + "T4_DEPS/data/2", "admin", "[[\"3\"]]", "X-COL-NAMES", "QTY");
        String sum = get(DS + "T4_SUM/data/1", "user").body;
        // After row 2's QTY becomes 3, both rows are in the range: 2 + 5 = 7.
        assertTrue(sum, sum.contains("[\"7\",\"7\"]"));
    }

    @Test
    public void typedFunctionsRunAndAFormulaKeyHoldingNoTextIsNoFormula() throws Exception {
        call("PUT", DS + "T4_MISC", "admin", "{\"name\":\"T4_MISC\",\"columns\":[{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"NAME\",\"type\":\"VARCHAR\",\"length\":20},"
                + "{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
        call("POST", DS + "T4_MISC/data", "admin", "[[[\"\"],[\"10\"],[\"Ada\"],[\"\"]],[[\"\"],[\"20\"],[\"Bob\"],[\"\"]]]");
        // AS_BOOLEAN is a condition, and a condition typed ANY filters a range
        Response formulas = call("PUT", DS + "T4_MISC/data/2", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":"
                + "\\\"=IF(AS_BOOLEAN('yes'), SUM(PRICE[SQL('PRICE > 15')]), 0)\\\"}}\"],[\"20\"],[\"Bob\"],[\"\"]]");
        // AS_BOOLEAN('yes') makes the IF take its first branch, and the SQL condition keeps only
        // the 20 of row 2.
        assertTrue(formulas.body, formulas.body.contains("[\"20\",\"20\"]]]"));
        // A formula key set to null writes no formula, so NAME simply takes the value Al.
        Response nullFormula = call("PUT", DS + "T4_MISC/data/1", "admin", "[[\"{\\\"c_NAME\\\":{\\\"formula\\\":null}}\"],[\"10\"],[\"Al\"],[\"\"]]");
        assertTrue(nullFormula.body, nullFormula.body.contains("\"Al\"]"));
    }
}
