package com.lorrirel.dialect.model.monitoring;

/**
 * A cursor open in a database session.
 */
public class Cursor {
}
