package com.lorrirel.base.deprecated;

/**
 * A column of the old HTML table: its name, SQL type (java.sql.Types), renderer key and the
 * rendered header and bottom cells.
 */
public class Column {
	private final String label;
	private final String name;
	private final int type;
	private final String rendererKey;
	private final String headerHtml;
	private final String bottomHtml;

	public Column(String label, String name, int type, String rendererKey, String headerHtml, String bottomHtml) {
		this.label = label;
		this.name = name;
		this.type = type;
		this.rendererKey = rendererKey;
		this.headerHtml = headerHtml;
		this.bottomHtml = bottomHtml;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getRendererKey() {
		return rendererKey;
	}

	public String getHeaderHtml() {
		return headerHtml;
	}

	public String getBottomHtml() {
		return bottomHtml;
	}
}
