/*
 * Drives a Confluence admin setup wizard made of tabs. doDefault loads the configuration and works
 * out completion state: whether privacy was accepted, whether a global or space datasource exists,
 * the license type, and whether the plugin modules are enabled. Once privacy and database are
 * complete it records the build number, and it turns activeTab into a view or redirect name. The
 * two save actions persist a step, set activeTab to "next" and call doDefault again, which
 * redirects to the first unfinished step. Getters such as isPrivacyComplete and isDatabaseComplete
 * read state that doDefault fills, so they need doDefault to have run first.
 */
package com.lorrirel.base.web.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginState;
import com.atlassian.xwork.RequireSecurityToken;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.api.LorriRelPermissionManager.LicenseType;
import com.lorrirel.base.core.LorriRelModuleInterfaceManager;
import com.lorrirel.base.core.ProvisioningAPIService;
import com.lorrirel.base.core.helper.ConnectorHelperImpl;
import com.lorrirel.base.utils.BackwardsCompatibilityUtils;
import com.lorrirel.base.web.UsageService;
import com.lorrirel.base.web.UsageService.Reason;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.ConfigurationPersister.HerokuMessage;
import com.lorrirel.core.api.model.ConfigurationParameters;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.ConnectionDetails.Type;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.core.LorriRelBuildInfo;
import com.lorrirel.core.core.LorriRelConnectorImpl;
import com.lorrirel.core.core.provisioningapi.ProvisioningApiStatus;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.DialectInfo;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class SetupAction extends ConfluenceActionSupport { 
    protected static final Logger log = LoggerFactory.getLogger(SetupAction.class);

    String activeTab;
    /**
     * Tab names doDefault returns as view results; "default" and "setup-permissions" are matched
     * before this list, so the license check only applies to the others.
     */
    private static final List<String> TABS = Lists.newArrayList("default", "setup-privacy", "setup-permissions", "setup-training", "setup-db", "setup-heroku", "setup-db-manually");

    // Services

    private ConfigurationPersister configPersister;

    private ConnectorHelperImpl connectorHelper;

    private UsageService usageService;

    private LorriRelPermissionManager lorriRelPermissionManager;

    private LicenseService licenseService;

    protected LorriRelModuleInterfaceManager spreadsheetPlugin;

    private ProvisioningAPIService heroku;

    // Data

    private ConfigurationParameters config;

    /**
     * Set by doDefault: false once any module not on its exception list is disabled;
     * isSetupComplete then reports false.
     */
    private boolean allModulesActivated;

    /**
     * Cached by doDefault from hasGlobalDatasource and hasSpaceDatasource; false until doDefault
     * runs.
     */
    private boolean isDatabaseComplete;

    private LicenseType licenseType;

    /**
     * Checkbox-style values: "on" when enabled, "" otherwise, prefilled only for the
     * setup-permissions tab.
     */
    private String sidebarLinkEnabled;
    private String spaceAdminUpdatePermission;
    private Integer maxRecords;

    private boolean usageJobDisabled;
    private boolean licensedForDataCenter;

    private String provisioningApiEmail;
    private String provisioningApiFullName;
    private boolean hasHerokuDb;

    // The global datasource form of the setup-db-manually tab: "custom" (direct JDBC) or "jndi"
    private String dataSourceType;
    /**
     * Fields used by the direct JDBC branch of doSaveDatabase; the JNDI branch uses only
     * dataSourceJndi and dataSourceDialect.
     */
    private String dataSourceDriver;
    private String dataSourceDialect;
    private String dataSourceUrl;
    private String dataSourceUsername;
    private String dataSourcePassword;
    private String dataSourceJndi;

    /**
     * True only when the current user holds ADMINISTER on the application.
     */
    public boolean isPermitted() {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public String doDefault() throws Exception {
        config = configPersister.loadConfig();
        isDatabaseComplete = hasGlobalDatasource() || hasSpaceDatasource();
        licenseType = lorriRelPermissionManager.getLicenseType();
        // The method is named as a string through BackwardsCompatibilityUtils rather than called
        // directly, with false passed alongside it.
        licensedForDataCenter = BackwardsCompatibilityUtils.invoke(licenseService, "isLicensedForDataCenter", false);
        ProvisioningApiStatus status = configPersister.getProvisioningApiStatus();
        // Both an account and a live database are needed; an account alone leaves hasHerokuDb
        // false.
        hasHerokuDb = status.hasAccount() && status.hasLiveDb();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        provisioningApiFullName = user!=null ? user.getFullName() : null;
        // Prefers the contact email already stored in the provisioning status, then the current
        // user's email; null when neither exists.
        provisioningApiEmail = ObjectUtils.firstNonNull(
                status.getContactEmail(), 
                user!=null ? user.getEmail() : null);

        // list of exceptions to check the PluginModules
        allModulesActivated = true;
        // These two modules may be disabled without making allModulesActivated false.
        List<String> exceptions = Lists.newArrayList(
                "com.lorrirel.lorrirel-base-plugin:lorrirel-sidebar-link", 
                "com.lorrirel.lorrirel-base-plugin:provisioning-api-trigger"
                );

        Plugin  basePlugin  = pluginAccessor.getPlugin( "com.lorrirel.lorrirel-base-plugin" );
        // Stops at the first disabled module outside the exceptions, since one is enough to make
        // the flag false.
        checkModules: for (ModuleDescriptor<?> m : basePlugin.getModuleDescriptors()) {
            if (!pluginAccessor.isPluginModuleEnabled(m.getCompleteKey()) && !exceptions.contains(m.getCompleteKey())) {
                allModulesActivated = false;
                break checkModules;
            }
        }


        // The optional plugin is checked only when it is installed, the base modules all passed,
        // and its state is ENABLED; a disabled optional plugin does not affect the flag.
        Plugin optionalPlugin = pluginAccessor.getPlugin("com.lorrirel.lorrirel-plugin");
        // The optional spreadsheet plugin only counts when it is installed and enabled

        //checking only if is installed
        if (optionalPlugin != null && allModulesActivated) {
            //is installed, now need to check for disabled modules
            if(optionalPlugin.getPluginState() == PluginState.ENABLED){
                //only check if the state of the plugin is enabled
                checkModules: for (ModuleDescriptor<?> m : optionalPlugin.getModuleDescriptors()) {
                    if (!pluginAccessor.isPluginModuleEnabled(m.getCompleteKey()) && !exceptions.contains(m.getCompleteKey())) {
                        allModulesActivated = false;
                        break checkModules;
                    }
                }
            }

        }

        // Usage job can be disabled in the configuration
        Boolean activateUsageJob = configPersister.loadConfig().getActivateUsageJob();
        // A null setting leaves the usage job enabled; only an explicit false disables it.
        if (activateUsageJob != null && activateUsageJob==false) usageJobDisabled = true;

        // setupCompleteEvent saves the build number before sending, so the stats email goes out at
        // most once per build.
        if (isPrivacyComplete() && isDatabaseComplete()) setupCompleteEvent();

        // Branch order matters: "default" and "setup-permissions" return before the license check,
        // and a null or unknown activeTab matches nothing and ends at "default".
        if ("default".equals(activeTab)) {
            // We don't change anything, it's a default visit
            return activeTab;
        } else if (Objects.equal("setup-permissions", activeTab)) {
            // Prefills the form from live state: the sidebar module's enabled flag and the stored
            // configuration.
            sidebarLinkEnabled = pluginAccessor.isPluginModuleEnabled("com.lorrirel.lorrirel-base-plugin:lorrirel-sidebar-link") ? "on" : "";
            spaceAdminUpdatePermission = config.getLetSpaceAdminsConfigure() ? "on" : "";
            maxRecords = config.getMaxRecords();
            return activeTab;

        } else if (TABS.contains(activeTab)) {
            // With a license error, every other listed tab shows the error view instead.
            if (licenseType==LicenseType.ERROR) {
                return "error";
            }
            return activeTab;
            
        } else if (Objects.equal("next", activeTab)) {
            // Used by the save actions; for example, privacy accepted but no datasource gives
            // "redirect-setup-db".
            if (!isPrivacyComplete()) {
                return "redirect-setup-privacy";
            } else if (!isDatabaseComplete()) {
                return "redirect-setup-db";
            } else {
                return "redirect-default";
            }
        }
        return "default";
    }

    /**
     * The privacy tab's save: records who accepted the privacy policy and whether the usage job
     * runs, then goes to the next step.
     */
    @RequireSecurityToken(true)
    public String doSavePrivacy() throws Exception {
        // Loads a fresh copy because the config field is only filled by doDefault, which has not
        // run yet.
        ConfigurationParameters config = configPersister.loadConfig();
        config.setPrivacyPolicyAcceptedBy(getAuthenticatedUser().getName());
        // The form's usageJobDisabled is stored inverted as activateUsageJob.
        config.setActivateUsageJob(!usageJobDisabled);
        configPersister.save(config);
        activeTab = "next";
        // doDefault reloads the configuration, so isPrivacyComplete sees the name just saved and
        // "next" moves past the privacy step.
        return doDefault();
    }

    /**
     * The setup-db-manually tab's save: stores the global datasource (a direct JDBC connection or
     * a JNDI path), as SpaceAdmin.doSave stores a space's, then goes to the next step.
     */
    @RequireSecurityToken(true)
    public String doSaveDatabase() throws Exception {
        // Any value other than "jndi", including null, takes the direct JDBC branch.
        if ("jndi".equals(dataSourceType)) {
            configPersister.updateConnectionDetails(ConnectionDetails
                .createJndi(Context.DEFAULT_CONTEXT, dataSourceJndi, dataSourceDialect, null, LorriRelConnectorImpl.FACTORY_SCHEMA, null, null, Mode.READ_WRITE));
        } else {
            configPersister.updateConnectionDetails(ConnectionDetails
                .createDirect(Context.DEFAULT_CONTEXT, dataSourceDriver, dataSourceDialect, dataSourceUrl, dataSourceUsername, dataSourcePassword, null, LorriRelConnectorImpl.FACTORY_SCHEMA, null, null, Mode.READ_WRITE));
        }
        // doDefault re-reads the datasources, so "next" moves on once this save makes one present.
        activeTab = "next";
        return doDefault();
    }

    /**
     * Relies on the config field loaded by doDefault. A null saved build number means first
     * install; a different one means upgrade; an equal one does nothing. For example, saved 100
     * and current 101 stores 101 and sends UPGRADE, and the next call sees 101 and sends nothing.
     */
    private void setupCompleteEvent() {
        Integer savedBuildNumber = config.getSavedBuildNumber();
        if (savedBuildNumber==null) {
            config.setSavedBuildNumber(LorriRelBuildInfo.INSTANCE.buildNumber());
        	configPersister.save(config); // Initial install
            usageService.sendStatsEmail(Reason.FIRST_INSTALL);
        } else if (!savedBuildNumber.equals(LorriRelBuildInfo.INSTANCE.buildNumber())){
        	// Upgrade - just up the build number
            config.setSavedBuildNumber(LorriRelBuildInfo.INSTANCE.buildNumber());
            configPersister.save(config);
            usageService.sendStatsEmail(Reason.UPGRADE);
        }
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isSetupComplete() {
        boolean isSetupComplete = isPrivacyComplete() && isDatabaseComplete() &&
                licenseType != LicenseType.ERROR;
        // This can trigger setupCompleteEvent even though the module check below then returns
        // false.
        if (isSetupComplete && config.isSetupRequired()) setupCompleteEvent();
        if (!allModulesActivated) return false;
        return isSetupComplete;
    }

    public boolean isDatabaseComplete() {
        return isDatabaseComplete;
    }

    public boolean hasGlobalDatasource() {
        ConnectionDetails globalDatasource = configPersister.getConnection(Context.DEFAULT_CONTEXT);
        // INHERIT and DISABLED count as no datasource, the same as a missing one.
        if (globalDatasource==null || globalDatasource.getType()==Type.INHERIT || globalDatasource.getType()==Type.DISABLED) return false;
        return true;
    }

    public boolean hasSpaceDatasource() {
        List<ConnectionDetails> list = configPersister.getConnectionList();
        for (ConnectionDetails cd : list) {
            // Only INHERIT is excluded here, so a space connection of type DISABLED still counts
            // as a space datasource.
            if (cd.getContext().isBySpace() && cd.getType()!=Type.INHERIT) return true;
        }
        return false;
    }

    public List<DialectInfo> getDialects() {
        return connectorHelper.getDialectInfos();
    }

    public String getDialectsJson() {
        return LorriRelUtils.gson().toJson(connectorHelper.getDialectInfos());
    }

    /**
     * Flattens the per-classloader maps of path to class name into one list of pairs; a
     * NamingException yields an empty list so the page still renders.
     */
    public List<Tuple<String, String>> getJndiPaths() {
        try {
            List<Tuple<String, String>> result = Lists.newArrayList();
            Map<String, Map<String,String>> entries = connectorHelper.listJndiEntries(null);
            // Map<ClassLoaderName, Map<path, className>>
            for (Map<String, String> classloaderEntries : entries.values()) {
                for (java.util.Map.Entry<String, String> entry : classloaderEntries.entrySet()) {
                    // Entries whose key is "Exception" are left out of the result.
                    if (!Objects.equal("Exception", entry.getKey())) {
                        result.add(new Tuple<String, String>(entry.getKey(), entry.getValue()));
                    }
                }
            }
            return result;
        } catch (NamingException e) {
            return Lists.newArrayList();
        }
    }

    public boolean isSpreadsheetPluginInstalled() {
        return spreadsheetPlugin.isPuginInstalled();
    }

    public void setActiveTab(String activeTab) {
        this.activeTab = activeTab;
    }

    public boolean isPrivacyComplete() {
        // True once someone's name is stored as having accepted the policy; whitespace counts as
        // not accepted.
        return StringUtils.isNotBlank(config.getPrivacyPolicyAcceptedBy());
    }

    public boolean isPrivacyAccepted() {
        return StringUtils.isNotBlank(config.getPrivacyPolicyAcceptedBy());
    }

    public boolean isUsingJava6() {
        String javaVersion = System.getProperty("java.specification.version");
        // Only the exact value "1.6" matches; later versions return false.
        if (Objects.equal("1.6", javaVersion)) return true;
        return false;
    }

    public ProvisioningApiStatus getProvisioningApiStatus() {
        return configPersister.getProvisioningApiStatus();
    }

    public void setHeroku(ProvisioningAPIService heroku) {
        this.heroku = heroku;
    }

    public LorriRelBuildInfo getLorriRelBuildInfo() {
        return LorriRelBuildInfo.INSTANCE;
    }

    public boolean isAllModulesActivated() {
        return this.allModulesActivated;
    }

    public Integer getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(Integer maxRecords) {
        this.maxRecords = maxRecords;
    }

    public String getSpaceAdminUpdatePermission() {
        return spaceAdminUpdatePermission;
    }

    public void setSpaceAdminUpdatePermission(String spaceAdminUpdatePermission) {
        this.spaceAdminUpdatePermission = spaceAdminUpdatePermission;
    }

    public String getSidebarLinkEnabled() {
        return sidebarLinkEnabled;
    }

    public void setSidebarLinkEnabled(String sidebarLinkEnabled) {
        this.sidebarLinkEnabled = sidebarLinkEnabled;
    }

    public void setConfig(ConfigurationPersister configPersister) {
        this.configPersister = configPersister;
    }

    public void setConnectorHelper(ConnectorHelperImpl connectorHelper) {
        this.connectorHelper = connectorHelper;
    }

    public void setUsageService(UsageService usageService) {
        this.usageService = usageService;
    }

    public LorriRelPermissionManager getLorriRelPermissionManager() {
        return lorriRelPermissionManager;
    }

    public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
        this.lorriRelPermissionManager = lorriRelPermissionManager;
    }

    public void setSpreadsheetPlugin(LorriRelModuleInterfaceManager spreadsheetPlugin) {
        this.spreadsheetPlugin = spreadsheetPlugin;
    }

    public boolean isUsageJobDisabled() {
        return usageJobDisabled;
    }

    public void setUsageJobDisabled(boolean usageJobDisabled) {
        this.usageJobDisabled = usageJobDisabled;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public boolean isLicensedForDataCenter() {
        // The boolean is boxed and unboxed back, so this returns the field unchanged.
        return Boolean.valueOf(licensedForDataCenter);
    }

    public String getProvisioningApiFullName() {
        return provisioningApiFullName;
    }

    public String getProvisioningApiEmail() {
        return provisioningApiEmail;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setDataSourceDriver(String dataSourceDriver) {
        this.dataSourceDriver = dataSourceDriver;
    }

    public void setDataSourceDialect(String dataSourceDialect) {
        this.dataSourceDialect = dataSourceDialect;
    }

    public void setDataSourceUrl(String dataSourceUrl) {
        this.dataSourceUrl = dataSourceUrl;
    }

    public void setDataSourceUsername(String dataSourceUsername) {
        this.dataSourceUsername = dataSourceUsername;
    }

    public void setDataSourcePassword(String dataSourcePassword) {
        this.dataSourcePassword = dataSourcePassword;
    }

    public void setDataSourceJndi(String dataSourceJndi) {
        this.dataSourceJndi = dataSourceJndi;
    }

    public boolean isHasHerokuDb() {
        return hasHerokuDb;
    }

    public List<HerokuMessage> getProvisioningAPIMessages() {
        try {
            // Any RuntimeException from the sync is turned into an empty list, so the page shows
            // no messages rather than failing.
            return heroku.syncMessages(AuthenticatedUserThreadLocal.get());
        } catch (RuntimeException e) {
            return Lists.newArrayList();
        }
    }
}
