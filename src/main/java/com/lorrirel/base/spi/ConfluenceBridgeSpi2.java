/*
 * Supplies page context data and forwards events to other plugin modules. getContextData takes the
 * current user from the request thread, the content entity from its id and the space from a
 * context string. getBuiltInVariables then flattens these into a map of string variables. trigger
 * sends each known event type to every currently enabled module of the matching interface through
 * PluginAccessor.
 */
package com.lorrirel.base.spi;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.user.User;
import com.google.common.collect.Maps;
import com.lorrirel.core.api.AutocompleteManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.model.events.DatasourceUpdatedEvent;
import com.lorrirel.core.api.model.events.TableCreatedEvent;
import com.lorrirel.core.api.model.events.TableStructureChangeEvent;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.utils.LorriRelCoreUtils;
import com.lorrirel.spi2.Spi2Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class ConfluenceBridgeSpi2 implements Spi2Utils {
    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final ContentEntityManager contentEntityManager;
    private PluginAccessor pluginAccessor;

    public ConfluenceBridgeSpi2(SpaceManager spaceManager, PageManager pageManager,
                                @Qualifier("contentEntityManager")
                                ContentEntityManager contentEntityManager, PluginAccessor pluginAccessor) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.contentEntityManager = contentEntityManager;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * The user keys are always present; the entity keys appear only when an entity is given, and
     * the space keys only when a space is given.
     */
    public static Map<String, String> getBuiltInVariables(User user, Space space, ContentEntityObject entity) {
        Map<String, String> result = Maps.newHashMap();

        // -- User data first, they are always available
        if (user == null) {
            // A null user, as for an anonymous request, still fills all four user keys with fixed
            // anonymous values.
            result.put("username", "anonymous");
            result.put("userName", "anonymous");
            result.put("userFullName", "Anonymous");
            result.put("email", "");
        } else {
            result.put("username", user.getName());
            result.put("userName", user.getName());
            result.put("userFullName", user.getFullName());
            result.put("email", user.getEmail());
        }

        // -- Entity specific data, only present on pages and comments
        if (entity != null) {
            // ceoType and ceoId are taken before a comment is swapped for its owner, so for a
            // comment they describe the comment while pageTitle and pageId describe the content it
            // belongs to.
            result.put("ceoType", entity.getType());
            result.put("ceoId", entity.getIdAsString());
            if (entity instanceof Comment && ((Comment) entity).getOwner() != null) {
                entity = ((Comment) entity).getOwner();
            }
            result.put("pageTitle", entity.getDisplayTitle());
            result.put("pageId", entity.getIdAsString());
            if (entity instanceof Page && ((Page) entity).getParent() != null) {
                result.put("parentPageId", ((Page) entity).getParent().getIdAsString());
                result.put("parentPageTitle", ((Page) entity).getParent().getTitle());
            } else {
                // Empty strings keep both parent keys present whenever an entity is given, even
                // for a top-level page or a non-page owner.
                result.put("parentPageId", "");
                result.put("parentPageTitle", "");
            }
            result.put("creator", entity.getCreatorName());
            result.put("lastModifier", entity.getLastModifierName());
        }

        // -- Space specific data, only present when a space is given
        if (space != null) {
            result.put("spaceKey", space.getKey());
            result.put("spaceName", space.getName());
        }

        return result;
    }

    @Override
    public Map<String, String> getContextData(String contextString, Long ceoid) {
        Context context = Context.fromString(contextString);
        Map<String, String> result = Maps.newHashMap();
        for (String key : LorriRelCoreUtils.BUILT_IN_USER_PARAMETERS) {
            result.put(key, "[=" + key + "]");
        }
        // This is null when no user is logged in, which getBuiltInVariables turns into the
        // anonymous values.
        User user = AuthenticatedUserThreadLocal.getUser();

        // -- Retrieve the entity itself (could be a page or a comment)
        Object entity = null;
        if (ceoid != null) {
            // getById() may send a Page or a Comment. getAbstractPage() works on a Page only
            entity = contentEntityManager.getById(ceoid);
            // When getById returns a page, it is reloaded through PageManager; comments and other
            // content are kept as loaded.
            if (entity instanceof AbstractPage) {
                entity = pageManager.getAbstractPage(ceoid);
            }
        }

        // -- Retrieve the space
        Space space = null;
        // The space is resolved only for a space-based context; otherwise no space keys are
        // produced and there is no home-page fallback.
        if (context.isBySpace()) {
            // Retrieve the space.
            space = spaceManager.getSpace(context.getSpaceKey());
            // If no page was provided, use the home page of that space
            if (entity == null && space != null) {
                // With no content id, or an id that matched nothing, the space's home page
                // supplies the page variables.
                entity = space.getHomePage();
            }
        }

        return getBuiltInVariables(user, space, (ContentEntityObject) entity);
    }

    @Override
    public void trigger(Object event) {
        // The checks are independent ifs, so an event that is an instance of several of these
        // types reaches each matching group of modules.
        if (event instanceof TableStructureChangeEvent) {
            // Modules are looked up on each call, so only plugins enabled at that moment receive
            // the event.
            final Iterable<AutocompleteManager> enabledModules = pluginAccessor.getEnabledModulesByClass(AutocompleteManager.class);
            for (AutocompleteManager module : enabledModules) {
                module.on((TableStructureChangeEvent) event);
            }
        }
        if (event instanceof TableCreatedEvent) {
            final Iterable<AutocompleteManager> enabledModules = pluginAccessor.getEnabledModulesByClass(AutocompleteManager.class);
            for (AutocompleteManager module : enabledModules) {
                module.on((TableCreatedEvent) event);
            }
        }
        if (event instanceof DatasourceUpdatedEvent) {
            final Iterable<LorriRelConnector> modules = pluginAccessor.getEnabledModulesByClass(LorriRelConnector.class);
            for (LorriRelConnector module : modules) {
                module.on((DatasourceUpdatedEvent) event);
            }
        }
    }
}
