package com.lorrirel.base.rest;

/** Reads the context strings of REST requests: "space:KEY" or "name:NAME". */
public final class ContextString {

    private static final String SPACE = "space:";
    private static final String NAME = "name:";

    private ContextString() {
    }

    /** The space key of a "space:KEY" string, else null. */
    public static String getSpaceKey(String context) {
        return context != null && context.startsWith(SPACE) ? context.substring(SPACE.length()) : null;
    }

    /** The name of a "name:NAME" string, else null. */
    public static String getContextName(String context) {
        return context != null && context.startsWith(NAME) ? context.substring(NAME.length()) : null;
    }
}
