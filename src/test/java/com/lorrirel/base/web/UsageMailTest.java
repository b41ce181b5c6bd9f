package com.lorrirel.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.model.Context;
import com.lorrirel.spi.SpiUtils;

/** The usage statistics are mailed once, when the administrator completes the setup. */
public class UsageMailTest extends HostTestSupport {
    private static final String SETUP = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup";
    private static ConnectionDetails globalBefore;

    @BeforeClass
    public static void rememberGlobalDatasource() throws Exception {
        globalBefore = persister().getConnection(Context.DEFAULT_CONTEXT);
    }

    @AfterClass
    public static void restoreGlobalDatasource() throws Exception {
        persister().updateConnectionDetails(globalBefore != null ? globalBefore : ConnectionDetails.createInherit(Context.DEFAULT_CONTEXT, null));
    }

    private static ConfigurationPersister persister() throws Exception {
        return host().getContainer().get(ConfigurationPersister.class);
    }

    @Test
    public void completingTheSetupMailsTheUsageStatisticsOnce() throws Exception {
        completeSetup();
        // The database step: the global datasource set by hand, here the host's JNDI DataSource
        String token = token(SETUP + ".action?activeTab=setup-db-manually", "admin");
        post(SETUP + "-save-database.action", "admin", "atl_token=" + token
                + "&dataSourceType=jndi&dataSourceJndi=java:comp/env/jdbc/lorrirel&dataSourceDialect=com.lorrirel.jdbc.dialect.HsqlDDLDialect");
        get(SETUP + ".action", "admin");

        List<String> usageMails = Lists.newArrayList();
        for (File file : new File(host().getContainer().get(SpiUtils.class).getConfluenceHome(), "mail").listFiles()) {
            String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (mail.startsWith("To: auto-usage@statistics.example\nSubject: Usage statistics\n")) {
                usageMails.add(mail);
            }
        }
        assertEquals(1, usageMails.size());
        assertTrue(usageMails.get(0), usageMails.get(0).contains("\"lorriRelVersion\": \"1.0.0\"") && usageMails.get(0).contains("\"statsReason\": \"FIRST_INSTALL\""));
    }
}
