/*
 * Copies a dialect's descriptive strings and capability flags into public final fields at
 * construction, adds a verified flag supplied by the caller, and derives a score from these. The
 * getters return the same values as the fields, and nothing is read from the dialect again
 * afterwards.
 */
package com.lorrirel.core.model;

import com.lorrirel.dialect.api.DDLDialectMetadata;

public class DialectInfo {
    public final String key;
    public final String name;
    public final String driverName;
    public final String exampleUrl;
    public final String minimumDriverString;
    public final String minimumUrlString;
    public final String titleLink;
    public final String titleText;

    public final DDLDialectMetadata.CaseSensibility dialectCase;
    public final boolean readWrite;
    public final boolean autocomplete;
    public final boolean monitoring;
    public final boolean verified;
    public final int score;

    /**
     * All values are read once here, so later changes to the dialect object are not reflected; a
     * null dialect fails on the first call.
     */
    public DialectInfo(DDLDialectMetadata dialect, boolean verified) {
        key = dialect.getDialectKey();
        name = dialect.getDialectI18nName();
        driverName = dialect.getDriverName();
        exampleUrl = dialect.getExampleUrl();
        minimumDriverString = dialect.getMinimumDriverString();
        minimumUrlString = dialect.getMinimumUrlString();
        titleLink = dialect.getTitleLink();
        titleText = dialect.getTitleText();
        dialectCase = dialect.getDefaultCase();
        readWrite = dialect.isCapabilityReadwrite();
        autocomplete = dialect.isCapabilityAutocomplete();
        monitoring = dialect.isCapabilityMonitoring();
        this.verified = verified;

        // Counts the true flags among readWrite, autocomplete, monitoring and verified, giving 0
        // to 4; a read-write, verified dialect without autocomplete or monitoring scores 2.
        int score = 0;
        if (readWrite) score++;
        if (autocomplete) score++;
        if (monitoring) score++;
        if (verified) score++;
        this.score = score;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public DDLDialectMetadata.CaseSensibility getDialectCase() {
        return dialectCase;
    }

    public boolean isReadWrite() {
        return readWrite;
    }

    public boolean isAutocomplete() {
        return autocomplete;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getScore() {
        return score;
    }

	public String getDriverName() {
		return driverName;
	}

	public String getExampleUrl() {
		return exampleUrl;
	}

	public String getMinimumDriverString() {
		return minimumDriverString;
	}

	public String getMinimumUrlString() {
		return minimumUrlString;
	}

	public String getTitleLink() {
		return titleLink;
	}

	public String getTitleText() {
		return titleText;
	}
	
	
}
