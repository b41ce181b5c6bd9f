package com.lorrirel.base.deprecated;

import com.google.common.collect.Lists;
import com.lorrirel.base.renderer.HeaderRenderer;
import com.lorrirel.base.renderer.HiddenColumnRenderer;
import com.lorrirel.base.renderer.IDRenderer;
import com.lorrirel.base.renderer.Renderer;
import com.lorrirel.base.renderer.RendererManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Extracts rows using {@link Renderer}s, and extracts metadata (column names and types and render keys).
 */
public class LorriRelApplier implements ResultSetExtractor {

	private List<Column> columns = null;
	private final RendererManager rendererManager;
	private final MetadataManager.MetadataRecords metadata;
	/**
	 * Counted down once, after the column metadata is built. It both marks the instance as used
	 * and lets waitUntilStarted callers block until the columns exist.
	 */
	private CountDownLatch started = new CountDownLatch(1);
	
	/**
	 * True if the underlying resultset has an ID column by itself, false if we have to generate the ID and POSITION columns.
	 */
	private boolean hasIdAndPosition = true;
	
	/**
	 * Used when we need to generate the ID and POSITION column based on the order of the records. 
	 */
	private long index = 0;
	private final int maxResults;

	/**
	 * Indicates we have reached our max results, and that the resultset wasn't exhausted. 
	 */
	private boolean maxResultsOverflow = false;

	/**
	 * @param maxResults number of results after which we stop reading the resultset. Set to -1 to read everything
	 */
	public LorriRelApplier(RendererManager rendererManager, MetadataManager.MetadataRecords metadata, int maxResults) {
		this.rendererManager = rendererManager;
		this.metadata = metadata;
		this.maxResults = maxResults;
	}

	/**
	 * Columns stay null until extractData has run. When IDs are generated, ID and POSITION are put
	 * first so the column order matches the cells that addMandatoryColumns puts at the start of
	 * each row.
	 */
	public List<Column> getColumns() {
		if (hasIdAndPosition) {
			return columns;
		} else {
			List<Column> withGhostColumns = Lists.newArrayList();
			IDRenderer idRenderer = rendererManager.getIDRenderer();

			// Each cast throws ClassCastException if getHeaderRenderer returns another renderer
			// type.
			HeaderRenderer columnRenderer = (HeaderRenderer) idRenderer.getHeaderRenderer();
			HeaderRenderer headerRenderer = (HeaderRenderer) columnRenderer.getHeaderRenderer();
			
			Object idHeaderValue = headerRenderer.readWithoutResultSet(-1, Types.INTEGER, "ID", "ID");
			String headerHtml = headerRenderer.getRenderedHtml(idHeaderValue, Collections.<FormatDetailsKey, String> emptyMap(), Collections.<FormatDetailsKey, String> emptyMap());
			String bottomHtml = headerRenderer.getBottomRenderedHtml(idHeaderValue, Collections.<FormatDetailsKey, String> emptyMap(), Collections.<FormatDetailsKey, String> emptyMap());
			Column idColumn = new Column(null, "ID", Types.INTEGER, idRenderer.getKey(), headerHtml, bottomHtml);
			withGhostColumns.add(idColumn);
			
			HiddenColumnRenderer positionRenderer = rendererManager.getHiddenColumnRenderer();
			HiddenColumnRenderer positionColumnRenderer = (HiddenColumnRenderer) positionRenderer.getHeaderRenderer();
			HiddenColumnRenderer positionHeaderRenderer = (HiddenColumnRenderer) positionColumnRenderer.getHeaderRenderer();

			Object positionHeaderValue = positionHeaderRenderer.readWithoutResultSet();
			String positionHeaderHtml = positionHeaderRenderer.getRenderedHtml(positionHeaderValue, Collections.<FormatDetailsKey, String> emptyMap(), Collections.<FormatDetailsKey, String> emptyMap());
			String positionBottomHtml = positionHeaderRenderer.getBottomRenderedHtml(positionHeaderValue, Collections.<FormatDetailsKey, String> emptyMap(), Collections.<FormatDetailsKey, String> emptyMap());
			Column positionColumn = new Column(null, "POSITION",  Types.INTEGER, positionRenderer.getKey(), positionHeaderHtml, positionBottomHtml);
			withGhostColumns.add(positionColumn);
			
			// Then add the rest of the columns
			withGhostColumns.addAll(columns);
			return withGhostColumns;
		}
	}

	@Override
	public Object extractData(ResultSet rs) throws SQLException {
		
		// Columns, index and the overflow flag all belong to a single extraction, so a second call
		// is refused.
		if ( started.getCount() == 0) {
			throw new IllegalStateException("LorriRelApplier can only be used once");
		}
		
		// Metadata is built before the countdown, so threads released by waitUntilStarted see the
		// columns already filled.
		extractMetaData(rs);
		started.countDown();
		
		// Then get the data, row by row
		List<Row> list = Lists.newArrayList();
		int rowNum = 0;
		while (rs.next()) {
			// Thread.interrupted() clears the flag. An interrupted run returns null rather than a
			// partial list, so callers must handle null.
			if (Thread.interrupted()) {
				return null;
			} else {
				list.add(mapRow(rs, rowNum));
				// With maxResults at -1 this never matches, so the whole resultset is read.
				if (maxResults == rowNum) {
					maxResultsOverflow = true;
					break;
				}
				rowNum++;
			}
		}

		return list;
	}

	private void extractMetaData(ResultSet rs) throws SQLException {
		// First get the column names and types.
		columns = Lists.newArrayList();

		ResultSetMetaData metaData = rs.getMetaData();
		// First, check if there is an ID and/or a POSITION column
		boolean hasIdCol = false;
		boolean hasPositionColumn = false;
		// JDBC column indexes start at 1.
		for (int col = 1; col <= metaData.getColumnCount(); col++) {
			String columnName = metaData.getColumnName(col);
			if ("ID".equals(columnName)) {
				hasIdCol = true;
			} else if ("POSITION".equals(columnName)) {
				hasPositionColumn = true;
			}
		}
		// IDs are generated whenever the ID column is missing, since mapRow reads it otherwise.
		if (!hasIdCol) {
			hasIdAndPosition = false; 
			// If we need to generate our own ID and POSITION columns, then we don't add them to the table columns.
		}
		// Then loop again to read all the columns. 
		for (int col = 1; col <= metaData.getColumnCount(); col++) {
			
			String columnName = metaData.getColumnName(col);
			int columnType = metaData.getColumnType(col);

			// Get the render to use (or rather, its KEY)
			Map<FormatDetailsKey, String> columnMetadata = metadata.getColumnMetadata(columnName);
			Renderer columnRenderer = rendererManager.getRenderer(columnMetadata.get(FormatDetailsKey.RENDERER_KEY), columnType, columnName);
			Renderer headerRenderer = columnRenderer.getHeaderRenderer();

			// get the rendered header
			Object headerValue = headerRenderer.readFromResultSet(rs, col);
			String headerHtml = headerRenderer.getRenderedHtml(headerValue, columnMetadata, columnMetadata);
			String bottomHtml = headerRenderer.getBottomRenderedHtml(headerValue, columnMetadata, columnMetadata);

			// Create the column
			Column column = new Column(null, columnName, columnType, columnRenderer.getKey(), headerHtml, bottomHtml);
			columns.add(column);
		}
	}

	/**
	 * Cells are added in column order, after the generated ID and POSITION cells when those apply.
	 * Generated IDs count from 1: the first row gets 1, the second 2.
	 */
	public Row mapRow(ResultSet rs, int rowNum) throws SQLException {
		Long id;
		Row row;
		if (hasIdAndPosition) {
			id = rs.getLong("ID");
			row = new Row(id, columns.size());
		} else {
			id = ++index;
			row = new Row(id, columns.size() + 2);
			addMandatoryColumns(rendererManager, metadata, row, id);
		}
		
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);

			// Formatting is looked up per cell, by column name and row id.
			Map<FormatDetailsKey, String> localFormatDetails = metadata.getLocalMetadata(col.getName(), id);
			Map<FormatDetailsKey, String> consolidatedFormatDetails = metadata.getConsolidatedMetadata(col.getName(), id);
			Renderer renderer = rendererManager.getRenderer(consolidatedFormatDetails.get(FormatDetailsKey.RENDERER_KEY), col.getType(), col.getName());

			// The 0-based list index becomes the 1-based JDBC index. This relies on columns being
			// in resultset order.
			Object value = renderer.readFromResultSet(rs, i + 1);

			row.addHtml(value, 
					renderer.getRenderedHtml(value, localFormatDetails, consolidatedFormatDetails), 
					localFormatDetails);
		}
		return row;
	}

	/**
	 * Adds the generated ID and POSITION cells to the row.
	 */
	static void addMandatoryColumns(RendererManager rendererManager, MetadataManager.MetadataRecords metadata, Row row, Long id) {
		HiddenColumnRenderer positionRenderer = rendererManager.getHiddenColumnRenderer();
		IDRenderer idRenderer = rendererManager.getIDRenderer();
		
		Map<FormatDetailsKey, String> localFormatDetails = metadata.getLocalMetadata("ID", id);
		Map<FormatDetailsKey, String> consolidatedFormatDetails = metadata.getConsolidatedMetadata("ID", id);
		Object idValue = idRenderer.readWithoutResultSet(id, id);
		row.addHtml(
				null, 
				idRenderer.getRenderedHtml(idValue, localFormatDetails, consolidatedFormatDetails), 
				localFormatDetails);
		row.addHtml(null, 
				positionRenderer.getRenderedHtml(null, null, null), localFormatDetails);
	}

	public boolean isMaxResultsOverflow() {
		return maxResultsOverflow;
	}

	MetadataManager.MetadataRecords getMetadata() {
		return metadata;
	}

	/**
	 * Returns false if interrupted while waiting, and sets the interrupt flag again so the caller
	 * can still see it.
	 */
	boolean waitUntilStarted() {
		try {
			started.await();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

}
