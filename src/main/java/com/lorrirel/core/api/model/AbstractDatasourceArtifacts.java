package com.lorrirel.core.api.model;

import java.io.Serializable;

/** This class represents the artifacts to communicate with a DB datasource, stored in a serializable way */
public abstract class AbstractDatasourceArtifacts implements Serializable {

	final String info;
	
	/**
	 * Shared instance for a disabled data source. It carries only the info text.
	 */
	public static AbstractDatasourceArtifacts DISABLED = new AbstractDatasourceArtifacts("disabled") {};
	
	public AbstractDatasourceArtifacts(String info) {
		this.info = info;
	}
	
	public String info() { return info; }
}
