/*
 * Adapts Confluence services to the SpiUtils contract. Class loading and HTML encoding go to
 * Confluence static utilities, and the home directory comes from BootstrapManager. Users and
 * groups are looked up through UserAccessor, and users are copied into plain User values. Message
 * texts come from a fixed table in this class, and getI18n fills their numbered placeholders.
 */
package com.lorrirel.base.spi;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.util.ClassLoaderUtils;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.lorrirel.spi.SpiUtils;

public class ConfluenceBridgeSpi implements SpiUtils {

    private final BootstrapManager bootstrapManager;
    private final UserAccessor userAccessor;

    public ConfluenceBridgeSpi(BootstrapManager bootstrapManager, UserAccessor userAccessor) {
        this.bootstrapManager = bootstrapManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        return ClassLoaderUtils.loadClass(className, callingClass);
    }

    @Override
    public String htmlEncode(String text) {
        return GeneralUtil.htmlEncode(text);
    }

    @Override
    public String getConfluenceHome() {
        return bootstrapManager.getConfluenceHome();
    }

    /**
     * Maps the known formula error keys to English templates; any other key comes back unchanged,
     * so callers still see the key itself.
     */
    private static String getI18nValue(String key) {
        // TODO Implement the real I18N
        switch(key) {
            case "com.lorrirel.formulas.error.no-viable-alt.eof":
                return "Missing the end of the formula";
            case "com.lorrirel.formulas.error.no-viable-alt.unknown":
                return "Missing something in the formula";
            case "com.lorrirel.formulas.error.no-viable-alt":
                return "Missing something before {0}";
            case "com.lorrirel.formulas.error.input-mismatch":
                return "{0} is incorrect. Expected something like: {1}";
            case "com.lorrirel.formulas.error.extraneous":
                return "{0} is incorrect. Expected something like: {1}";
            case "com.lorrirel.formulas.error.missing":
                return "Expected {0} before {1}";
            default:
                return key;
        }
    }

    @Override
    public String getI18n(String message, Object... arguments) {

        // Example: key "com.lorrirel.formulas.error.missing" with arguments "x", "y" gives
        // "Expected x before y"; an unknown key "k" with argument "a" has no {0}, so it gives "k,
        // 0=a".
        String result = getI18nValue(message);
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                if (result.contains("{"+i+"}")) {
                    // String.replace swaps every occurrence of the placeholder; toString is called
                    // on each argument, so arguments must be non-null.
                    result = result.replace("{"+i+"}", arguments[i].toString());
                } else {
                    result += ", "+i+"="+arguments[i].toString();
                }
            }
        }
        return result;
    }

    @Override
    public User getUserByKey(String key) {
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
        // A key with no matching Confluence user yields null rather than an empty User.
        if(user==null) return null;
        // User is built from the key string, the username, the full name and the email, in that
        // order.
        return new User(user.getKey().getStringValue(), user.getName(), user.getFullName(), user.getEmail());
    }

    @Override
    public User getUserByUsername(String username) {
        ConfluenceUser user = userAccessor.getUserByName(username);
        if(user==null) return null;
        return new User(user.getKey().getStringValue(), user.getName(), user.getFullName(), user.getEmail());
    }

    @Override
    public String getGroup(String groupname) {
        Group group = userAccessor.getGroup(groupname);
        if(group==null) return null;
        // The group's own name is returned, so this works as an existence check that gives null
        // for unknown groups.
        return group.getName();
    }


}
