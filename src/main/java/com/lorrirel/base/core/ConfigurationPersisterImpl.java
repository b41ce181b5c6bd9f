/*
 * Stores the app's global configuration in SAL plugin settings. The permissions config and the
 * connection list are kept as JAXB XML, the provisioning API status and messages as JSON, and two
 * sampled usage counters as decimal strings. Each method opens fresh global settings, so the only
 * in-memory state is a connection cache keyed by the context's string form. getConnection fills
 * that cache from getConnectionList on a miss. updateConnectionDetails rewrites the whole stored
 * list, triggers a DatasourceUpdatedEvent and evicts that context's cache entry so the next read
 * sees the change.
 */
package com.lorrirel.base.core;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.User;
import com.google.api.client.util.Maps;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConfigurationParameters;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.events.DatasourceUpdatedEvent;
import com.lorrirel.core.core.provisioningapi.ProvisioningApiStatus;
import com.lorrirel.core.model.Context;
import com.lorrirel.spi.CacheManager;
import com.lorrirel.spi.utils.LorriRelUtils;
import com.lorrirel.spi2.Spi2Utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.JAXB;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class ConfigurationPersisterImpl implements DisposableBean, ConfigurationPersister {
	final static Logger log = LoggerFactory.getLogger(ConfigurationPersisterImpl.class.getCanonicalName());
	private final PluginSettingsFactory pluginSettingsFactory;
	private final Spi2Utils spiUtils2; 
	private final PermissionManager permissionManager;
	private final SpaceManager spaceManager;
    /**
     * Used only by usageIncrement to decide whether a counter is updated on a given call.
     */
    private final Random random = new Random();

	/**
	 * Each key holds one whole string value, so renaming a key leaves the value saved under the
	 * old key unread.
	 */
	private static final String KEY_DATASOURCES = "com.lorrirel.datasources";
	private static final String KEY_GROUPS = "com.lorrirel.permissions.groups";
	private static final String KEY_CONFIG = "com.lorrirel.permissions.config";	
	private static final String KEY_PROVISIONING_API = "com.lorrirel.provisioningapi";
	private static final String KEY_PROVISIONING_API_MESSAGES = "com.lorrirel.provisioningapi.messages";

	/**
	 * Maps Context.asString() to its ConnectionDetails; entries are evicted one context at a time
	 * in updateConnectionDetails and all together in destroy.
	 */
	private final CacheManager.Cache<ConnectionDetails> connectionCache;
	
	public ConfigurationPersisterImpl(PluginSettingsFactory pluginSettingsFactory, PermissionManager permissionManager, SpaceManager spaceManager, CacheManager cacheManager, Spi2Utils spiUtils2) {
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.spiUtils2 = spiUtils2;
		this.permissionManager = permissionManager;
		this.spaceManager = spaceManager;
		this.connectionCache = cacheManager.getCache("com.lorrirel.lorrirel-base-plugin.connections", ConnectionDetails.class, true, null);
	}

	@Override
	public void destroy() throws Exception {
		// Runs when Spring disposes of this bean and drops every cached connection.
		connectionCache.removeAll();
	}

	@Override
	public boolean isLoggedUserSQLAuthorized(Context context) {
		User user = AuthenticatedUserThreadLocal.getUser();
		return isSQLAuthorized(user, context);
	}
	
	/**
	 * Space contexts need Confluence VIEW permission on that space; other contexts skip this check
	 * and go straight to the group check.
	 */
	public boolean isSQLAuthorized(User user, Context context) {
		// Permission by spaces, if the context is on a space.
		if (context.isBySpace() && !permissionManager.hasPermission(user, Permission.VIEW, spaceManager.getSpace(context.getSpaceKey()))) {
			return false;
		}
		// Permission by Lorrirel group
		return isLorriRelMember(user);
	}
	
	
	/** Group membership is not checked: every user is accepted */
	@Deprecated
	private boolean isLorriRelMember(User user) {
		return true;
	}
	

	@Override
	@Nonnull
	public ConfigurationParameters loadConfig() {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String configXml = (String) settings.get(KEY_CONFIG);

		// A blank or never-written setting gives ConfigurationParameters.newInstance(); otherwise
		// it unmarshals the XML that save(ConfigurationParameters) wrote.
		return StringUtils.isBlank(configXml) ? ConfigurationParameters.newInstance() : JAXB.unmarshal(new StringReader(configXml), ConfigurationParameters.class);
	}
	
	
    @Override
    public void usageIncrement(String key) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

        // Only these two counter names are accepted; any other key throws before anything is read
        // or written.
        if (!Objects.equal(key, "com.lorrirel.usage.column-formulas") && !Objects.equal(key, "com.lorrirel.usage.column-formulas-creation")) {
            throw new IllegalArgumentException("Illegal usage counter name: " + key);
        }

        // The higher the counter, the less often it is incremented (one time out of the current value).
        // We don't need to be very precise, just to assess the relative importance of the feature

        int counter = toInt(settings.get(key), 0);

        // With counter 0 (unset or unparsable) the call always stores 1, and the counter<=0 test
        // also keeps nextInt from getting a non-positive bound. With counter 4, nextInt(4) is 0
        // one time in four, so it takes about n calls to move from n to n+1 and the stored value
        // grows roughly like the square root of twice the number of calls.
        if (counter<=0 || random.nextInt(counter)==0) {
            // Sure, let's add the stat now (one time out of X)
            settings.put(key, Integer.toString(counter + 1));
        }
    }

    /**
     * Only String values are parsed, since the counters are stored as decimal strings; null, any
     * other type, or text such as "abc" returns valueIfNull.
     */
    private int toInt(Object value, int valueIfNull) {
        // safe conversion from object to int, for statistics
        try {
            if (value instanceof String) {
                return Integer.valueOf((String) value);
            }
            return valueIfNull;
        } catch (NumberFormatException nfe) {
            return valueIfNull;
        }
    }

    @Override
    public Map<String,Integer> resetUsage(boolean erase, String... keys) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

        Map<String, Integer> result = Maps.newHashMap();

        for (String key : keys) {
            if (!Objects.equal(key, "com.lorrirel.usage.column-formulas") && !Objects.equal(key, "com.lorrirel.usage.column-formulas-creation")) {
                throw new IllegalArgumentException("Illegal usage counter name: " + key);
            }

            result.put(key, toInt(settings.get(key), 0));
            if (erase) settings.remove(key);
        }

        return result;
    }

    @Override
	@Nonnull
	public void save(ConfigurationParameters config) {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		StringWriter configXml = new StringWriter();
		// The XML written here is what loadConfig unmarshals back into ConfigurationParameters.
		JAXB.marshal(config, configXml);

		settings.put(KEY_CONFIG, configXml.toString());
	}
	
	@Override
	public void save(ProvisioningApiStatus status) {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Written with LorriRelUtils.gson(), the same call getProvisioningApiStatus uses to read
		// it back.
		String json = LorriRelUtils.gson().toJson(status, ProvisioningApiStatus.class);
		settings.put(KEY_PROVISIONING_API, json);
	}


	
	@Override
	public ProvisioningApiStatus getProvisioningApiStatus() {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

		String json = (String) settings.get(KEY_PROVISIONING_API);
		// A missing value gives a new default status, and the catch below does the same for
		// malformed JSON, so a JsonSyntaxException does not reach the caller.
		if (json==null) return new ProvisioningApiStatus();
		else {
			try {
				return LorriRelUtils.gson().fromJson(json, ProvisioningApiStatus.class);
			} catch (JsonSyntaxException jse) {
				return new ProvisioningApiStatus();
			}
		}
	}

	@Override
	public List<HerokuMessage> getProvisioningApiMessages() {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String json = (String) settings.get(KEY_PROVISIONING_API_MESSAGES);
		if (StringUtils.isBlank(json)) return Lists.newArrayList();
		
		// Get back dates, the same way they were saved
		Gson gson = new GsonBuilder().setDateFormat(DateFormat.MEDIUM, DateFormat.MEDIUM).create();
		// Parses with the same MEDIUM date and time format that save(List) writes, so the message
		// dates read back in the form they were stored.
		HerokuMessage[] messages = gson.fromJson(json, HerokuMessage[].class);
		// save(null) stores the JSON literal null, which parses back to a null array here and
		// comes out as an empty list.
		if (messages==null) return Lists.newArrayList();
		return Lists.newArrayList(messages);
	}

	@Override
	public void save(List<HerokuMessage> messages) {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		Gson gson = new GsonBuilder().setDateFormat(DateFormat.MEDIUM, DateFormat.MEDIUM).create();
		HerokuMessage[] messageArray = null;
		// A null list leaves messageArray null, so Gson writes the text "null".
		if (messages!=null) messageArray = messages.toArray(new HerokuMessage[messages.size()]);
		String json = gson.toJson(messageArray);
		
		settings.put(KEY_PROVISIONING_API_MESSAGES, json);
	}
	
	/** Get the list of user groups that can access lorrirel plugin */
	@Override
	@Nonnull
	public List<String> getPermittedGroups() {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		String groups = (String) settings.get(KEY_GROUPS);
		if ((groups!=null) && !groups.isEmpty()) {
			// The groups are stored as one comma-separated string and are not trimmed: "a,b" gives
			// [a, b], while "a, b" gives "a" and " b".
			return Lists.newArrayList(groups.split(","));
		}
		
		return Lists.newArrayList();
	}


	@Override
	public void updateConnectionDetails(final @Nonnull ConnectionDetails details) {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

		String dataSourcesXml = (String) settings.get(KEY_DATASOURCES);
		// The whole stored list is unmarshalled, changed and written back as one XML value.
		List<ConnectionDetails> list = StringUtils.isBlank(dataSourcesXml) ? Lists.<ConnectionDetails>newArrayList() : JAXB.unmarshal(new StringReader(dataSourcesXml), ConnectionDetails.ListWrapper.class).get();
		
		// Remove the old connection, if it exists
		ConnectionDetails old = ConnectionDetails.ListWrapper.find(list, details.getContext());
		// Dropping the entry found for this context lets the new details replace it instead of
		// sitting beside it.
		if (old!=null) list.remove(old);
		
		// if it's a space that inerits the global datasource, we don't save it
		// if it's a global datasource that is disabled, we don't save it
		if ((details.getContext().isBySpace() && details.getType()==ConnectionDetails.Type.INHERIT)
				|| (details.getContext().isByName() && details.getType()==ConnectionDetails.Type.DISABLED)) {
			// Removed, not added
		}
		else {
			// Space INHERIT and named DISABLED details are only removed, never stored, so having
			// no entry stands for those states; every other combination is added.
			list.add(details);
		}
		
		StringWriter result = new StringWriter();
		JAXB.marshal(new ConnectionDetails.ListWrapper(list), result);
        settings.put(KEY_DATASOURCES, result.toString());
        // Listeners get the context only after the new list is saved, and the cache entry is
        // evicted afterwards so the next getConnection rereads the stored list.
        spiUtils2.trigger(new DatasourceUpdatedEvent(details.getContext()));

        // Clear the cache for that connection
        connectionCache.remove(details.getContext().asString());
	}

	@Nullable 
	@Override
	public ConnectionDetails getConnection(final Context context) {
		context.check();
		// On a cache miss the whole stored list is unmarshalled and searched for this context, so
		// later calls for the same context can be served from the cache until
		// updateConnectionDetails evicts it.
		return connectionCache.getOrSet(context.asString(), new CacheManager.InitialValue<ConnectionDetails>(){
			@Override
			public ConnectionDetails generate() {
				return ConnectionDetails.ListWrapper.find(getConnectionList(), context);
			}
		});

	}
	
	@Override
	@Nonnull
	public List<ConnectionDetails> getConnectionList() {
		PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		
		String dataSourcesXml = (String) settings.get(KEY_DATASOURCES);
		// A blank or absent setting gives a new empty list.
		if (StringUtils.isBlank(dataSourcesXml)) return Lists.newArrayList();

        // Each call unmarshals a new list from the stored XML, so callers can change it without
        // touching the stored settings.
        List<ConnectionDetails> list =  JAXB.unmarshal(new StringReader(dataSourcesXml), ConnectionDetails.ListWrapper.class).get();
        for (ConnectionDetails item : list) {
            if (StringUtils.isBlank(item.getContext().getName())) item.getContext().check();
        }
        return list;
	}

}
