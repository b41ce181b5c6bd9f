/*
 * Per-class metadata that AbstractDDLDialect reads reflectively, which is why runtime retention is
 * required. An annotation on a superclass adds its key and template file to the subclass's
 * dialect.
 */
package com.lorrirel.dialect.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( {ElementType.TYPE} )
@Retention(RetentionPolicy.RUNTIME)
public @interface DialectInfo {
    String file();
    String key();
    String i18n();
    boolean readWrite() default false;
    boolean autocomplete() default false;
    boolean monitoring() default false;
    DDLDialectMetadata.CaseSensibility defaultCase();
    String titleText() default "";
    String titleLink() default "";
    String driverName();
    String exampleUrl();
    String minimumDriverString() default "";
    String minimumUrlString() default "always replace";
}
