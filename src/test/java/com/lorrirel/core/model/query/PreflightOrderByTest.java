package com.lorrirel.core.model.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.TransactionVoid;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;

/** The preflight of a query drops the parts of its ORDER BY whose column the query no longer returns. */
public class PreflightOrderByTest extends HostTestSupport {

    /** The space's schema, as the first read-write job creates it. */
    @BeforeClass
    public static void schema() throws Exception {
        host().getContainer().get(LorriRelConnector.class).execute(Context.bySpace("DS"), Mode.READ_WRITE, new TransactionVoid() {
            @Override
            public void run(OpenConnection cnx) {
            }
        });
    }

    @Test
    public void anOrderByOnAColumnTheQueryDoesNotReturnIsDropped() throws Exception {
        Response preview = call("POST", "/rest/lorrirel/1.0/space:DS/QUERY-/data/preview?orderby=GONE%20DESC,%20B%20DESC", "admin",
                "{\"sql\":\"SELECT * FROM (VALUES (1, 2), (3, 4)) AS T(A, B)\"}");
        assertEquals(preview.body, 200, preview.status);
        assertTrue(preview.body, preview.body.contains("\"orderBy\":\"B DESC\""));
        assertTrue(preview.body, preview.body.contains("[[[\"1\",\"1\"],[\"\",\"\"],[\"3\",\"3\"],[\"4\",\"4\"]],"));
    }
}
