package com.lorrirel.base.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lorrirel.HostTestSupport;

/** The lorrirel-dialect module type: the HSQL module is offered, verified, where a datasource is set by hand. */
public class DialectModuleTypeTest extends HostTestSupport {

    @Test
    public void theHsqlDialectModuleIsOfferedAndVerified() throws Exception {
        Response page = get("/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action?activeTab=setup-db-manually", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<tr><td>HSQLDB</td><td>org.hsqldb.jdbcDriver</td><td>jdbc:hsqldb:file://ds1;hsqldb.tx=MVCC;shutdown=true</td><td>true</td></tr>"));
        assertTrue(page.body, page.body.contains("<option value=\"com.lorrirel.jdbc.dialect.HsqlDDLDialect\">HSQLDB</option>"));
    }
}
