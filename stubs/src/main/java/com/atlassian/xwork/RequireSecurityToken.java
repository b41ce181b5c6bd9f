// Stand-in for the Atlassian XWork API (com.atlassian.xwork): only what this plug-in uses.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An action method that needs the request's XSRF token (parameter atl_token) when value is true. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireSecurityToken {

    boolean value();
}
