/*
 * Pairs a non-null Query with per-run settings: a timeout, a row cap, two display flags and a map
 * of user parameter values keyed by name. Callers fill the map through setUserParameterValue
 * before the instance is used.
 */
package com.lorrirel.core.model.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Stuff required to execute a Query + the data to actually execute the query with.
 */
public class QueryInstance {
    private final Query query;
    /**
     * Starts empty and is handed out mutably by getUserParameterValues; putting an existing key
     * again overwrites the earlier value.
     */
    private final Map<String, String> userParameterValues = Maps.newHashMap();
    private Long timeout;
    private Integer maxRows;
    private boolean hideRedCell;
    private boolean hideHeaders;

    public QueryInstance(Query query, Long timeout, Integer maxRows, boolean hideRedCell, boolean hideHeaders) {
        // A null query fails here with a NullPointerException whose message is "query".
        this.query = Preconditions.checkNotNull(query, "query");
        // A null argument falls back to the query's timeout, e.g. null with a query timeout of 30
        // gives 30. A later setTimeout stores its value as given, with no fallback.
        this.timeout = timeout != null ? timeout : query.getTimeout();
        this.maxRows = maxRows;
        this.hideRedCell = hideRedCell;
        this.hideHeaders = hideHeaders;
    }

    public Query query() {
        return query;
    }

    public Map<String, String> getUserParameterValues() {
        return userParameterValues;
    }

    public void setUserParameterValue(String key, String value) {
        userParameterValues.put(key, value);
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public boolean isHideRedCell() {
        return hideRedCell;
    }

    public void setHideRedCell(boolean hideRedCell) {
        this.hideRedCell = hideRedCell;
    }

    public boolean isHideHeaders() {
        return hideHeaders;
    }

    public void setHideHeaders(boolean hideHeaders) {
        this.hideHeaders = hideHeaders;
    }
}
