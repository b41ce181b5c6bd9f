// Stand-in for Confluence's API (com.atlassian.confluence.spaces): only the members this plug-in calls.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The spaces of the host's settings: "spaces" lists the keys, and for each key "space.KEY.name",
 * "space.KEY.creator", "space.KEY.homePage.id" and "space.KEY.homePage.title". The personal space
 * of a user is the space "~" + user name.
 */
public class SpaceManager {

    private final Map<String, Space> spaces = new LinkedHashMap<String, Space>();

    public SpaceManager(BootstrapManager bootstrapManager) {
        for (String key : bootstrapManager.getProperty("spaces").trim().split("\\s*,\\s*")) {
            String prefix = "space." + key + ".";
            Space space = new Space(key, bootstrapManager.getProperty(prefix + "name"));
            space.setHomePage(new Page(Long.parseLong(bootstrapManager.getProperty(prefix + "homePage.id")),
                    bootstrapManager.getProperty(prefix + "homePage.title"), bootstrapManager.getProperty(prefix + "creator"), space));
            spaces.put(key, space);
        }
    }

    /** The space, or null when there is no space with that key. */
    public Space getSpace(String key) {
        return spaces.get(key);
    }

    public Space getPersonalSpace(ConfluenceUser user) {
        return user != null ? spaces.get("~" + user.getName()) : null;
    }

    public List<String> getAllSpaceKeys(SpaceStatus status) {
        return new ArrayList<String>(spaces.keySet());
    }
}
