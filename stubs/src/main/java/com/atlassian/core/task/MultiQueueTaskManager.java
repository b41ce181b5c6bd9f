// Stand-in for the Atlassian core API (com.atlassian.core.task): only the members this plug-in calls.
package com.atlassian.core.task;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plug-in only queues mail, on the queue "mail". Instead of sending it, each mail item is written
 * at once to a file of its own under <Confluence home>/mail/: the To, Subject and Content-Type
 * lines, an empty line, then the body.
 */
public class MultiQueueTaskManager {

    private final File home;
    private final AtomicInteger count = new AtomicInteger();

    public MultiQueueTaskManager(BootstrapManager bootstrapManager) {
        this.home = new File(bootstrapManager.getConfluenceHome());
    }

    public void addTask(String queueName, ConfluenceMailQueueItem mail) {
        File directory = new File(home, queueName);
        directory.mkdirs();
        String text = "To: " + mail.getTo() + "\nSubject: " + mail.getSubject() + "\nContent-Type: " + mail.getMimeType() + "\n\n" + mail.getBody();
        try {
            Files.write(new File(directory, System.currentTimeMillis() + "-" + count.incrementAndGet() + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
