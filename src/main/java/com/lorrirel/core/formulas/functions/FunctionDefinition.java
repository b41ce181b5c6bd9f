/*
 * Describes a plugin function for autocomplete search and result display, exposing its data
 * through getters for JAXB property-based XML binding. One constructor takes the values directly,
 * leaving params null and the function visible. The other reads them from a FunctionDef annotation
 * and the annotated Method, building one ParamDefinition per Java parameter from that parameter's
 * type and optional ParamDef annotation.
 */
package com.lorrirel.core.formulas.functions;

import com.google.api.client.util.Lists;
import com.lorrirel.core.formulas.rv.RVRangeRef;
import com.lorrirel.core.formulas.rv.ReturnValue;

import java.lang.reflect.Method;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information on a Plugin function that's required when searching for a function (autocomplete) or
 * rendering the search results
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class FunctionDefinition {
	private final String name, signature, example;
	private final String[] keywords;
	private final String description;
	/**
	 * Null when built by the first constructor; otherwise one entry per method parameter, in
	 * declaration order.
	 */
	private final ParamDefinition[] params;
	private final boolean visibleInAutocomplete;

	/**
	 * No parameter data is available here, so params stays null and the function is always visible
	 * in autocomplete.
	 */
	public FunctionDefinition(String name, String signature, String[] keywords, String description, String example) {
		super();
		this.name = name;
		this.signature = signature;
		this.keywords = keywords;
		this.description = description;
		this.params = null;
		this.example = example;
		this.visibleInAutocomplete = true;
	}

	public FunctionDefinition(FunctionDef annotation, Method method) {
		super();
		this.name = annotation.value();
		this.keywords = annotation.keywords();
		this.description = annotation.description();
		// The signature is derived from the Method itself, not from the annotation.
		this.signature = Functions.getMethodSignature(method);
		this.example = annotation.example();
		this.visibleInAutocomplete = annotation.visibleInAutocomplete();

		List<ParamDefinition> paramList = Lists.newArrayList();

		Class<?>[] types = method.getParameterTypes();
		for (int pos = 0; pos < types.length; pos++) {
			// True for a parameter whose type is RVRangeRef or a subclass of it.
			boolean isRange = RVRangeRef.class.isAssignableFrom(types[pos]);
			ParamDef paramDef = Functions.getParamAnnotation(method, pos, ParamDef.class);
			if (paramDef != null) {
				ParamDefinition paramDefinition = new ParamDefinition(paramDef.value(), isRange, paramDef.javadocName(), paramDef.javadocDescription());
				paramList.add(paramDefinition);
			} else {
				// A parameter without ParamDef still gets an entry, with a null type and the name
				// "unknown", so entry positions match the method's parameter positions.
				paramList.add(new ParamDefinition(null, isRange, "unknown", ""));
			}
		}

		// Sized to the list, so toArray fills the given array without allocating another one.
		this.params = paramList.toArray(new ParamDefinition[paramList.size()]);
	}

	@XmlAccessorType(XmlAccessType.PROPERTY)
	public static class ParamDefinition {
		/**
		 * The ParamDef value (ANY when not set there), or null when the parameter has no ParamDef.
		 */
		private final ReturnValue.ReturnType type;
		private final boolean range;
		private final String javadocName, javadocDescription;

		/**
		 * Private, so only FunctionDefinition creates entries.
		 */
		private ParamDefinition(ReturnValue.ReturnType type, boolean range, String name, String description) {
			this.type = type;
			this.range = range;
			this.javadocDescription = description;
			this.javadocName = name;
		}

		public String getJavadocDescription() {
			return javadocDescription;
		}

		public String getJavadocName() {
			return javadocName;
		}

		public boolean isRange() {
			return range;
		}

		public ReturnValue.ReturnType getType() {
			return type;
		}
	}

	public String getDescription() {
		return description;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public String getName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * May be null when the definition was built without a Method.
	 */
	public ParamDefinition[] getParams() {
		return params;
	}

	public String getExample() {
		return example;
	}

	public boolean isVisibleInAutocomplete() {
		return visibleInAutocomplete;
	}
}
