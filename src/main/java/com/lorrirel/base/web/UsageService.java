/*
 * Gathers installation usage figures into a UsageStats bean and turns them into pretty-printed
 * JSON, which is either returned to the caller or queued as a plain-text mail on the "mail" task
 * queue. collect reads the server id, host version and build, the enabled plugin's version,
 * today's date, connection counts grouped by driver key, the user count, the licensed user tier
 * and feature usage counters, then hands the bean to persistenceManager for further fields. The
 * user count runs on a cached thread pool and is abandoned after 2000 ms, so a slow count leaves
 * that field at 0 instead of stalling the report.
 */
package com.lorrirel.base.web;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrirel.base.persistence.StatisticablePersistenceManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.spi.models.Tuple;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageService
{

	protected static final Logger log = LoggerFactory.getLogger(UsageService.class);

	private final ApplicationProperties applicationProperties;
	private final ConfluenceSidManager sidManager;
	private final PluginAccessor pluginAccessor;
	private final UserAccessor userAccessor;
	private final LicenseService licenseService;
	private final StatisticablePersistenceManager persistenceManager;
	/**
	 * Cached pool built in the constructor; used only by getNumberOfUsers to put a time limit on
	 * the user count.
	 */
	private final ExecutorService executor;
	private final MultiQueueTaskManager taskManager;
	private final ConfigurationPersister configurationPersister;

	public UsageService(ApplicationProperties applicationProperties, ConfluenceSidManager sidManager, PluginAccessor pluginAccessor, UserAccessor userAccessor, LicenseService licenseService, StatisticablePersistenceManager persistenceManager, MultiQueueTaskManager taskManager, ConfigurationPersister configurationPersister)
	{
		this.applicationProperties = applicationProperties;
		this.sidManager = sidManager;
		this.pluginAccessor = pluginAccessor;
		this.userAccessor = userAccessor;
		this.licenseService = licenseService;
		this.persistenceManager = persistenceManager;
		this.taskManager = taskManager;
		this.configurationPersister = configurationPersister;
		this.executor = Executors.newCachedThreadPool();
	}

	/**
	 * Stored on each UsageStats; within collect, only MONTHLY changes behaviour, through the flag
	 * passed to resetUsage.
	 */
	public enum Reason
	{
		FIRST_INSTALL, UPGRADE, MONTHLY, REQUEST
	}

	/** Send the stats by e-mail. Asynchronous */
	public void sendStatsEmail(Reason reason)
	{
		Boolean activateUsageJob = configurationPersister.loadConfig().getActivateUsageJob();
		// A setting that was never saved (null) counts as enabled, so mail goes out unless the
		// flag is explicitly FALSE.
		if (activateUsageJob == null || activateUsageJob.equals(Boolean.TRUE))
		{
			// Collection runs on the caller's thread before queuing, so this call can take up to
			// the user-count timeout plus the persistence work; only delivery is deferred to the
			// task manager.
			final String statistics = getFormattedStats(reason);
			ConfluenceMailQueueItem mail = new ConfluenceMailQueueItem("auto-usage@statistics.example", "Usage statistics", statistics, "text/plain");
			taskManager.addTask("mail", mail);
		}
	}

	public String getFormattedStats(Reason reason)
	{
		// Gson reads fields directly, so JSON keys follow field names such as statsReason rather
		// than getter names, and fields left null (serverId, lorriRelVersion) are omitted from the
		// output by default.
		final Gson gson = new GsonBuilder().setPrettyPrinting().create();
		final UsageStats stats = collect(reason);
		return gson.toJson(stats);
	}

	/** Gathers statistics in a bean. Synchronous. May take a while. */
	public UsageStats collect(Reason reason)
	{
		UsageStats stats = new UsageStats(reason);
		try
		{
			// A ConfigurationException is swallowed so a missing server id does not abort the
			// whole report.
			stats.setServerId(sidManager.getSid());
		}
		catch (ConfigurationException e)
		{
			// the server id stays unset
		}
		stats.setConfluenceVersion(applicationProperties.getVersion());
		stats.setConfluenceBuildNumber(applicationProperties.getBuildNumber());

		// When the plugin is missing or disabled, lorriRelVersion stays null.
		Plugin plugin = pluginAccessor.getEnabledPlugin("com.lorrirel.lorrirel-base-plugin");
		if (plugin != null)
		{
			stats.setLorriRelVersion(plugin.getPluginInformation().getVersion());
		}
		// A new SimpleDateFormat per call, since that class is not thread-safe; the result is the
		// local calendar day, year first, dash-separated.
		stats.setDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		stats.setDatasourceCountPerDriver(getDatasourceCountPerDriver());
		final Integer userCount = getNumberOfUsers();
		// Null means the count failed, timed out or was interrupted; userCount then stays at its
		// default 0, which looks the same as zero users in the output.
		if (userCount != null)
		{
			stats.setUserCount(userCount);
		}
		final ConfluenceLicense license = licenseService.retrieve();
		// Without a license, userTierCount stays 0.
		if (license != null)
		{
			stats.setUserTierCount(license.getMaximumNumberOfUsers());
		}

		// The first argument is true only for a MONTHLY run; the map resetUsage returns for the
		// two keys becomes featureUsage.
		stats.setFeatureUsage(configurationPersister.resetUsage(reason == Reason.MONTHLY, "com.lorrirel.usage.column-formulas", "com.lorrirel.usage.column-formulas-creation"));
		// Runs last on the fully built bean, so any field it sets is what gets serialized.
		persistenceManager.fillStats(stats);

		return stats;
	}

	/**
	 * Returns null on interruption, on an exception from the count, or when the 2000 ms wait
	 * expires; collect treats null as unknown.
	 */
	private Integer getNumberOfUsers()
	{
		try
		{
			return executor.submit(new Callable<Integer>()
			{
				@Override
				public Integer call() throws Exception
				{
					return userAccessor.countUsersWithConfluenceAccess();
				}
			}).get(2000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so code further up the caller's thread can still see it.
			Thread.currentThread().interrupt();
			return null;
		}
		catch (ExecutionException e)
		{
			log.info("UsageJob: Error while counting users", e);
			return null;
		}
		catch (TimeoutException e)
		{
			log.info("UsageJob: Couldn't calculate the number of users in due time");
			return null;
		}
	}

	/**
	 * Counts configured connections per driver key. For example, two DIRECT connections with the
	 * same dialect, driver and mode plus one DISABLED connection give two tuples: that DIRECT key
	 * with 2 and "DISABLED" with 1. An empty connection list gives an empty result, and tuple
	 * order follows the multiset's element set, so it is unspecified.
	 */
	private List<Tuple<String, Integer>> getDatasourceCountPerDriver()
	{
		// Build a map of the driver usage
		final List<ConnectionDetails> connectionList = configurationPersister.getConnectionList();
		final Multiset<String> driverList = HashMultiset.create();
		for (ConnectionDetails cnx : connectionList)
		{
			driverList.add(getDriverKey(cnx));
		}

		final List<Tuple<String, Integer>> result = Lists.newArrayList();
		for (String driver : driverList.elementSet())
		{
			result.add(new Tuple<>(driver, driverList.count(driver)));
		}

		return result;
	}

	/**
	 * A null connection maps to "NULL". INHERIT prefixes the parent's key, recursing once per
	 * level, so an inherit whose parent is null yields "INHERIT:NULL". Parts are joined by string
	 * concatenation, so a null dialect, driver or mode appears as "null" in the key.
	 */
	private String getDriverKey(ConnectionDetails cnx)
	{
		if (cnx == null)
		{
			return "NULL";
		}
		switch (cnx.getType())
		{
		case INHERIT:
			return "INHERIT:" + getDriverKey(cnx.getParent());
		case JNDI:
			return "JNDI:" + cnx.getDialect() + "-" + cnx.getMode();
		case DIRECT:
			return "DIRECT:" + cnx.getDialect() + ":" + cnx.getDriver() + "-" + cnx.getMode();
		case DISABLED:
			return "DISABLED";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Field-level JAXB access means XML output also uses field names; the int counters read 0
	 * whenever nothing set them.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class UsageStats
	{
		private String serverId;
		private String confluenceVersion;
		private String confluenceBuildNumber;
		private String lorriRelVersion;
		private String date;
		private List<Tuple<String, Integer>> datasourceCountPerDriver;
		private int userCount;
		private int userTierCount;
		private int queryCount;
		private int queriesModifiedInTheLastMonth;
		private int userParametersCount;
		private int maxUserParametersCountPerQuery;
		private int nonParseableQueries;
		private int timeoutCount;
		private Map<String, Integer> featureUsage;
		/**
		 * Exposed through getReason and setReason, but it is serialized under the field name
		 * statsReason.
		 */
		private Reason statsReason;

		public UsageStats()
		{
		}

		public UsageStats(Reason reason)
		{
			statsReason = reason;
		}

		public String getServerId()
		{
			return serverId;
		}

		public void setServerId(String serverId)
		{
			this.serverId = serverId;
		}

		public String getConfluenceVersion()
		{
			return confluenceVersion;
		}

		public void setConfluenceVersion(String confluenceVersion)
		{
			this.confluenceVersion = confluenceVersion;
		}

		public String getConfluenceBuildNumber()
		{
			return confluenceBuildNumber;
		}

		public void setConfluenceBuildNumber(String confluenceBuildNumber)
		{
			this.confluenceBuildNumber = confluenceBuildNumber;
		}

		public String getLorriRelVersion()
		{
			return lorriRelVersion;
		}

		public void setLorriRelVersion(String lorriRelVersion)
		{
			this.lorriRelVersion = lorriRelVersion;
		}

		public String getDate()
		{
			return date;
		}

		public void setDate(String date)
		{
			this.date = date;
		}

		public List<Tuple<String, Integer>> getDatasourceCountPerDriver()
		{
			return datasourceCountPerDriver;
		}

		public void setDatasourceCountPerDriver(List<Tuple<String, Integer>> datasourceCountPerDriver)
		{
			this.datasourceCountPerDriver = datasourceCountPerDriver;
		}

		public int getUserCount()
		{
			return userCount;
		}

		public void setUserCount(int userCount)
		{
			this.userCount = userCount;
		}

		public int getUserTierCount()
		{
			return userTierCount;
		}

		public void setUserTierCount(int userTierCount)
		{
			this.userTierCount = userTierCount;
		}

		public int getQueryCount()
		{
			return queryCount;
		}

		public void setQueryCount(int queryCount)
		{
			this.queryCount = queryCount;
		}

		public int getQueriesModifiedInTheLastMonth()
		{
			return queriesModifiedInTheLastMonth;
		}

		public void setQueriesModifiedInTheLastMonth(int queriesModifiedInTheLastMonth)
		{
			this.queriesModifiedInTheLastMonth = queriesModifiedInTheLastMonth;
		}

		public int getUserParametersCount()
		{
			return userParametersCount;
		}

		public void setUserParametersCount(int userParametersCount)
		{
			this.userParametersCount = userParametersCount;
		}

		public int getMaxUserParametersCountPerQuery()
		{
			return maxUserParametersCountPerQuery;
		}

		public void setMaxUserParametersCountPerQuery(int maxUserParametersCountPerQuery)
		{
			this.maxUserParametersCountPerQuery = maxUserParametersCountPerQuery;
		}

		public int getNonParseableQueries()
		{
			return nonParseableQueries;
		}

		public void setNonParseableQueries(int nonParseableQueries)
		{
			this.nonParseableQueries = nonParseableQueries;
		}

		public int getTimeoutCount()
		{
			return timeoutCount;
		}

		public void setTimeoutCount(int timeoutCount)
		{
			this.timeoutCount = timeoutCount;
		}

		public Reason getReason()
		{
			return statsReason;
		}

		public void setReason(Reason statsReason)
		{
			this.statsReason = statsReason;
		}

		public Map<String, Integer> getFeatureUsage()
		{
			return featureUsage;
		}

		public void setFeatureUsage(Map<String, Integer> featureUsage)
		{
			this.featureUsage = featureUsage;
		}

	}

}
