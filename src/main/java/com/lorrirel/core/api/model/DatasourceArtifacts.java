/*
 * Bundles a connection's settings with its live DataSource and DDLDialect, checking at
 * construction that the settings, the data source, the dialect and the settings' context are
 * non-null and that an INHERIT entry has a parent. The SQL, schema and mode accessors read from
 * the parent for INHERIT entries and from the entry itself otherwise, following one level only.
 * The schema version starts null and changes only through setSchemaVersion.
 */
package com.lorrirel.core.api.model;

import com.google.common.base.Preconditions;
import com.lorrirel.core.api.UpgradeManager;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.DDLDialect;

import javax.sql.DataSource;

/** This class represents the artifacts to communicate with a DB datasource. */
public class DatasourceArtifacts extends AbstractDatasourceArtifacts {
	
	private final ConnectionDetails details;
	private final DataSource ds;
	private final DDLDialect dialect;
	
	private UpgradeManager.SchemaVersion schemaVersion;

	public DatasourceArtifacts(String info, ConnectionDetails details, DataSource ds, DDLDialect dialect) {
		super(info);
		
		this.details = Preconditions.checkNotNull(details, "details");
		this.ds = Preconditions.checkNotNull(ds, "ds");
		this.dialect = Preconditions.checkNotNull(dialect, "ds");
		
		Preconditions.checkNotNull(details.getContext(), "details.getContext()");
		
		// The accessors below dereference the parent for INHERIT, so a missing parent fails here
		// instead of on first use.
		if (details.getType() == ConnectionDetails.Type.INHERIT) {
			Preconditions.checkNotNull(details.getParent(), "details.getParent()");
		}
	}
	
	public Context context() {
		return details.getContext();
	}
	/**
	 * Follows the parent once: if the parent is itself INHERIT, its own stored field is returned,
	 * not its parent's.
	 */
	public String initSQL() {
		return details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent().getInitSQL() : details.getInitSQL();
	}
	public String schema() { 
		return details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent().getSchema() : details.getSchema();
	}
	public String closeSQL() { 
		return details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent().getCloseSQL() : details.getCloseSQL();
	}
	public String testSQL() { 
		return details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent().getTestSQL() : details.getTestSQL();
	}
	public Mode mode() { 
		return details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent().getMode() : details.getMode();
	}
	public boolean is(Mode mode)  {
		return mode() == mode;
	}
	/**
	 * True for any mode other than READ_WRITE, including null; an INHERIT entry whose parent has
	 * no mode is therefore read-only.
	 */
	public boolean isReadOnly()  {
		return mode() != Mode.READ_WRITE;
	}
	public DataSource ds() { return ds; }
	public DDLDialect dialect() { return dialect; }
	public UpgradeManager.SchemaVersion getSchemaVersion() { return schemaVersion; }
	public void setSchemaVersion(UpgradeManager.SchemaVersion schemaVersion) { this.schemaVersion = schemaVersion; }
	
	
}
