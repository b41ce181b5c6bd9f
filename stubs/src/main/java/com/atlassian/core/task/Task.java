// Stand-in for the Atlassian core API (com.atlassian.core.task): only what this plug-in uses.
package com.atlassian.core.task;

/** Work queued on the MultiQueueTaskManager. */
public interface Task {
}
