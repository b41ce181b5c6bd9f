package com.lorrirel.core.core;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.renderer2.Renderer2;
import com.lorrirel.core.renderer2.Renderer2Manager;
import com.lorrirel.core.renderer2.ServerSideRendering;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Turns a result set into rows of two-value cells and records the columns, types and renderers it
 * used. The five column lists are parallel, so index i in each describes output column i. The
 * lists only grow, so one instance serves one result set.
 */
public class LorriRelApplier2 implements ResultSetExtractor {

	private final List<String> columnNames = Lists.newArrayList();
	private final List<Integer> columnTypes = Lists.newArrayList();

	private final List<Renderer2> columnViewRenderers = Lists.newArrayList();
	private final List<Renderer2> columnEditRenderers = Lists.newArrayList();

	private final List<DDLColumn> actualColumns = Lists.newArrayList();

	private final boolean dropUnknownColumns;

	private final boolean preflight;
	private final SystemColumnsMode systemColumnsMode;

	private int numColumns;

	private Renderer2Manager rendererManager;

	private final List<List<String>[]> cells = Lists.newArrayList();
	private final ResolvedDialect dialect;
	private DynamicTableInstance instance;

	public LorriRelApplier2(Renderer2Manager rendererManager, ResolvedDialect dialect, DynamicTableInstance instance, boolean preflight, boolean dropUnknownColumns) {
		this.rendererManager = rendererManager;
		this.dialect = dialect;
		this.instance = instance;
		// Stays null without an instance or an original, so SYNTHETIC implies both are non-null.
		this.systemColumnsMode = instance != null ? instance.getOriginal() != null ? instance.getOriginal().getSystemColumnsMode() : null : null;
		this.dropUnknownColumns = dropUnknownColumns;
		this.preflight = preflight;
	}

	
	/**
	 * Fills the parallel lists once per result set, before any row is mapped.
	 */
	private void extractMetaData(ResultSet rs) throws SQLException {

		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();

		for (int col = 0; col < columnCount; col++) {

			String columnName = metaData.getColumnName(col + 1);
			int columnType = metaData.getColumnType(col + 1);
			Renderer2 viewRenderer = null;

			DDLColumn column = getIfDefined(columnName);
			if (column == null) {
				if (dialect.getDialect().is("MySQLDDLDialect") ) {
					// if we can't find the column, we do a case insensitive search
					// This is to fix the situation where nobody declared the columns in "table name(col1,col2)" and (believe it or not) we can't rely on
					// what MySQL returns: myhouse => MYHOUSE, other => other
					column = getIfDefinedCaseInsensitive(columnName);
				}
			}

			// Ignore column if it's not configured
			if (dropUnknownColumns && column == null) {
				continue;
			}
			// Ignore column if it is not set in overriden columns
			if (dropUnknownColumns && instance != null && instance.getCols() != null && !instance.getCols().contains(columnName)) {
				continue;
			}

			if (column != null) {
				if (column.getViewRenderer() != null || column.getRenderer() != null) {
					viewRenderer = rendererManager.getRenderer2(Objects.firstNonNull(column.getViewRenderer(), column.getRenderer()));
					// A likes() result of -1 means the declared renderer rejects this column, so
					// the default renderer is used instead.
					if (viewRenderer != null && viewRenderer.likes(col, columnType, columnName) == -1) {
						viewRenderer = null;
					}
				}
			}

			// If no suitable renderer was specified, get the default one.
			if (viewRenderer == null) {
				viewRenderer = rendererManager.getRenderer2(col, columnType, columnName);
			}

			columnTypes.add(columnType);
			columnNames.add(columnName);
			columnViewRenderers.add(viewRenderer);

			// Under RENAME or COPY the result set names the system columns LORRIREL_ID and
			// LORRIREL_POSITION. They reuse the declared ID and POSITION definitions.
			if (column == null && (systemColumnsMode == SystemColumnsMode.RENAME || systemColumnsMode == SystemColumnsMode.COPY)) {
				if (Objects.equal(columnName, "LORRIREL_ID")) {
					column = getIfDefined("ID");
				} else if (Objects.equal(columnName, "LORRIREL_POSITION")) {
					column = getIfDefined("POSITION");
				}
				if (column != null) {
					// mapRow reads values by column name, so a copy of the definition carries the
					// result-set name; the declared ID or POSITION keeps its own.
					column = column.copy(null);
					column.setName(columnName);
				}
			}

			if (column == null) {
				DDLColumn.DataType type = dialect.fromSqlType(columnType);
				// Undeclared columns get a generated definition so that every output index has a
				// DDLColumn.
				column = new DDLColumn(columnName, columnName, null, viewRenderer.getKey(), null, type, Integer.valueOf(50), null, null);
			}
			actualColumns.add(column);

			// if we need to have the formula,
			// then take the "column+_raw"
			if (column.getFormula() != null) {
				int columnTypeRawValue = metaData.getColumnType(col + 1);
				String columnNameRawValue = metaData.getColumnName(col + 1);

				Renderer2 editRenderer = null;
				if (column != null) {
					editRenderer = rendererManager.getRenderer2(column.getRenderer());
					if (editRenderer != null && editRenderer.likes(col, columnTypeRawValue, columnNameRawValue) == -1) {
						editRenderer = null;
					}
				}

				// Fall back to the default renderer for this column type
				if (editRenderer == null) {
					editRenderer = rendererManager.getRenderer2(col, columnType, metaData.getColumnName(col+1));
				}
				columnEditRenderers.add(editRenderer);

				// We have to update the render if none was declared during column declaration
				if (column.getRenderer() == null)
					column.setRenderer(editRenderer.getKey());

				// We have to update the view renderer if it differs from the one actually used
				if (!Objects.equal(column.getViewRenderer(), viewRenderer.getKey()))
					column.setViewRenderer(viewRenderer.getKey());
				// The next result-set column holds this column's raw value. Skipping it keeps it
				// out of the output; mapRow reads it by the name plus "_raw".
				col++;
			} else {
				columnEditRenderers.add(viewRenderer);

				// We have to update the render if none was declared during column declaration
				if (column.getRenderer() == null)
					column.setRenderer(viewRenderer.getKey());
			}
		}
		
		if (systemColumnsMode == SystemColumnsMode.SYNTHETIC) {
			Renderer2 idRenderer = rendererManager.getRenderer2("id");
			Renderer2 positionRenderer = rendererManager.getRenderer2("as-string");
			
			// Safe to dereference, because SYNTHETIC is only set when instance and original are
			// non-null.
			List<DDLColumn> originalColumns = instance.getOriginal().getDDL().getColumns();
			if (preflight || originalColumns == null || originalColumns.size() <= 0) {
				// nothing to do, the columns aren't declared yet
			}
			else {
				// Expects at least two declared columns. The first two are put in front in every
				// parallel list, so all other columns shift by two.
				actualColumns.add(0, originalColumns.get(0));
				actualColumns.add(1, originalColumns.get(1));
				columnNames.add(0, actualColumns.get(0).getName());
				columnNames.add(1, actualColumns.get(1).getName());
				// -1 stands in for a SQL type; these values are generated, not read.
				columnTypes.add(0, Integer.valueOf(-1));
				columnTypes.add(1, Integer.valueOf(-1));
				columnViewRenderers.add(0, idRenderer);
				columnViewRenderers.add(1, positionRenderer);
				columnEditRenderers.add(0, idRenderer);
				columnEditRenderers.add(1, positionRenderer);
			}
		}
		
		// Counted after the synthetic insertion, so mapRow covers those two columns too.
		numColumns = columnNames.size();
	}


	private DDLColumn getIfDefined(String columnName) {
		AbstractDynamicTable original = null;
		if (instance != null) {
			original = instance.getOriginal();
		}
		DDLTable ddl = null;
		if (original != null) {
			ddl = original.getDDL();
		}

		if (ddl != null) {
			return ddl.getColumnByName(columnName);
		}
		return null;
	}
	
	/**
	 * Returns the first non-synthetic column whose name matches ignoring case. Any null along the
	 * lookup chain yields null.
	 */
	private DDLColumn getIfDefinedCaseInsensitive(String columnName) {
		if (columnName == null)
			return null;
		if (instance == null )
			return null;
		AbstractDynamicTable original = instance.getOriginal();
		if (original == null) 
			return null;
		DDLTable ddl = original.getDDL();
		if (ddl == null) 
			return null;
		List<DDLColumn> columns = ddl.getColumns();
		if (columns == null) 
			return null;
		for(DDLColumn column: columns) {
			if (columnName.equalsIgnoreCase(column.getName()) && !column.isStatusSynthetic()) {
				return column;
			}
		}
		return null;
	}

	@Override
	public List<List<String>[]> extractData(ResultSet rs) throws SQLException {
		extractMetaData(rs);
		int rowNum = 0;
		while (rs.next()) {
			// Thread.interrupted() also clears the interrupt flag. The caller gets null, not the
			// rows read so far.
			if (Thread.interrupted()) {
				return null;
			}

			cells.add(mapRow(rs, rowNum));
			rowNum++;
		}
		return cells;
	}

	/**
	 * Each cell holds two entries: the displayed value, then the raw or edit value.
	 */
	private List<String>[] mapRow(ResultSet rs, int rowNum) throws SQLException {

		@SuppressWarnings("unchecked")  // OK, no one can create List<String>[] more elegantly. Get over it.
		List<String>[] row = new List[numColumns];

		for (int i = 0; i < numColumns; i++) {
			List<String> cell = Lists.newArrayList();

			Renderer2 viewRenderer = columnViewRenderers.get(i);
			Renderer2 editRenderer = columnEditRenderers.get(i);
			DDLColumn column = actualColumns.get(i);

			if (column.isStatusSynthetic()) {
				if (column.isStatusPK()) {
					// Synthetic ids are the 1-based row number, e.g. rowNum 0 gives "1".
					String syntheticId = String.valueOf(rowNum + 1);
					cell.add(syntheticId);
					cell.add(syntheticId);
				} else if (column.isStatusPosition()) {
					cell.add("");
					cell.add("");
				} else {
					throw new IllegalStateException("Unknown synthetic column: " + column);
				}
			} else {
				// Read by name, not by index, which is why the extractor renames reused
				// definitions and skips the raw columns.
				String rawValue = viewRenderer.getRawValueFromResultSet(rs, column.getName());
				final String renderedValue;
				if (viewRenderer instanceof ServerSideRendering) {
					ServerSideRendering ssr = (ServerSideRendering) viewRenderer;
					renderedValue = ssr.getRenderedValueFromRaw(rawValue);
				} else {
					renderedValue = rawValue;
				}
				cell.add(renderedValue);

				if (column.getFormula() == null) {
					if (column.isStatusPosition()) {
						// Position columns have no raw value.
						cell.add(null);
					} else {

						cell.add(rawValue);
					}
				} else {
					// Formula columns take their editable value from the companion "_raw" column.
					cell.add(editRenderer.getRawValueFromResultSet(rs, column.getName() + "_raw"));
				}
			}
			row[i] = cell;
		}
		return row;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Integer> getColumnTypes() {
		return columnTypes;
	}

	public List<DDLColumn> getColumns() {
		return actualColumns;
	}

}
