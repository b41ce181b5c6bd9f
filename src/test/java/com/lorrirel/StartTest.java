/*
 * Smoke test that requests the space DS page as admin and checks it answers 200 with a link to the
 * space's index.action.
 */
package com.lorrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTestSupport {

    @Test
    public void theHostStartsWithThePluginAndServesTheSpacePage() throws Exception {
        Response page = get("/display/DS", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("index.action?key=DS"));
    }
}
