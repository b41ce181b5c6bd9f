/*
 * Serves a Confluence space-administration page that shows and edits the database connection
 * stored for one space, plus that space's audit-trail purge policy. doDefault copies the stored
 * ConnectionDetails into flat string form fields, and on the audit-trail tab also reads the
 * audit-trail status through the connector. doSave and doSaveAuditTrail take the same fields after
 * the request has filled them through the setters, store them, then call doDefault so the page
 * redisplays what was stored. The fields are therefore both input and display state. Each action
 * method first goes through hasPermissions, which can also set hintLink for the view.
 */
package com.lorrirel.base.web.admin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.xwork.RequireSecurityToken;
import com.opensymphony.webwork.ServletActionContext;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.ConnectorHelper;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.TransactionVoid;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.model.ConfigurationParameters;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.DialectInfo;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.model.audittrail.AuditTrailStatus;
import com.lorrirel.dialect.model.audittrail.Stamp;

import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Objects.firstNonNull;
import static org.apache.commons.lang.StringUtils.isBlank;

public class SpaceAdmin extends AbstractSpaceAdminAction {

    // Form fields

    private String dataSourceUrl;

    private String dataSourcePassword;

    private String dataSourceUsername;

    private String dataSourceDriver;

    private String dataSourceDialect;

    private String dataSourceType;

    private String dataSourceJndi;

    private String dataSourceInitSQL;

    private String dataSourceSchema;

    private String dataSourceCloseSQL;

    private String dataSourceTestSQL;

    /**
     * Holds the text of a Mode: doDefault writes it with String.valueOf and doSave reads it back
     * with Mode.parse.
     */
    private String dataSourceMode;

    /**
     * Rebuilt from connectorHelper on each doDefault call.
     */
    private List<DialectInfo> dialects;

    /**
     * Supplies per-context connection details and the global configuration that hasPermissions
     * checks.
     */
    private ConfigurationPersister configuration;

    private LorriRelPermissionManager lorriRelPermissionManager;

    private PluginAccessor pluginAccessor;

    private LorriRelConnector connector;

    private ConnectorHelper connectorHelper;

    // Page state
    private String hintLink;

    /**
     * "audittrail" makes doDefault load the audit-trail status and makes getMenuItem pick the
     * audit-trail menu entry.
     */
    private String tab;

    /**
     * Duration as text, empty when there is none; doSaveAuditTrail parses it with Integer.valueOf.
     */
    private String purgePolicyDuration;

    /**
     * Holds a Policy enum name, "disabled", or "READ_ONLY_CONTEXT", which doDefault sets when the
     * status is not read.
     */
    private String purgePolicy;

    private AuditTrailManager auditTrailManager;

    /**
     * Loads the page state in this order: permission check, connection details copied into fields
     * by type, nulls replaced, dialect list, then audit-trail status. Both save actions call it
     * again at the end to redisplay stored values.
     */
    @Override
    public String doDefault() throws Exception {
        if (!hasPermissions()) {
            return ERROR;
        }

        // With no servlet request there is no page to fill, so it returns the parent result and
        // leaves every field as it is.
        final HttpServletRequest request = ServletActionContext.getRequest();
        if (request == null) {
            return super.doDefault();
        }

        Context context = Context.bySpace(null, getSpaceKey());
        ConnectionDetails details = getConnectionDetails(context);

        // Process results

        switch (details.getType()) {
            // Uses "custom", the same type name that doSave maps to createDirect, so a load
            // followed by a save round-trips.
            case DIRECT:
                dataSourceType = "custom";
                dataSourceDriver = details.getDriver();
                dataSourceDialect = details.getDialect();
                dataSourceUrl = details.getUrl();
                dataSourceUsername = details.getUsername();
                dataSourcePassword = details.getPassword();
                dataSourceInitSQL = details.getInitSQL();
                dataSourceSchema = details.getSchema();
                dataSourceCloseSQL = details.getCloseSQL();
                dataSourceTestSQL = details.getTestSQL();
                dataSourceMode = String.valueOf(details.getMode());
                break;
            case DISABLED:
                dataSourceType = "disabled";
                break;
            // Shows the parent's values, meaning the connection actually in use. The password is
            // not copied, so it stays null and ends up as "".
            case INHERIT:
                dataSourceType = "inherit";
                dataSourceDriver = details.getParent().getDriver();
                dataSourceDialect = details.getParent().getDialect();
                dataSourceUrl = details.getParent().getUrl();
                dataSourceUsername = details.getParent().getUsername();
                dataSourceJndi = details.getParent().getJndiName();
                dataSourceInitSQL = details.getParent().getInitSQL();
                dataSourceSchema = details.getParent().getSchema();
                dataSourceCloseSQL = details.getParent().getCloseSQL();
                dataSourceTestSQL = details.getParent().getTestSQL();
                dataSourceMode = String.valueOf(details.getParent().getMode());
                break;
            // Driver, URL, username and password are not set here and end up as "" below.
            case JNDI:
                dataSourceType = "jndi";
                dataSourceJndi = details.getJndiName();
                dataSourceDialect = details.getDialect();
                dataSourceInitSQL = details.getInitSQL();
                dataSourceSchema = details.getSchema();
                dataSourceCloseSQL = details.getCloseSQL();
                dataSourceTestSQL = details.getTestSQL();
                dataSourceMode = String.valueOf(details.getMode());
            default:
                break;
        }

        // Replace nulls with defaults
        dataSourceType = firstNonNull(dataSourceType, "");
        // A type that matched no case becomes "". The dialect falls back to the HSQL dialect
        // class, so a disabled space still shows a selected dialect.
        dataSourceDriver = firstNonNull(dataSourceDriver, "");
        dataSourceDialect = firstNonNull(dataSourceDialect, "com.lorrirel.jdbc.dialect.HsqlDDLDialect");
        dataSourceUrl = firstNonNull(dataSourceUrl, "");
        dataSourceUsername = firstNonNull(dataSourceUsername, "");
        dataSourcePassword = firstNonNull(dataSourcePassword, "");
        dataSourceJndi = firstNonNull(dataSourceJndi, "");
        dataSourceInitSQL = firstNonNull(dataSourceInitSQL, "");
        dataSourceSchema = firstNonNull(dataSourceSchema, "");
        dataSourceTestSQL = firstNonNull(dataSourceTestSQL, "");
        dataSourceCloseSQL = firstNonNull(dataSourceCloseSQL, "");
        dataSourceMode = firstNonNull(dataSourceMode, "");
        dialects = connectorHelper.getDialectInfos();

        // Status is read only when the mode text is exactly "READ_WRITE"; for an inherited
        // connection that is the parent's mode. In every other case the policy becomes
        // READ_ONLY_CONTEXT.
        if (equal(tab, "audittrail") && equal(dataSourceMode, "READ_WRITE")) {
            // Preset values remain if the callback returns without assigning them.
            purgePolicy = "KEEP_ALL";
            purgePolicyDuration = "";
            // A refusal for this context (disabled, read-only, or no schema) is caught and turns
            // into READ_ONLY_CONTEXT. Any other exception propagates out of doDefault.
            try {
                // Reads inside a READ_ONLY transaction; the anonymous callback assigns this
                // action's fields directly.
                connector.execute(context, Mode.READ_ONLY, new TransactionVoid() {
                    @Override
                    public void run(OpenConnection cnx) throws Exception {
                        AuditTrailStatus status = auditTrailManager.getAuditTrailStatus(cnx);
                        // Example: enabled with a null policy and a duration of 30 gives
                        // purgePolicy "KEEP_ALL" and purgePolicyDuration "30". A disabled status
                        // gives "disabled", with the duration still copied.
                        purgePolicy = status.isEnabled() ? firstNonNull(status.getPolicy(), AuditTrailStatus.Policy.KEEP_ALL).toString() : "disabled";
                        purgePolicyDuration = firstNonNull(status.getDuration(), "").toString();
                    }
                });
            } catch (DisabledForThisContextException | ReadOnlyForThisContextException |
                NoSchemaForThisContextException e) {
                // Expected, disable all buttons
                purgePolicy = "READ_ONLY_CONTEXT";
            }
        } else {
            purgePolicy = "READ_ONLY_CONTEXT";
        }

        return super.doDefault();
    }

    /**
     * Returns the space's own details if stored. Otherwise it wraps the default context's details,
     * or failing that the factory settings, in an INHERIT record that doDefault reads through
     * getParent. If neither exists, it asks the connector to initialize configuration and retries.
     * The recursion ends only once initializeConfiguration has stored one of the two.
     */
    private ConnectionDetails getConnectionDetails(Context context) {
        ConnectionDetails details = configuration.getConnection(context);

        if (details == null) {
            // Check default datasource, or factory settings
            ConnectionDetails inheritedConnection = configuration.getConnection(Context.DEFAULT_CONTEXT);
            if (inheritedConnection == null) {
                inheritedConnection = configuration.getConnection(Context.FACTORY_SETTINGS);
            }

            if (inheritedConnection == null) {
                // Create from factory settings
                connector.initializeConfiguration();
                return getConnectionDetails(context);
            }
            details = ConnectionDetails.createInherit(context, inheritedConnection);

        }
        return details;
    }

    /**
     * Instance administrators pass the first gate. Everyone else must administer the space, and
     * the global setting must let space admins configure. All users must then have finished setup
     * and must not have an ERROR license. Each failure adds an action error and returns false; the
     * last two also point hintLink at the setup action.
     */
    private boolean hasPermissions() {
        ConfigurationParameters config = configuration.loadConfig();
        ConfluenceUser authenticatedUser = getAuthenticatedUser();

        if (!permissionManager.isConfluenceAdministrator(authenticatedUser)) {
            if (!permissionManager.hasPermission(authenticatedUser, Permission.ADMINISTER, getSpace())) {
                addActionError("User must be administrator of the space.");
                return false;
            } else if (!config.getLetSpaceAdminsConfigure()) {
                addActionError("User must be administrator of the instance to modify datasources, as defined by your administrator.");
                return false; // normal spaceadmin not allowed to modify connections
            }
        }
        if (config.isSetupRequired()) {
            addActionError("You need to go through the Play SQL setup. Go to the Confluence Administration and click 'Play SQL Add-on'.");
            hintLink = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action";
            return false;
        }
        // The configuration is loaded once above, and the license check runs only after the setup
        // check has passed.
        if (lorriRelPermissionManager.getLicenseType() == LorriRelPermissionManager.LicenseType.ERROR) {
            addActionError("Please check your license for Play SQL");
            hintLink = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action";
            return false;
        }
        return true;
    }

    /**
     * Returns "pagenotfound" when the space doesn't exist
     **/
    @Override
    public String execute() throws Exception {
        if (getSpace() == null) {
            return "pagenotfound";
        }
        return super.execute();
    }

    /**
     * Saves the modifications
     */
    @RequireSecurityToken(true)
    public String doSave() throws Exception {
        if (!hasPermissions()) {
            return ERROR;
        }

        // The mode is parsed before the type is looked at. A missing or unparseable mode therefore
        // also rejects "inherit" and "disabled" saves.
        Mode mode;
        try {
            mode = Mode.parse(dataSourceMode);
        } catch (IllegalArgumentException iae) {
            addActionMessage("Missing mode (read-only or read-write)");
            return ERROR;
        }

        // A blank space key is rejected here too, before any context is built from it.
        if (isBlank(dataSourceType) || isBlank(getSpaceKey())) {
            addActionError("Missing datasource type.");
            return ERROR;
        }

        Context context = Context.bySpace(null, getSpaceKey());

        // Only the context is stored, with a null parent. Resolving the parent is left to whatever
        // reads the configuration later.
        if ("inherit".equals(dataSourceType)) {
            configuration.updateConnectionDetails(ConnectionDetails.createInherit(context, null));
            addActionMessage("Datasource successfully set to inherit from global settings.");
        } else if ("jndi".equals(dataSourceType)) {
            // A JdbcException from building or storing the details becomes a message rather than
            // an error. The method then still clears the cache and returns SUCCESS.
            try {
                configuration.updateConnectionDetails(ConnectionDetails
                    .createJndi(context, dataSourceJndi, dataSourceDialect, dataSourceInitSQL, dataSourceSchema, dataSourceCloseSQL, dataSourceTestSQL, mode));
                addActionMessage("Datasource successfully set to use JNDI.");
            } catch (JdbcException ex) {
                addActionMessage("Failure while setting a jndi connection: " + ex.getMessage());
            }
        } else if ("custom".equals(dataSourceType)) {
            try {
                configuration.updateConnectionDetails(ConnectionDetails
                    .createDirect(context, dataSourceDriver, dataSourceDialect, dataSourceUrl, dataSourceUsername, dataSourcePassword, dataSourceInitSQL, dataSourceSchema, dataSourceCloseSQL, dataSourceTestSQL, mode));
                addActionMessage("Datasource successfully set to a direct connection.");
            } catch (JdbcException ex) {
                addActionMessage("Failure while setting a direct connection: " + ex.getMessage());
            }
        } else if ("disabled".equals(dataSourceType)) {
            try {
                configuration.updateConnectionDetails(ConnectionDetails.createDisabled(context));
                addActionMessage("Datasource successfully disabled.");
            } catch (JdbcException ex) {
                addActionMessage("Failure while disabling a connection: " + ex.getMessage());
            }
        } else {
            addActionError("Unknown datasource origin: " + dataSourceType);
            return ERROR;
        }

        // Every branch that reaches this point has tried to store something, and the cache is
        // cleared before doDefault re-reads the stored details for display. doDefault's own result
        // is ignored, so SUCCESS is returned even when the reload adds errors.
        connector.clearCache();
        doDefault();
        return SUCCESS;
    }

    /**
     * Saves the audit trail policy of the space: "disabled", or a policy with its duration.
     */
    @RequireSecurityToken(true)
    public String doSaveAuditTrail() throws Exception {
        if (!hasPermissions()) {
            return ERROR;
        }
        // Any value other than "disabled" counts as enabled and must then be a Policy enum name.
        final boolean enabled = !"disabled".equals(purgePolicy);
        // Set so that the final doDefault reloads the audit-trail status and the page stays on
        // that tab.
        tab = "audittrail";
        final AuditTrailStatus status;
        try {
            // Examples: "KEEP_ALL" with "" gives enabled, KEEP_ALL, and a null duration.
            // "disabled" with "30" gives disabled, a null policy, and 30. An unknown name or a
            // duration such as "abc" throws an IllegalArgumentException (NumberFormatException is
            // a subclass), which is caught below.
            status = new AuditTrailStatus(enabled, enabled ? AuditTrailStatus.Policy.valueOf(purgePolicy) : null,
                isBlank(purgePolicyDuration) ? null : Integer.valueOf(purgePolicyDuration));
        } catch (IllegalArgumentException e) {
            addActionError("Unknown audit trail policy or duration: " + purgePolicy + ", " + purgePolicyDuration);
            // Invalid input redisplays the page with the error and still returns SUCCESS, so the
            // form is shown again instead of an error result.
            doDefault();
            return SUCCESS;
        }
        // Writes in a READ_WRITE transaction. Refusals for this context are not caught here and
        // propagate to the caller.
        connector.execute(Context.bySpace(null, getSpaceKey()), Mode.READ_WRITE, new TransactionVoid() {
            @Override
            public void run(OpenConnection cnx) throws Exception {
                // The stamp records the current user's name and the time of the call.
                auditTrailManager.setAuditTrailStatus(cnx, new Stamp(getAuthenticatedUser().getName(), Calendar.getInstance(), null), status);
            }
        });
        addActionMessage("Audit trail policy saved.");
        doDefault();
        return SUCCESS;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Services injection
    public void setConnector(LorriRelConnector connector) {
        this.connector = connector;
    }

    public void setConfiguration(ConfigurationPersister configuration) {
        this.configuration = configuration;
    }

    /**
     * Places this action under the space's administration breadcrumb trail.
     */
    public Breadcrumb getBreadcrumb() {
        return new SpaceAdminActionBreadcrumb(this, getSpace());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Standard Java getters and setters
    public String getDataSourceUrl() {
        return dataSourceUrl;
    }

    public String getDataSourcePassword() {
        return dataSourcePassword;
    }

    public String getDataSourceUsername() {
        return dataSourceUsername;
    }

    public String getDataSourceDriver() {
        return dataSourceDriver;
    }

    public String getDataSourceDialect() {
        return dataSourceDialect;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public String getDataSourceJndi() {
        return dataSourceJndi;
    }

    public void setDataSourceUrl(String dataSourceUrl) {
        this.dataSourceUrl = dataSourceUrl;
    }

    public void setDataSourcePassword(String dataSourcePassword) {
        this.dataSourcePassword = dataSourcePassword;
    }

    public void setDataSourceUsername(String dataSourceUsername) {
        this.dataSourceUsername = dataSourceUsername;
    }

    public void setDataSourceDriver(String dataSourceDriver) {
        this.dataSourceDriver = dataSourceDriver;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setDataSourceJndi(String dataSourceJndi) {
        this.dataSourceJndi = dataSourceJndi;
    }

    public String getDataSourceInitSQL() {
        return dataSourceInitSQL;
    }

    public void setDataSourceInitSQL(String dataSourceInitSQL) {
        this.dataSourceInitSQL = dataSourceInitSQL;
    }

    public String getDataSourceSchema() {
        return dataSourceSchema;
    }

    public void setDataSourceSchema(String dataSourceSchema) {
        this.dataSourceSchema = dataSourceSchema;
    }

    public String getDataSourceTestSQL() {
        return dataSourceTestSQL;
    }

    public void setDataSourceTestSQL(String dataSourceTestSQL) {
        this.dataSourceTestSQL = dataSourceTestSQL;
    }

    public void setDataSourceDialect(String dataSourceDialect) {
        this.dataSourceDialect = dataSourceDialect;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public String getDataSourceMode() {
        return dataSourceMode;
    }

    public void setDataSourceMode(String dataSourceMode) {
        this.dataSourceMode = dataSourceMode;
    }

    public String getDataSourceCloseSQL() {
        return dataSourceCloseSQL;
    }

    public void setDataSourceCloseSQL(String dataSourceCloseSQL) {
        this.dataSourceCloseSQL = dataSourceCloseSQL;
    }

    public List<DialectInfo> getDialects() {
        return dialects;
    }

    public String getHintLink() {
        return hintLink;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    /**
     * Picks which space-admin menu entry the page highlights, based on the same tab value that
     * drives doDefault.
     */
    public String getMenuItem() {
        if (equal(tab, "audittrail")) {
            return "space-admin-menu-item-audit-trail";
        }
        return "space-admin-menu-item";
    }

    public String getPurgePolicy() {
        return purgePolicy;
    }

    public String getPurgePolicyDuration() {
        return purgePolicyDuration;
    }

    public void setPurgePolicy(String purgePolicy) {
        this.purgePolicy = purgePolicy;
    }

    public void setPurgePolicyDuration(String purgePolicyDuration) {
        this.purgePolicyDuration = purgePolicyDuration;
    }

    public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
        this.lorriRelPermissionManager = lorriRelPermissionManager;
    }

    /**
     * Exposed so the view can reach the audit-trail service; the setter below receives it by
     * injection.
     */
    public AuditTrailManager getAuditTrailManager() {
        return auditTrailManager;
    }

    public void setAuditTrailManager(AuditTrailManager auditTrailManager) {
        this.auditTrailManager = auditTrailManager;
    }

    public void setConnectorHelper(ConnectorHelper connectorHelper) {
        this.connectorHelper = connectorHelper;
    }

}
