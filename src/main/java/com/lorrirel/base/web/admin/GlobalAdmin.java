/*
 * Serves the global admin page: doDefault checks beta validity and the license, then copies stored
 * configuration into form fields, and doSavePermissions writes those fields back. Checkbox state
 * travels as the string "on" or an empty string, and StringUtils.isNotBlank turns it back into a
 * boolean on save. After saving, the sidebar module is enabled or disabled to match, and doDefault
 * runs again to repopulate the form. Collaborators arrive through setters rather than a
 * constructor.
 */
package com.lorrirel.base.web.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.xwork.RequireSecurityToken;
import com.opensymphony.webwork.ServletActionContext;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.deprecated.TableManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConfigurationParameters;
import com.lorrirel.core.core.LorriRelBuildInfo;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class GlobalAdmin extends ConfluenceActionSupport
{
	private boolean createNew = false;
	private String spaceAdminUpdatePermission;
	private String sidebarLinkEnabled;
	/**
	 * Boxed so an absent form value stays null; doSavePermissions then falls back to the default.
	 */
	private Integer maxRecords;
	private String activeTab;
	private String hintLink;

	private TableManager tableManager;
	private ConfigurationPersister configuration;
	private PluginAccessor pluginAccessor;
	private PluginController pluginController;
	private LorriRelPermissionManager lorriRelPermissionManager;

	/**
	 * Checks run in a fixed order: beta validity, then license (which also sets hintLink to the
	 * plugin manager page), then whether a request exists, and only then is configuration loaded.
	 * While setup is still required, the "setup" result is returned for every tab except
	 * "privacy-reporting", which stays reachable.
	 */
	@Override
	public String doDefault() throws Exception
	{
		if (!LorriRelBuildInfo.INSTANCE.isBetaValid())
		{
			addActionError("This is a beta version and it looks like it's outdated. You must uninstall the product or download a newer version.");
			return ERROR;
		}

		// Check the license
		if (lorriRelPermissionManager.getLicenseType() == LorriRelPermissionManager.LicenseType.ERROR)
		{
			// Display a configure link
			addActionError("License is invalid for this add-on");
			hintLink = "/plugins/servlet/upm#manage/com.lorrirel.lorrirel-plugin";
			return ERROR;
		}

		HttpServletRequest request = ServletActionContext.getRequest();
		if (request == null)
		{
			// There may be no request, so the configuration isn't loaded into the form
			return super.doDefault();
		}

		ConfigurationParameters config = configuration.loadConfig();
		if (config.isSetupRequired() && !"privacy-reporting".equals(activeTab))
		{
			return "setup";
		}
		// Maps stored booleans to the form's checkbox convention: "on" when checked, empty
		// otherwise.
		this.spaceAdminUpdatePermission = config.getLetSpaceAdminsConfigure() ? "on" : "";
		this.sidebarLinkEnabled = pluginAccessor.isPluginModuleEnabled("com.lorrirel.lorrirel-base-plugin:lorrirel-sidebar-link") ? "on" : "";
		this.maxRecords = config.getMaxRecords();
		return super.doDefault();
	}

	@RequireSecurityToken(true)
	public String doSavePermissions() throws Exception
	{
		// Saving requires a host administrator on top of the security token that the annotation
		// demands.
		if (!permissionManager.isConfluenceAdministrator(getAuthenticatedUser()))
		{
			addActionError("User must be administrator of the space.");
			return ERROR;
		}

		ConfigurationParameters config = configuration.loadConfig();
		// Every save sets this to true, whatever the form sent.
		config.setLetTheUserPlay(true);
		// An unchecked box submits nothing, leaving the field null or blank, which becomes false
		// here.
		config.setLetSpaceAdminsConfigure(StringUtils.isNotBlank(spaceAdminUpdatePermission));
		config.setMaxRecords(maxRecords != null ? maxRecords : ConfigurationParameters.MAX_RECORDS_DEFAULT);
		configuration.save(config);

		// Changes the module only when its current state differs from the checkbox.
		setStatus("com.lorrirel.lorrirel-base-plugin:lorrirel-sidebar-link", StringUtils.isNotBlank(sidebarLinkEnabled));

		// re-reload the default config in the form
		doDefault();
		return SUCCESS;
	}

	private void setStatus(String key, boolean status)
	{
		boolean currentStatus = pluginAccessor.isPluginModuleEnabled(key);
		if (currentStatus && !status)
		{
			pluginController.disablePluginModule(key);
		}
		else if (!currentStatus && status)
		{
			pluginController.enablePluginModule(key);
		}
	}

	public LorriRelBuildInfo getLorriRelBuildInfo()
	{
		return LorriRelBuildInfo.INSTANCE;
	}

	public void setTableManager(TableManager tableManager)
	{
		this.tableManager = tableManager;
	}

	public void setConfigurationPersister(ConfigurationPersister configuration)
	{
		this.configuration = configuration;
	}

	public TableManager getTableManager()
	{
		return tableManager;
	}

	public boolean isCreateNew()
	{
		return createNew;
	}

	public void setCreateNew(boolean createNew)
	{
		this.createNew = createNew;
	}

	public String getSpaceAdminUpdatePermission()
	{
		return spaceAdminUpdatePermission;
	}

	public void setSpaceAdminUpdatePermission(String spaceAdminUpdatePermission)
	{
		this.spaceAdminUpdatePermission = spaceAdminUpdatePermission;
	}

	public void setPluginAccessor(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}

	public Integer getMaxRecords()
	{
		return maxRecords;
	}

	public void setMaxRecords(Integer maxRecords)
	{
		this.maxRecords = maxRecords;
	}

	public String getActiveTab()
	{
		return activeTab;
	}

	public void setActiveTab(String activeTab)
	{
		this.activeTab = activeTab;
	}

	/** Sidebar */
	public String getSidebarLinkEnabled()
	{
		return sidebarLinkEnabled;
	}

	public void setSidebarLinkEnabled(String sidebarLinkEnabled)
	{
		this.sidebarLinkEnabled = sidebarLinkEnabled;
	}

	public void setPluginController(PluginController pluginController)
	{
		this.pluginController = pluginController;
	}

	/** When the action method returns "error", need to be displayed on the UI */
	public String getHintLink()
	{
		return hintLink;
	}

	public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager)
	{
		this.lorriRelPermissionManager = lorriRelPermissionManager;
	}

}
