/*
 * Describes how one context reaches its database: each factory sets the type and only the fields
 * that type uses, leaving the rest null. INHERIT entries hold a parent reference that is not
 * written to XML, so after unmarshalling it stays null until setParent is called;
 * DatasourceArtifacts rejects an INHERIT entry without one and reads the SQL, schema and mode
 * settings from that parent. ListWrapper is the XML root that carries a list of these, and find
 * picks the entry for a given context.
 */
package com.lorrirel.core.api.model;

import com.google.common.collect.Lists;
import com.lorrirel.core.model.Context;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** Represent the "fields" that the user entered to connect on his database: URL, username, password, etc. 
 * There are multiple possible scenarios captured by this object: the Direct mode, the JNDI mode (leveraging the JNDI datasources), the Disabled mode that disables the data source. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionDetails implements Serializable {
	
	public enum Type {
		DISABLED,
		// Uses the parent's configuration
		INHERIT,
		JNDI,
		DIRECT,
		;
	}

	private Context context;
	private Type type;

	private String driver;
	
	// Or directly specify the dialect
	private String dialect;
	
	// Direct mode
	private String url;
	private String username;
	private String password;
	
	private String initSQL;
	private String schema;
	private String closeSQL;
	private String testSQL;
	
	// JNDI mode
	private String jndiName;
	
	/**
	 * Package-private so the nested builder can overwrite it; createDisabled and createInherit
	 * leave it null.
	 */
	Mode mode;
	
	// utility: remembers if the ConnectionDetails has been initialized 
	@XmlTransient
	private boolean initialized = false;
	
	// utility: retrieve the "main" configuration whenever the type is INHERIT
	@XmlTransient
	private ConnectionDetails parent;
	
	/**
	 * Instances come from the static factories or from JAXB, which can call a private no-argument
	 * constructor.
	 */
	private ConnectionDetails() {
	}

	public static ConnectionDetails createDisabled(Context context) {
		ConnectionDetails details = new ConnectionDetails();
		details.type = Type.DISABLED;
		details.context = context;
		return details;
	}

	public static ConnectionDetails createInherit(Context context, ConnectionDetails parent) {
		ConnectionDetails details = new ConnectionDetails();
		details.type = Type.INHERIT;
		details.context = context;
		details.parent = parent;
		return details;
	}

	/**
	 * Driver, URL and credentials are set here; jndiName stays null.
	 */
	public static ConnectionDetails createDirect(Context context, String driver, String dialect, String url, String username, String password, String initSQL, String schema, String closeSQL, String testSQL, Mode rw) {
		ConnectionDetails details = new ConnectionDetails();
		details.type = Type.DIRECT;
		details.context = context;
		details.driver = driver;
		details.url = url;
		details.username = username;
		details.password = password;
		details.initSQL = initSQL;
		details.schema = schema;
		details.closeSQL = closeSQL;
		details.testSQL = testSQL;
		details.dialect = dialect;
		details.mode = rw;
		return details;
	}

	/**
	 * Connects through a JNDI name, so driver, url, username and password stay null.
	 */
	public static ConnectionDetails createJndi(Context context, String jndi, String dialect, String initSQL, String schema, String closeSQL, String testSQL, Mode rw) {
		ConnectionDetails details = new ConnectionDetails();
		details.type = Type.JNDI;
		details.context = context;
		details.jndiName = jndi;
		details.dialect = dialect;
		details.initSQL = initSQL;
		details.schema = schema;
		details.closeSQL = closeSQL;
		details.testSQL = testSQL;
		details.mode = rw;
		return details;
	}
	/**
	 * Changes the instance it was given in place: build returns that same object, so any other
	 * holder of it sees the new mode.
	 */
	public static class ConnectionDetailsBuilder {

		private final ConnectionDetails delegate;

		public ConnectionDetailsBuilder(ConnectionDetails delegate) {
			this.delegate = delegate;
		}
		
		public ConnectionDetailsBuilder set(Mode rw) {
			this.delegate.mode = rw;
			return this;
		}
		
		public ConnectionDetails build() {
			return delegate;
		}
	}
	
	public Context getContext() {
		return context;
	}

	public Type getType() {
		return type;
	}

	public String getDriver() {
		return driver;
	}


	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getJndiName() {
		return jndiName;
	}

	public String getInitSQL() {
		return initSQL;
	}

	public String getSchema() {
		return schema;
	}

	public String getCloseSQL() {
		return closeSQL;
	}

	public String getTestSQL() {
		return testSQL;
	}

	public Mode getMode() {
		return mode;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ListWrapper {

		// this member can be null
		@XmlElement(name="connectionDetails")
		List<ConnectionDetails> connectionDetails;
		
		public List<ConnectionDetails> get() {
			// JAXB reads a stored empty list back as null; callers add to and iterate the list
			return connectionDetails != null ? connectionDetails : Lists.<ConnectionDetails>newArrayList();
		}
		
		/**
		 * Linear scan returning the first entry whose context matches, or null when none does or
		 * the list is empty; check() runs on each entry's context before the comparison.
		 */
		public static ConnectionDetails find(List<ConnectionDetails> connectionList, Context context) {
			for (ConnectionDetails cd : connectionList) {
				cd.getContext().check();
				if (Context.same(cd.getContext(), context)) {
					return cd;
				}
			}
			return null;
		}

		public void setConnectionDetails(List<ConnectionDetails> connectionTableList) {
			this.connectionDetails = connectionTableList;
		}
		
		public ListWrapper() {}
		public ListWrapper(List<ConnectionDetails> connectionTableList) {
			this.connectionDetails = connectionTableList;
		}
		
		public ListWrapper(ConnectionDetails... connectionArray) {
			this.connectionDetails = Lists.newArrayList(connectionArray);
		}
	}

	public ConnectionDetails getParent() {
		return parent;
	}

	public void setParent(ConnectionDetails parent) {
		this.parent = parent;
	}
	
	public String getDialect() {
		return dialect;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Prints a short form per type: DIRECT shows the URL, JNDI the JNDI name, DISABLED and INHERIT
	 * just the type.
	 */
	@Override
	public String toString() {
		String details = "ConnectionDetails [context=" + context + ", type=" + type + ", driver=" + driver + ", url=" + url + ", username=" + username + ", password=" + password + ", jndiName=" + jndiName + ", parent=" + parent + "]";
		switch (type) {
		case DIRECT:
			return "ConnectionDetails [context=" + context + ", url=" + url + "]";
		case DISABLED:
		case INHERIT:
			return "ConnectionDetails [context=" + context + ", type=" + type + "]";
		case JNDI:
			return "ConnectionDetails [context=" + context + ", jndi=" + jndiName + "]";
		default:
			return details;
		}
	}
}
