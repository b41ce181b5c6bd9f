/*
 * Keeps the client-side record of one server's provisioning: its identity and token, the account,
 * live-database and uninstall flags, the last error, and the database connection settings. Callers
 * move it through its steps with setAccountRequested, setAccountCreated, setDbRequested or
 * setDbCreated, and setUninstalled. The boolean setters report whether any stored value changed.
 * setNoDb is the shared helper that wipes the connection fields, and setDbPending, setUninstalled
 * and reset all use it. getBasicAuthorization and getPostgresUrl derive an HTTP credential and a
 * JDBC URL from the stored fields.
 */
package com.lorrirel.core.core.provisioningapi;

import com.google.api.client.repackaged.com.google.common.base.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Current status of the provisioning connection.
 */
public class ProvisioningApiStatus {
	
    private String serverId;
    private String token;
	private boolean hasAccount;
	private boolean hasLiveDb;
	private boolean hasUninstalled;

	private String author;
	private String authorEmail;
	
	private String contactEmail;

	private String lastErrorMessage;
	
	// The DB connection
    private String dbServer;
    private String dbPort;
    private String dbUsername;
    private String dbPassword;
    private String dbDb;
    private String dbParams;
	

    public ProvisioningApiStatus() {
    }


	/**
	 * Only a null token counts as missing; an empty string still counts as present and would be
	 * encoded by getBasicAuthorization.
	 */
	public boolean hasToken() {
		return token != null;
	}
	
	public boolean hasAccount() {
		return hasAccount;
	}
	
	public boolean hasLiveDb() {
		return hasLiveDb;
	}
	
	public boolean hasUninstalled() {
		return hasUninstalled;
	}
	
	
	
	/**
	 * @param serverId The server ID
	 * @param token The security token (old/new)
	 * @param authorUser The user who did the request
	 * @param authorEmail The user's email
	 */
	public void setAccountRequested(String serverId, String token, String authorUser, String authorEmail) {
		// Overwrites the identity and author but leaves the account, database and uninstall flags
		// as they were.
		this.serverId = serverId;
		this.token = token;
		this.author = authorUser;
		this.authorEmail = authorEmail;
		
		lastErrorMessage = null;
	}


	/**
	 * Called after we are successfully sent an account access.
	 */
	public void setAccountCreated() {
		this.hasAccount = true;
		this.lastErrorMessage = null;
	}

	/**
	 * Called after we successfully request a new database.
	 */
	public void setDbRequested() {
		// Only raises the flag; the connection fields stay as they were until setDbCreated
		// supplies them.
		this.hasLiveDb = true;
		this.lastErrorMessage = null;
	}

	public boolean setDbPending() {
		// Pending means there is no usable connection yet, so the stored connection fields are
		// wiped; returns true only if one of them was set, and hasLiveDb is not lowered here.
		return setNoDb();
	}
	
	public boolean setDbCreated(String dbServer, String dbPort, String dbUsername, String dbPassword, String dbDb, String dbParams) {
		// Reports no change only when all six fields match (two nulls compare equal), the database
		// is already marked live and no non-blank error is stored; for example a repeat call with
		// identical values after a clean setDbCreated returns false, while the same values with an
		// error "timeout" pending return true and clear the error.
		if (Objects.equal(this.dbServer, dbServer)
			&& Objects.equal(this.dbPort, dbPort)
			&& Objects.equal(this.dbUsername, dbUsername)
			&& Objects.equal(this.dbPassword, dbPassword)
			&& Objects.equal(this.dbDb, dbDb)
			&& Objects.equal(this.dbParams, dbParams)
			&& hasLiveDb
			&& !StringUtils.isNotBlank(lastErrorMessage)) {
			
			return false; // Nothing changed
		} else {
			this.dbServer = dbServer;
			this.dbPort = dbPort;
			this.dbUsername = dbUsername;
			this.dbPassword = dbPassword;
			this.dbDb = dbDb;
			this.dbParams = dbParams;

			this.hasLiveDb = true;
			this.lastErrorMessage = null;
			
			return true; // Something changed
		}
	}


	public boolean setUninstalled(String errorMessage) {
		boolean changed = false;
		// Counts as a change when leaving a live state, when uninstall is first recorded, or when
		// the error text differs (null against null is equal); clearing the database below can
		// also flag a change.
		if (hasLiveDb || !hasUninstalled || !Objects.equal(errorMessage, this.lastErrorMessage)) {
			changed = true;
		}
		
		this.hasLiveDb = false;
		this.hasUninstalled = true;
		this.lastErrorMessage = errorMessage;

		// The connection fields are cleared after the flags are set, and that step's own result is
		// merged into the return value.
		if (setNoDb()) {
			changed = true;
		}

		return changed;
	}


	/**
	 * Leaves serverId, author, the uninstall flag and the last error untouched; only the token,
	 * the account and live-database flags and the connection fields are cleared.
	 */
	public void reset() {
		this.token = null;
		this.hasAccount = false;
		this.hasLiveDb = false;
		
		setNoDb();
	}

	private boolean setNoDb() {
		// dbParams is not part of the test, so a status holding only dbParams keeps it and reports
		// no change; when any other field is set, all six are cleared together.
		if (dbDb != null
				|| dbServer != null
				|| dbPort != null
				|| dbUsername != null
				|| dbPassword != null) {
			// Something must change
			dbDb = null;
			dbServer = null;
			dbPort = null;
			dbUsername = null;
			dbPassword = null;
			dbParams = null;
			return true;
		}
		return false;
	}
	
	public String getBasicAuthorization() {
		if (!hasToken()) {
			// Requires an earlier setAccountRequested with a non-null token; otherwise this
			// throws.
			throw new IllegalStateException("A token should exist at that point.");
		}
		// For example, serverId "a" and token "b" give "a:b", which encodes to "Basic YTpi". The
		// standard alphabet is used, with padding.
		String base64 = Base64.encodeBase64String((serverId + ":" + token).getBytes());
		return "Basic " + base64;
	}

	
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}
	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}


	public String getServerId() {
		return serverId;
	}
	public String getToken() {
		return token;
	}

	public boolean isHasAccount() {
		return hasAccount;
	}

	public boolean isHasLiveDb() {
		return hasLiveDb;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}


	public String getPostgresUrl() {
		if (dbServer == null) {
			return null;
		}
		return "jdbc:postgresql://" + dbServer + ":" + dbPort + "/" + dbDb + "?" + dbParams;
	}
	public String getDbUsername() {
		return dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}


	/**
	 * Prints the token in full but no password, since the URL from getPostgresUrl holds only the
	 * server, port, database and params.
	 */
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder("ProvisioningApiStatus{");
		sb.append("serverId='").append(serverId).append('\'');
		sb.append(", token='").append(token).append('\'');
		sb.append(", hasAccount=").append(hasAccount);
		sb.append(", hasLiveDb=").append(hasLiveDb);
		sb.append(", lastErrorMessage='").append(lastErrorMessage).append('\'');
		sb.append(", postgresUrl='").append(getPostgresUrl()).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
