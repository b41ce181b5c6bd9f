package com.lorrirel.base.deprecated;

import com.google.common.collect.Lists;
import com.lorrirel.base.renderer.Renderer;
import com.lorrirel.base.renderer.RendererManager;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.spi.models.Tuple;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Reads the one row of totals computed over a query, and renders each total as (index of the
 * total, its name, its value as HTML).
 */
public class TotalsApplier implements ResultSetExtractor<List<Tuple.Truple<Integer, String, String>>> {

	private final RendererManager rendererManager;
	private final List<TotalColumn> columns;
	private final SQLStatement originalQuery;

	/**
	 * @param columnCount index of the last column of the table, -1 if unknown. The totals come in
	 *  their own order, so it is not needed here.
	 */
	public TotalsApplier(RendererManager rendererManager, List<TotalColumn> columns, SQLStatement originalQuery, int columnCount) {
		this.rendererManager = rendererManager;
		this.columns = columns;
		this.originalQuery = originalQuery;
	}

	public List<TotalColumn> getColumns() {
		return columns;
	}

	public SQLStatement getOriginalQuery() {
		return originalQuery;
	}

	/** The totals with the same value each, e.g. when they could not be computed. */
	public List<Tuple.Truple<Integer, String, String>> getHtmlStub(String value) {
		List<Tuple.Truple<Integer, String, String>> result = Lists.newArrayList();
		for (int i = 0; i < columns.size(); i++) {
			result.add(Tuple.Truple.of(i, columns.get(i).getName(), value));
		}
		return result;
	}

	/** Null when the query gave no row. */
	@Override
	public List<Tuple.Truple<Integer, String, String>> extractData(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}
		List<Tuple.Truple<Integer, String, String>> result = Lists.newArrayList();
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i).getName();
			Renderer renderer = rendererManager.getRenderer(null, rs.getMetaData().getColumnType(i + 1), name);
			Object value = renderer.readFromResultSet(rs, i + 1);
			result.add(Tuple.Truple.of(i, name, renderer.toHtmlFromValue(value)));
		}
		return result;
	}
}
