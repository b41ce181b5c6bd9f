package com.lorrirel.base.deprecated;

/**
 * A column of the old HTML table: its name, SQL type (java.sql.Types) and the rendered header
 * and bottom cells.
 */
public class Column {
	private final String name;
	private final int type;
	private final String headerHtml;
	private final String bottomHtml;

	public Column(String label, String name, int type, String rendererKey, String headerHtml, String bottomHtml) {
		this.name = name;
		this.type = type;
		this.headerHtml = headerHtml;
		this.bottomHtml = bottomHtml;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getHeaderHtml() {
		return headerHtml;
	}

	public String getBottomHtml() {
		return bottomHtml;
	}
}
