package com.lorrirel.base.persistence;

import com.lorrirel.base.web.UsageService;

/**
 * Persistence managers whose stored entities can be counted into usage statistics.
 */
public interface StatisticablePersistenceManager {

    /**
     * Parses the whole query collection of this instance, and fills the parameters. 
     */
    void fillStats(UsageService.UsageStats stats);

}
