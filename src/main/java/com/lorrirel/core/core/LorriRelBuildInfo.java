/*
 * Loads build metadata once, from a classpath properties file, into the single enum instance and
 * exposes it through accessors. The constructor looks the file up next to this class first, then
 * from the classpath root, and fails at class initialisation if the file is missing or a required
 * value is blank. Dark features are read from a system property on each call rather than stored.
 */
package com.lorrirel.core.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Build information based on a build filter of the properties file
 */
public enum LorriRelBuildInfo {
	INSTANCE;

	private static final String LOCATION = "lorrirel-buildinfo.properties";

	private final String version;
	private final Integer buildNumber;
	private final boolean beta;
	private final boolean free;

	private LorriRelBuildInfo() {
		InputStream stream = getClass().getResourceAsStream(LOCATION);
		if (stream == null)
			stream = getClass().getClassLoader().getResourceAsStream(LOCATION);
		if (stream == null)
			throw new IllegalStateException("Build properties couldn't be loaded for Play SQL");
		Properties properties = new Properties();
		try {
			properties.load(stream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		this.version = properties.getProperty("version");
		// Integer.valueOf throws NumberFormatException when buildNumber is absent or not numeric;
		// the blank check below does not cover it.
		this.buildNumber = Integer.valueOf(properties.getProperty("buildNumber"));
		String betaString = properties.getProperty("beta");
		String freeString = properties.getProperty("free");

		if (StringUtils.isBlank(version) || StringUtils.isBlank(betaString) || StringUtils.isBlank(freeString))
			throw new IllegalStateException("Build properties are invalid for Play SQL");

		// Boolean.valueOf gives true only for "true" in any case; any other non-blank text gives
		// false.
		this.beta = Boolean.valueOf(betaString);
		this.free = Boolean.valueOf(freeString);
	}

	public List<String> getDarkFeatures() {
		// The property is re-read on every call and entries are not trimmed, so "a,b" gives [a, b]
		// but "a, b" gives [a, " b"].
		return Arrays.asList(System.getProperty("lorrirel.darkfeatures", "").split(","));
	}

	public boolean isDarkFeatureEnabled(String feature) {
		return getDarkFeatures().contains(feature);
	}

	public String version() {
		return version;
	}

	public Integer buildNumber() {
		return buildNumber;
	}

	public boolean beta() {
		return beta;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isBetaValid() {
		if (!beta) {
			return true;
		}
		// GregorianCalendar months are zero-based, so 2 means March; beta builds stop being valid
		// once that moment has passed.
		GregorianCalendar gregorianCalendar = new GregorianCalendar(2014, 2, 15);
		Date expirationDate = gregorianCalendar.getTime();
		boolean isOverrun = expirationDate.before(new Date());
		return !isOverrun;
	}
}
