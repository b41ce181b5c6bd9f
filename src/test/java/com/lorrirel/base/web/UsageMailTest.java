/*
 * Completes the setup twice, then reads each file in the mail folder under the home directory and
 * keeps the ones whose text starts with the usage-statistics recipient and subject. Exactly one
 * such mail must exist, and it must carry version 1.0.0 and the FIRST_INSTALL reason.
 */
package com.lorrirel.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.google.common.collect.Lists;
import com.lorrirel.HostTestSupport;
import com.lorrirel.spi.SpiUtils;

/** The usage statistics are mailed once, when the administrator completes the setup. */
public class UsageMailTest extends HostTestSupport {
    @Test
    public void completingTheSetupMailsTheUsageStatisticsOnce() throws Exception {
        completeSetup();
        // The second completion is what tests the once rule: it must not add another statistics
        // mail.
        completeSetup();

        List<String> usageMails = Lists.newArrayList();
        // The mail folder must exist by now, because listFiles gives null for a missing directory
        // and the loop would then throw.
        for (File file : new File(host().getContainer().get(SpiUtils.class).getConfluenceHome(), "mail").listFiles()) {
            String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The match includes the newline between the header lines, so other mails in the
            // folder are left out of the count.
            if (mail.startsWith("To: auto-usage@statistics.example\nSubject: Usage statistics\n")) {
                usageMails.add(mail);
            }
        }
        assertEquals(1, usageMails.size());
        assertTrue(usageMails.get(0), usageMails.get(0).contains("\"lorriRelVersion\": \"1.0.0\"") && usageMails.get(0).contains("\"statsReason\": \"FIRST_INSTALL\""));
    }
}
