// Stand-in for Confluence's API (com.atlassian.confluence.core): only the members this plug-in calls or overrides, and those its views read.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the actions. Texts come from the plug-in's i18n bundle lorrirel-base-plugin.properties; a
 * text is formatted with MessageFormat when arguments are given, and a missing key gives the key.
 */
public class ConfluenceActionSupport implements Action {

    protected PermissionManager permissionManager;
    protected PluginAccessor pluginAccessor;

    private final List<String> actionErrors = new ArrayList<String>();
    private final List<String> actionMessages = new ArrayList<String>();

    public String doDefault() throws Exception {
        return INPUT;
    }

    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    /**
     * Whether the current user may run this action; the host asks before running it. Confluence's
     * rule: the site's VIEW permission ("use Confluence"), and its ADMINISTER permission for an
     * action under /admin/.
     */
    public boolean isPermitted() {
        HttpServletRequest request = ServletActionContext.getRequest();
        boolean admin = request != null && request.getServletPath().startsWith("/admin/");
        return permissionManager.hasPermission(getAuthenticatedUser(), admin ? Permission.ADMINISTER : Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    public String getText(String key) {
        return getText(key, null);
    }

    public String getText(String key, Object[] args) {
        String text;
        try {
            text = ResourceBundle.getBundle("lorrirel-base-plugin").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}
