package com.lorrirel.base.deprecated;

/**
 * The grouping asked for by a query request. The old table renderer groups nothing, so it holds
 * no setting.
 */
public class GroupByParameter {
}
