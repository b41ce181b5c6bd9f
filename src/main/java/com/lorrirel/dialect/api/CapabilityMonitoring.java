/*
 * Declares the monitoring calls a dialect offers: running activity, locks, cursors and blocking
 * sessions, plus terminating a backend by its process id.
 */
package com.lorrirel.dialect.api;

import com.lorrirel.dialect.model.monitoring.Cursor;
import com.lorrirel.dialect.model.monitoring.Lock;
import com.lorrirel.dialect.model.monitoring.RunningQuery;

import java.util.List;
import java.util.Map;

public interface CapabilityMonitoring {


    List<RunningQuery> getMonitoringActivity(JdbcWrapper jdbc, Long pid);

    List<Lock> getMonitoringLocks(JdbcWrapper jdbc);

    List<Cursor> getMonitoringCursors(JdbcWrapper jdbc);

    List<Map<String, String>> getMonitoringBlockingActivity(JdbcWrapper jdbc);

    String monitoringTerminateBackend(JdbcWrapper jdbc, Long pid);
}
