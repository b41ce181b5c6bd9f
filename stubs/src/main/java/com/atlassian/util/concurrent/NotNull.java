// Stand-in for the Atlassian concurrency utilities (com.atlassian.util.concurrent): only what this plug-in uses.
package com.atlassian.util.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a parameter that must not be null. */
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
public @interface NotNull {
}
