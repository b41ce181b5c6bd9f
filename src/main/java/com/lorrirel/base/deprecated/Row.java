/*
 * Holds one result row as an id plus three lists (raw values, rendered HTML, per-cell format
 * details), filled cell by cell through addHtml.
 */
package com.lorrirel.base.deprecated;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

public class Row {
	private Long id;
	
	/**
	 * The value once rendered as HTML.
	 */
	private List<String> htmls;

	@XmlTransient
	private List<Object> values;
	
	/** List of FormatDetails, one per cell. */
	private List<Map<FormatDetailsKey, String>> formatDetailsList;
	
	public Row(Long id, int nbCols) {
		this.id = id;
		this.htmls = Lists.newArrayListWithExpectedSize(nbCols);
		this.values = Lists.newArrayListWithExpectedSize(nbCols);
		this.formatDetailsList = Lists.newArrayListWithExpectedSize(nbCols);
	}

	public Long getId() {
		return id;
	}
	
	/**
	 * Returns a fresh copy, so changes by callers never reach the row.
	 */
	public List<String> getHtmls() {
		return Lists.newArrayList(htmls);
	}
	public List<Object> getValues() {
		return Lists.newArrayList(values);
	}

	/**
	 * Appending to all three lists together keeps them index-aligned, so position i refers to the
	 * same cell in each.
	 */
	public void addHtml(Object value, String html, Map<FormatDetailsKey, String> localFormatDetails) {
		this.values.add(value);
		htmls.add(html);
		this.formatDetailsList.add(localFormatDetails);
	}
}
