/*
 * Holds the global settings read and written as XML through field access: the user and space-admin
 * toggles, the usage-job switch, the privacy-policy acceptor, a record limit and the last saved
 * build number. newInstance turns on both toggles and sets the limit to 1000, leaving the
 * usage-job switch, acceptor and build number null. isSetupRequired combines the acceptor, the
 * saved build and the running build reported by LorriRelBuildInfo to decide whether setup must
 * run.
 */
package com.lorrirel.core.api.model;

import com.lorrirel.core.core.LorriRelBuildInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationParameters {
	
	@XmlElement
	private Boolean letTheUserPlay;
	
	@XmlElement
	private Boolean letSpaceAdminsConfigure;
	
	@XmlElement(defaultValue="true")
	private Boolean activateUsageJob;
	
	@XmlElement
	private String privacyPolicyAcceptedBy;
	
	@XmlElement(defaultValue="1000")
	private Integer maxRecords;
	/**
	 * Used both by newInstance and as the fallback in getMaxRecordsWithDefault, so the two agree
	 * on 1000.
	 */
	public static final int MAX_RECORDS_DEFAULT = 1000;
	
	/**
	 * Last saved build number.
	 * Consider using #isSetupRequired or getSavedBuildNumber instead. 
	 */
	@XmlElement
	private Integer savedBuildNumber;
	
	public static ConfigurationParameters newInstance() {
		ConfigurationParameters config = new ConfigurationParameters();
		config.setLetSpaceAdminsConfigure(true);
		config.setLetTheUserPlay(true);
		config.setMaxRecords(MAX_RECORDS_DEFAULT);
		return config;
	}

	public Boolean getLetTheUserPlay() {
		return letTheUserPlay;
	}

	public void setLetTheUserPlay(Boolean letTheUserPlay) {
		this.letTheUserPlay = letTheUserPlay;
	}
	
	public Boolean getLetSpaceAdminsConfigure() {
		return letSpaceAdminsConfigure;
	}

	public void setLetSpaceAdminsConfigure(Boolean letSpaceAdminsConfigure) {
		this.letSpaceAdminsConfigure = letSpaceAdminsConfigure;
	}
	
	public Integer getMaxRecords() {
		return maxRecords;
	}
	
	/**
	 * Only null is replaced by the default; a stored 0 or negative value is returned unchanged.
	 */
	public Integer getMaxRecordsWithDefault() {
		return maxRecords != null ? maxRecords : MAX_RECORDS_DEFAULT;
	}

	public void setMaxRecords(Integer maxRecords) {
		this.maxRecords = maxRecords;
	}

	public String getPrivacyPolicyAcceptedBy() {
		return privacyPolicyAcceptedBy;
	}
	
	public void setPrivacyPolicyAcceptedBy(String privacyPolicyAcceptedBy) {
		this.privacyPolicyAcceptedBy = privacyPolicyAcceptedBy;
	}
	
	public Boolean getActivateUsageJob() {
		return activateUsageJob;
	}

	public void setActivateUsageJob(Boolean activateUsageJob) {
		this.activateUsageJob = activateUsageJob;
	}

	public Integer getSavedBuildNumber() {
		return savedBuildNumber;
	}
	
	public void setSavedBuildNumber(Integer savedBuildNumber) {
		this.savedBuildNumber = savedBuildNumber;
	}
	
	public boolean isSetupRequired() {
		// If we don't have a "privacy policy accepted by" and a build number, setup is required 
		if (StringUtils.isBlank(getPrivacyPolicyAcceptedBy()) || savedBuildNumber == null) {
			return true;
		}
		
		// Past this point both the acceptor and the saved build are present, so only the running
		// build decides.
		int currentBuildNumber = LorriRelBuildInfo.INSTANCE.buildNumber();
		// Only the two listed builds force setup again, and only when upgrading from an older one:
		// running 288 with saved 200 gives true, saved 288 gives false; any other running build,
		// e.g. 300, returns false.
		switch (currentBuildNumber) {
		// Setup is required again when upgrading to one of these builds
		case 200: 
			return savedBuildNumber < currentBuildNumber;
		case 288: 
			return savedBuildNumber < currentBuildNumber;
		default:
			// by default, no setup needed
			return false;
		}
	}
}
