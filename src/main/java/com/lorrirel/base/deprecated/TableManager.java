/*
 * renderQuery chooses a row limit, then runs one read-only transaction that binds the user
 * parameter values into the saved SQL and reads the rows through a LorriRelApplier set up with the
 * column labels and that limit. Totals are requested from the FormulaManager only when rows came
 * back and the query defines totals. toHtml then assembles the header, body, footer and any notes
 * from the applier's columns, the rows and the totals tuple. A JdbcException raised while reading
 * becomes an escaped error box instead of propagating.
 */
package com.lorrirel.base.deprecated;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lorrirel.base.renderer.RendererManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.FormulaManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.core.model.query.DTQuery;
import com.lorrirel.core.model.query.QueryInstance;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.spi.models.Tuple;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Renders a saved query as a static HTML table (the old server-side rendering): the query runs
 * with its user parameter values in a read-only transaction, rows are rendered by the
 * {@link com.lorrirel.base.renderer.Renderer}s and the totals are added below.
 */
public class TableManager {

	private final LorriRelConnector connector;
	private final RendererManager rendererManager;
	private final FormulaManager formulaManager;
	private final ConfigurationPersister configurationPersister;

	public TableManager(LorriRelConnector connector, RendererManager rendererManager, FormulaManager formulaManager, ConfigurationPersister configurationPersister) {
		this.connector = connector;
		this.rendererManager = rendererManager;
		this.formulaManager = formulaManager;
		this.configurationPersister = configurationPersister;
	}

	/**
	 * Returns the HTML table of the query, at most maxRows records (or the configured record
	 * limit). A SQL error is rendered as a message instead of the table.
	 */
	public String renderQuery(Context context, final QueryInstance instance) {
		// The instance's own maxRows wins, and the configuration is loaded only when it is null;
		// e.g. getMaxRows() of 50 gives 50 whatever the configured limit is.
		final int maxRows = instance.getMaxRows() != null ? instance.getMaxRows() : configurationPersister.loadConfig().getMaxRecordsWithDefault();
		return connector.execute(context, Mode.READ_ONLY, new Transaction<String>() {
			@Override
			public String call(OpenConnection cnx) throws Exception {
				// The statement wraps the stored SQL text; replaceUserParameters works on this
				// object, and the same substituted object is later handed to getTotals.
				SQLStatement sql = new SQLStatement(instance.query().getSql());
				DTQuery.replaceUserParameters(sql, toUserParameters(instance.getUserParameterValues()));
				// Metadata and the limit are given to the applier before reading, and the applier
				// records the columns it saw, which getTotals and toHtml read after the query.
				LorriRelApplier applier = new LorriRelApplier(rendererManager, getMetadata(instance), maxRows);
				try {
					List<Row> rows = cnx.jdbcWrapper().query(sql, applier, instance.getTimeout());
					Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals = null;
					List<TotalColumn> totalColumns = instance.query().getTotals();
					// A null rows list (interrupted read) or a query without totals leaves totals
					// null, and toHtml then writes no footer.
					if (rows != null && totalColumns != null && !totalColumns.isEmpty()) {
						// The applier's column count is passed as the field length of the totals
						// query.
						totals = formulaManager.getTotals(cnx.jdbc(), applier.getColumns().size(), instance, sql);
					}
					return toHtml(instance, applier, rows, totals, maxRows);
				} catch (JdbcException e) {
					// Only the message part is shown, HTML-escaped, so characters such as < or &
					// in it cannot break the page.
					return "<div class=\"aui-message error\"><p>" + StringEscapeUtils.escapeHtml(e.getMessageOnly()) + "</p></div>";
				}
			}
		});
	}

	/**
	 * The values by name ("$name", "$!name" or "?"); replaceUserParameters applies the longest
	 * names first.
	 */
	private static List<UserParameter> toUserParameters(Map<String, String> values) {
		List<UserParameter> parameters = Lists.newArrayList();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			UserParameter parameter = new UserParameter(false);
			parameter.setName(entry.getKey());
			parameter.setValue(entry.getValue());
			parameters.add(parameter);
		}
		return parameters;
	}

	/** The column labels of the query. */
	private static MetadataManager.MetadataRecords getMetadata(QueryInstance instance) {
		// Only columns with a non-blank label get an entry; any other name falls back to the empty
		// map that getColumnMetadata returns for unknown columns.
		Map<String, Map<FormatDetailsKey, String>> columns = Maps.newHashMap();
		// A query without DDL columns yields empty metadata rather than failing.
		if (instance.query().getDdlCols() != null) {
			for (DDLColumn column : instance.query().getDdlCols()) {
				if (StringUtils.isNotBlank(column.getLabel())) {
					Map<FormatDetailsKey, String> details = Maps.newHashMap();
					details.put(FormatDetailsKey.COLUMN_LABEL, column.getLabel());
					// Keyed by column name, so when two labelled columns share a name the later
					// one wins.
					columns.put(column.getName(), details);
				}
			}
		}
		return new MetadataManager.MetadataRecords(columns);
	}

	/**
	 * totals may be null (no footer), may carry an error in first(), and may carry the rendered
	 * values in second(); both parts can be set at once.
	 */
	private static String toHtml(QueryInstance instance, LorriRelApplier applier, List<Row> rows, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals, int maxRows) {
		if (rows == null) {
			// The reading was interrupted
			return "<div class=\"aui-message warning\"><p>The query was interrupted.</p></div>";
		}
		List<Column> columns = applier.getColumns();
		// Header cells are appended verbatim because Column.getHeaderHtml already holds rendered
		// HTML.
		StringBuilder html = new StringBuilder("<table class=\"confluenceTable lorrirel-table\">\n");
		// hideHeaders drops the whole thead; the body, totals and notes still follow.
		if (!instance.isHideHeaders()) {
			html.append("<thead><tr>");
			for (Column column : columns) {
				html.append(column.getHeaderHtml());
			}
			html.append("</tr></thead>\n");
		}
		html.append("<tbody>\n");
		// The applier reads one record more than the limit to know that there are more
		for (Row row : rows.subList(0, Math.min(rows.size(), maxRows))) {
			html.append("<tr>");
			for (String cell : row.getHtmls()) {
				html.append(cell);
			}
			html.append("</tr>\n");
		}
		html.append("</tbody>\n");
		// The footer appears whenever totals were requested, even when the totals query failed and
		// second() is null; each shown column then holds &nbsp;.
		if (totals != null) {
			html.append("<tfoot><tr class=\"totals\">");
			for (Column column : columns) {
				if (StringUtils.isEmpty(column.getBottomHtml())) {
					// A hidden column
					continue;
				}
				// Kept for a column with no matching total or only null values.
				String value = "&nbsp;";
				if (totals.second() != null) {
					// Totals are matched by column name, not by the index in first(); if several
					// share a name, the last non-null value wins, e.g. (0, "AMOUNT", "12.5") fills
					// only the AMOUNT cell.
					for (Tuple.Truple<Integer, String, String> total : totals.second()) {
						if (column.getName().equals(total.second()) && total.third() != null) {
							// The value is appended without escaping.
							value = total.third();
						}
					}
				}
				html.append("<td class=\"total\">").append(value).append("</td>");
			}
			html.append("</tr></tfoot>\n");
		}
		html.append("</table>\n");
		// The error note comes after the table, so whatever part of it was built still shows.
		if (totals != null && totals.first() != null) {
			html.append("<div class=\"aui-message error\"><p>Error while rendering totals: ").append(StringEscapeUtils.escapeHtml(totals.first().getMessageOnly())).append("</p></div>\n");
		}
		// E.g. maxRows 100 with 101 records read: 100 rows are shown and this notice follows,
		// unless hideRedCell is set.
		if (applier.isMaxResultsOverflow() && !instance.isHideRedCell()) {
			html.append("<div class=\"aui-message warning\"><p>Only the first ").append(maxRows).append(" records are displayed.</p></div>\n");
		}
		return html.toString();
	}
}
