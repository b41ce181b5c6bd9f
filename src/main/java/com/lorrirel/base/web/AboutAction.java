package com.lorrirel.base.web;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.common.collect.Lists;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.core.LorriRelBuildInfo;
import com.lorrirel.core.model.Context;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

/**
 * Action behind the about page: installation state, license and the spaces where Play SQL is available.
 */
public class AboutAction extends ConfluenceActionSupport {

	/** Instance of {@link ConfigurationPersister} */
	protected ConfigurationPersister config;
	/** Instance of {@link SpaceManager} */
	protected SpaceManager spaceManager;
	/** Instance of {@link PermissionManager} */
	protected PermissionManager permissionManager;
	/** Instance of {@link LorriRelPermissionManager} */
	protected LorriRelPermissionManager lorriRelPermissionManager;

	/** Check the user permission to view the application.
	 * @return True if the user has permission
	 */
	public boolean isPermitted() {
		return permissionManager.hasPermission(
				AuthenticatedUserThreadLocal.getUser(),
				Permission.VIEW, PermissionManager.TARGET_APPLICATION);
	}

	/**
	 * @see com.atlassian.confluence.core.ConfluenceActionSupport#doDefault()
	 */
	@Override
	public String doDefault() throws Exception {
		return INPUT;
	}

	public String doLicenses(){
		return INPUT;
	}
	/** Check if the application is registered as installed, in a given context.
	 * @return True if the application is registered as installed, for a given context
	 */
	public boolean isInstalled() {
		List<ConnectionDetails> list = config.getConnectionList();
		for (ConnectionDetails cd : list) {
			if (cd.getContext().equals(Context.DEFAULT_CONTEXT)) {
				if (cd.getType() == ConnectionDetails.Type.DIRECT || cd.getType() == ConnectionDetails.Type.JNDI) {
					return true;
				}
			}
			if (cd.getContext().isBySpace()) {
				// Check any configuration by space
				if (cd.getType() != ConnectionDetails.Type.INHERIT) {
					return true;
				}
			}
		}
		return false;
	}
	
	public LorriRelPermissionManager.LicenseType getLicenseType() {
		return lorriRelPermissionManager.getLicenseType();
	}
	/** Check if the application is enabled, in a given context.
	 * Only applies to the global context {@link Context#DEFAULT_CONTEXT}
	 * @return True if the application is registered for the global context
	 */
	public boolean isGlobal() {
		ConnectionDetails cd = config.getConnection( Context.DEFAULT_CONTEXT);
		if (cd == null) {
			return false; // never installed yet
		}
		if (cd.getType() == ConnectionDetails.Type.DIRECT || cd.getType() == ConnectionDetails.Type.JNDI) {
			return true;
		}
		return false;
	}

	/** Key and name of the user's personal space, or null if there is none or it is disabled */
	public Tuple<String, String> getPersonalSpace() {
		Space personalSpace = spaceManager.getPersonalSpace(AuthenticatedUserThreadLocal.get());
		if (personalSpace != null) {
			ConnectionDetails cd = config.getConnection(Context.bySpace(personalSpace.getKey()));
			if(cd!=null && cd.getType() == ConnectionDetails.Type.DISABLED){
				// Personal spaces already disabled, don't show them.
				return null;
			}
			return new Tuple<String, String>(personalSpace.getKey(), personalSpace.getName());
		}
		return null;
	}
	
	/** List of the spaces which have a specific configuration. 
	 * This method excludes spaces <b>with</b> access to the default schema. Typically :
	 * <ul>
	 * <li>Developper (Single instance) : default only
	 * <li>Production (Multiple instance) : explicit only
	 * <li>Staging : mixed
	 * </ul>*/
	public List<Tuple<String, String>> getSpaceList() {
		List<Tuple<String, String>> result = Lists.newArrayList();
		List<ConnectionDetails> list = config.getConnectionList();
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		for (ConnectionDetails cd : list) {
			if (cd.getContext().isBySpace()) {			
				if (cd.getType() != ConnectionDetails.Type.INHERIT && cd.getType() != ConnectionDetails.Type.DISABLED) {
					Space space = spaceManager.getSpace(cd.getContext().getSpaceKey());
					if (space == null) {
						continue;
					}
					if (permissionManager.hasPermission(user, Permission.VIEW, space)) {
						result.add(new Tuple<String, String>(space.getKey(), space.getName()));
					}
				} 
			} 
		}
		return result;
	}
	
	/** Build information of Play SQL */
	public LorriRelBuildInfo getLorriRelBuildInfo() {
		return LorriRelBuildInfo.INSTANCE;
	}
	
	public void setConfig(ConfigurationPersister config) {
		this.config = config;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
		this.lorriRelPermissionManager = lorriRelPermissionManager;
	}
	
}
