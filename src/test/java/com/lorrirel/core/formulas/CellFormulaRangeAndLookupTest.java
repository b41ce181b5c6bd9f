package com.lorrirel.core.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;
import com.lorrirel.base.api.LorriRelModuleInterface2;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.spi.models.Tuple;

/** Cell formulas over a range with a condition and a lookup on another table, edited through the data REST API. */
public class CellFormulaRangeAndLookupTest extends HostTestSupport {
    private static final String PREMIUM = "com.lorrirel.lorrirel-plugin:base-plugin-interface";
    private static final String DS = "/rest/lorrirel/1.0/space:DS/";

    @BeforeClass
    public static void licensed() throws Exception {
        completeSetup();
        host().getPluginAccessor().addModule(PREMIUM, new LorriRelModuleInterface2() {
            public List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> getSpreadsheetNames(Context context) { return null; }
            public long getLicenseType() { return 1; }
            public String getSEN() { return null; }
        });
    }

    @AfterClass
    public static void unlicensed() throws Exception {
        host().getPluginAccessor().removeModule(PREMIUM);
    }

    @Test
    public void aRangeAndALookupRunAsSqlAndAgainWhenARowTheyReadChanges() throws Exception {
        call("PUT", DS + "T4_CUSTOMERS", "admin", "{\"name\":\"T4_CUSTOMERS\",\"columns\":[{\"name\":\"NAME\",\"type\":\"VARCHAR\",\"length\":20}]}");
        call("POST", DS + "T4_CUSTOMERS/data", "admin", "[[[\"\"],[\"Ada\"]],[[\"\"],[\"Bob\"]]]");
        call("PUT", DS + "T4_ORDERS", "admin", "{\"name\":\"T4_ORDERS\",\"columns\":[{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"QTY\",\"type\":\"INTEGER\"},"
                + "{\"name\":\"CUSTOMER\",\"type\":\"INTEGER\"},{\"name\":\"BUYER\",\"type\":\"VARCHAR\",\"length\":20},{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
        call("POST", DS + "T4_ORDERS/data", "admin", "[[[\"\"],[\"10\"],[\"1\"],[\"2\"],[\"\"],[\"\"]],[[\"\"],[\"20\"],[\"2\"],[\"1\"],[\"\"],[\"\"]],[[\"\"],[\"30\"],[\"3\"],[\"1\"],[\"\"],[\"\"]]]");
        // Row 1: the sum of the prices of the rows with more than one item, and the name of its customer
        Response formulas = call("PUT", DS + "T4_ORDERS/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=SUM(PRICE[QTY > 1])\\\"},"
                + "\\\"c_BUYER\\\":{\\\"formula\\\":\\\"=T4_CUSTOMERS.NAME[CUSTOMER]\\\"}}\"],[\"10\"],[\"1\"],[\"2\"],[\"\"],[\"\"]]");
        assertEquals(formulas.body, 206, formulas.status);
        assertTrue(formulas.body, formulas.body.contains("\"Bob\"],[\"50\",\"50\"]]"));
        // Another row leaves the range, and another table's row is renamed
        Response edited = callJson("PUT", DS + "T4_ORDERS/data/3", "admin", "[[\"0\"]]", "X-COL-NAMES", "QTY");
        assertTrue(edited.body, edited.body.contains("\"Bob\"],[\"20\",\"20\"]]"));
        callJson("PUT", DS + "T4_CUSTOMERS/data/2", "admin", "[[\"Bea\"]]", "X-COL-NAMES", "NAME");
        String read = get(DS + "T4_ORDERS/data/1", "user").body;
        assertTrue(read, read.contains("\"Bea\"],[\"20\",\"20\"]]"));
    }
}
