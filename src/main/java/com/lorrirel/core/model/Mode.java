/*
 * Lists the three modes ADMIN, EDIT and VIEW, with no attached behaviour.
 */
package com.lorrirel.core.model;

public enum Mode {
    ADMIN, EDIT, VIEW
}
