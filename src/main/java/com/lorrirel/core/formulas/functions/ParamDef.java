package com.lorrirel.core.formulas.functions;

import com.lorrirel.core.formulas.rv.ReturnValue;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to document the arguments of a function
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamDef {

	/** The type of the expected value */
	ReturnValue.ReturnType value() default ReturnValue.ReturnType.ANY;

	/** If true, accept an error. */
	boolean acceptError() default false;

	/** Name of the argument for the javadoc purpose */
	String javadocName() default "";

	/** Description of the argument for the javadoc purpose */
	String javadocDescription() default "";
}
