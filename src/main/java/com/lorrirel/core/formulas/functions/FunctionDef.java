package com.lorrirel.core.formulas.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation pour les fonctions
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FunctionDef {

	/** The name of the function to be used */
	String value();

	/**
	 * Tags allowing to search the functions on multiple criteria. Example: text, manipulation, date, string, comparison, ...
	 */
	String[] keywords() default {};

	/** Description, in English, for the help in Autocomplete */
	String description() default "";

	/** If false, does not appear in Autocomplete. To use to hide obvious functions */
	boolean visibleInAutocomplete() default true;

	/** Example: EXP(1) */
	String example() default "";

}
