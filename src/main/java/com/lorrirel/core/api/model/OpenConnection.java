/*
 * Carries an opened JDBC wrapper together with the artifacts it came from, the context used to
 * open it and two flags: whether it was already open and whether it was opened read-only. Source
 * and wrapper are required; the context is stored as given. The dialect and jdbc() both come from
 * the source's dialect.
 */
package com.lorrirel.core.api.model;

import com.google.common.base.Preconditions;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcWrapper;
import com.lorrirel.dialect.api.ResolvedDialect;

/** Model an open Connection (DatasourceArtifacts + JdbcWrapper), and transmits with it the context that was used to open it */
public class OpenConnection {

	private final DatasourceArtifacts source;
	private final JdbcWrapper jdbcWrapper;
	private final Context context;

	private boolean openInReadOnlyMode;

	// whether the connection was already open
	private final boolean alreadyOpen;
	
	public OpenConnection(DatasourceArtifacts source, JdbcWrapper jdbcWrapper, Context context, boolean alreadyOpen, boolean openInReadOnlyMode) {
		this.context = context;
		this.openInReadOnlyMode = openInReadOnlyMode;
		this.source = Preconditions.checkNotNull(source, "source");
		this.jdbcWrapper = Preconditions.checkNotNull(jdbcWrapper, "jdbcWrapper");
		this.alreadyOpen = alreadyOpen;
	}
	
	public DatasourceArtifacts source() { return source; }
	public Context context() { return context; }

	public DDLDialect dialect() { return source.dialect(); }
	
	public boolean alreadyOpen() { return this.alreadyOpen; }
	
	public JdbcWrapper jdbcWrapper() { return this.jdbcWrapper; }
	
	// convenience
	public ResolvedDialect jdbc() {
		// Calls resolve on every invocation, pairing the source's dialect with this wrapper.
		return source.dialect().resolve(jdbcWrapper);
	}
	
	public boolean isOpenInReadOnlyMode() {
		return this.openInReadOnlyMode;
	}
}
