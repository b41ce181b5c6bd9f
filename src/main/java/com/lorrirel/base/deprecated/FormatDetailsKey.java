package com.lorrirel.base.deprecated;

/**
 * Keys of the format details of a column or a cell. toString() gives the name used in the
 * data-* attributes of the rendered HTML.
 */
public enum FormatDetailsKey {
	RENDERER_KEY("renderer-key"),
	COLUMN_LABEL("column-label");

	private final String attributeName;

	FormatDetailsKey(String attributeName) {
		this.attributeName = attributeName;
	}

	@Override
	public String toString() {
		return attributeName;
	}
}
