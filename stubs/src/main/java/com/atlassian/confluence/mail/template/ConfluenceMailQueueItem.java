// Stand-in for Confluence's API (com.atlassian.confluence.mail.template): only the members this plug-in and the host's MultiQueueTaskManager call.
package com.atlassian.confluence.mail.template;

/** A mail waiting to be sent. */
public class ConfluenceMailQueueItem {

    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }
}
