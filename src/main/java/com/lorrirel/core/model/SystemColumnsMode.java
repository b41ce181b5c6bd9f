/*
 * Enumerates four system-column modes and adds a lenient parser plus a varargs membership test.
 */
package com.lorrirel.core.model;

public enum SystemColumnsMode {
    JUST_USE, RENAME, COPY, SYNTHETIC;

    /**
     * Matching is exact and case-sensitive, so unknown or lower-case text such as rename returns
     * null instead of throwing.
     */
    public static SystemColumnsMode fromValue(String value) {
        if (value == null) return null;
        try {
            return SystemColumnsMode.valueOf(value);
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * A null array or an empty argument list gives false; comparison is by identity, which enum
     * constants allow.
     */
    public boolean in(SystemColumnsMode... modes) {
        if (modes == null) return false;
        for (SystemColumnsMode mode : modes) {
            if (mode == this) return true;
        }
        return false;
    }
}
