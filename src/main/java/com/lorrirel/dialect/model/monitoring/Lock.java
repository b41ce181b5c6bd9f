package com.lorrirel.dialect.model.monitoring;

/**
 * A lock held or awaited by a database session.
 */
public class Lock {
}
