// Stand-in for Confluence's API (com.atlassian.confluence.setup): the Confluence home, and the host's settings file that the other stand-ins read.
package com.atlassian.confluence.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the host's settings: the classpath file host.properties, then the overrides the host gives.
 * In a value, ${confluence.home} stands for the home directory.
 */
public class BootstrapManager {

    private final Properties settings = new Properties();

    public BootstrapManager(Properties overrides) {
        try (InputStream in = BootstrapManager.class.getResourceAsStream("/host.properties")) {
            settings.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the host settings", e);
        }
        settings.putAll(overrides);
        new File(getConfluenceHome()).mkdirs();
    }

    public String getConfluenceHome() {
        return new File(settings.getProperty("confluence.home")).getAbsolutePath();
    }

    /** A value of the host's settings, or null when it is not set. */
    public String getProperty(String key) {
        String value = settings.getProperty(key);
        return value != null ? value.replace("${confluence.home}", getConfluenceHome()) : null;
    }

    /** For the host: sets a value (the port, once the server listens). */
    public void setProperty(String key, String value) {
        settings.setProperty(key, value);
    }
}
