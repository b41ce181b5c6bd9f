/*
 * Decides whether a Confluence user may use a data source scoped to a space or to the whole site.
 * It also checks setup and license state for REST endpoints. hasPermission lets site
 * administrators through at once. For everyone else it picks a space or the application as target
 * and walks a fall-through switch, in which a requirement is met by its own check or any stronger
 * one. An ADMIN grant also needs the site setting that lets space admins configure. The license
 * type is the plugin's value reduced modulo 3.
 */
package com.lorrirel.base.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.model.Context;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LorriRelPermissionManagerImpl implements LorriRelPermissionManager {
    static final Logger log = LoggerFactory.getLogger(LorriRelPermissionManagerImpl.class.getCanonicalName());

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final ConfigurationPersister preferences;
    protected final LorriRelModuleInterfaceManager spreadsheetPlugin;

    public LorriRelPermissionManagerImpl(PermissionManager permissionManager, SpaceManager spaceManager, ConfigurationPersister preferences, LorriRelModuleInterfaceManager spreadsheetPlugin) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.preferences = preferences;
        this.spreadsheetPlugin = spreadsheetPlugin;
    }

    /**
     * CRUD and EDIT both map to EDIT; a constant without a case gives null.
     */
    private static final Permission forSpaceDs(Type permission) {
        switch (permission) {
        case ADMIN: return Permission.ADMINISTER;
        case CRUD: return Permission.EDIT;
        case EDIT: return Permission.EDIT;
        case VIEW: return Permission.VIEW;
        }
        return null;
    }

    private static final Permission forGlobalDs(Type permission) {
        switch (permission) {
        case ADMIN: return Permission.ADMINISTER;
        case CRUD: return Permission.EDIT;
        case EDIT: return Permission.EDIT;
        case VIEW: return Permission.VIEW;
        }
        return null;
    }

    @Override
    public HasPermission hasPermission(User user, Context context, Type requirement) {
        // Checked before the space lookup, so a site administrator passes even with a space key
        // that does not exist.
        if (permissionManager.isConfluenceAdministrator(user)) {
            return HasPermission.yep();
        }

        Object target;
        // A null context or one not tied to a space checks against the whole application.
        if (context != null && context.isBySpace()) {
            Space space = spaceManager.getSpace(context.getSpaceKey());
            if (space == null) {
                return HasPermission.nope(ErrorType.BAD_REQUEST, "Space with key '%s' does not exist", context.getSpaceKey());
            }
            target = space;
        } else {
            target = PermissionManager.TARGET_APPLICATION;
        }

        if (target instanceof Space) {
            // The cases fall through, and break on the first check that passes: VIEW, then page
            // creation, then removing the home page, then administer. A user lacking VIEW but
            // holding ADMINISTER therefore meets a VIEW requirement. The denial is reached only
            // when the ADMIN check also fails.
            switch (requirement) {
                case VIEW:
                    if (permissionManager.hasPermission(user, Permission.VIEW, target)) break;
                case EDIT:
                    if (permissionManager.hasCreatePermission(user, target, Page.class)) break;

                case CRUD:
                    // CRUD is judged by permission to remove the space's home page.
                    if (permissionManager.hasPermission(user, Permission.REMOVE, ((Space) target).getHomePage())) break;

                case ADMIN:
                    if (permissionManager.hasPermission(user, Permission.ADMINISTER, target)) break;
                return HasPermission.nope(ErrorType.FORBIDDEN, "User %s must have %s permission for the space '%s'", user != null ? user.getName() : "null", requirement, ((Space) target).getName());

                default:
                    return HasPermission.nope(ErrorType.FORBIDDEN, "User %s must have %s permission for the space '%s'", user != null ? user.getName() : "null", requirement, ((Space) target).getName());

            }
        } else {
            // On the site, CRUD and EDIT are both met by permission to create spaces.
            switch (requirement) {
                case VIEW:
                    if (permissionManager.hasPermission(user, Permission.VIEW, target)) break;
                case CRUD:
                case EDIT:
                    if (permissionManager.hasCreatePermission(user, target, Space.class)) break;
                case ADMIN:
                    if (permissionManager.hasPermission(user, Permission.ADMINISTER, target)) break;

                String label = target instanceof Space ? ((Space) target).getName() : target != null ? target.toString() : "";
                    return HasPermission.nope(ErrorType.FORBIDDEN, "User %s must have %s permission on the site", user != null ? user.getName() : "null", requirement, label);

                default:
                    label = target instanceof Space ? ((Space) target).getName() : target != null ? target.toString() : "";
                    return HasPermission.nope(ErrorType.FORBIDDEN, "User %s must have %s permission on the site", user != null ? user.getName() : "null", requirement, label);
            }
        }


        // Admin rights below site admin level also need the site setting that lets space admins configure

        if (requirement == Type.ADMIN && !preferences.loadConfig().getLetSpaceAdminsConfigure() ) {
            // Reached only by users who are not site administrators and passed a check above, for
            // space and site targets alike.
            return HasPermission.nope(ErrorType.FORBIDDEN, "Space Admin (%s) isn't permitted by the site administrator to modify their datasource", user != null ? user.getName() : "null");
        }

        return HasPermission.yep();
    }


    @Override
    public void checkPermissionForRest(Context context, Type requirement) {
        // The user is the one authenticated on the current thread.
        HasPermission.checkForRest(hasPermission(AuthenticatedUserThreadLocal.getUser(), context, requirement));
    }

    @Override
    public void checkIsSetupRequiredForRest() {
        // isSetupRequired negates the stored flag, so this throws while the config still reports
        // setup as required.
        if (!isSetupRequired()) {
            throw new RestErrorMessage(Response.Status.FORBIDDEN, RestErrorMessage.ErrorType.CONFIG_ERROR, "The setup process isn't complete.").asWAE();
        }
    }

    @Override
    public boolean isSetupRequired() {
        return !preferences.loadConfig().isSetupRequired();
    }

    @Override
    public LicenseType getLicenseType() {
        // Mapping: null gives READ_ONLY; remainder 0 gives READ_ONLY, 1 SPREADSHEETS and 2 ERROR.
        // For example, the module reporting 1 gives 7, and 7 % 3 = 1, so SPREADSHEETS. A negative
        // value such as -1 leaves remainder -1 and returns null.
        final Long licId = spreadsheetPlugin.getLicenseType();
        if (licId == null) {
            return LicenseType.READ_ONLY;
        }
        final long licId3 = licId % 3;
        if (licId % 3 == 0) {
            return LicenseType.READ_ONLY;
        }
        if (licId % 3 == 1) {
            return LicenseType.SPREADSHEETS;
        }
        if (licId3 % 4 == 2) {
            return LicenseType.ERROR;
        }
        return null;
    }

    @Override
    public void checkLicenseValidForRest(String tablename, LicenseType required) {
        // Tables named with the QUERY- prefix only need READ_ONLY, so they pass with any license
        // that is not ERROR.
        if (required == LicenseType.SPREADSHEETS && tablename != null && tablename.startsWith("QUERY-")) {
            required = LicenseType.READ_ONLY;
        }

        final LicenseType licenseType = getLicenseType();
        // An ERROR license is rejected whatever the requirement.
        if (licenseType == LicenseType.ERROR) {
            throw new RestErrorMessage(Response.Status.FORBIDDEN, RestErrorMessage.ErrorType.CONFIG_ERROR, "The license is invalid.").asWAE();
        }
        // A null license type also fails a SPREADSHEETS requirement.
        if (required == LicenseType.SPREADSHEETS && licenseType != LicenseType.SPREADSHEETS) {
            throw new RestErrorMessage(Response.Status.FORBIDDEN, RestErrorMessage.ErrorType.CONFIG_ERROR, "The license is invalid for Spreadsheets.").asWAE();
        }
    }


}
