// Stand-in for Confluence's API (com.atlassian.confluence.setup): the Confluence home, and the host's settings file that the other stand-ins read.
package com.atlassian.confluence.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads the host's settings: the classpath file host.properties, or the file named by the system
 * property host.settings. The system properties confluence.home and host.port override the home
 * directory and the port. In a value, ${confluence.home} stands for the home directory.
 */
public class BootstrapManager {

    private final Properties settings = new Properties();
    private final String confluenceHome;

    public BootstrapManager() {
        String path = System.getProperty("host.settings");
        try (InputStream in = path != null ? new FileInputStream(path) : BootstrapManager.class.getResourceAsStream("/host.properties")) {
            if (in == null) {
                throw new FileNotFoundException("host.properties is not on the classpath");
            }
            settings.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the host settings", e);
        }
        if (System.getProperty("host.port") != null) {
            settings.setProperty("port", System.getProperty("host.port"));
        }
        File home = new File(System.getProperty("confluence.home", settings.getProperty("confluence.home"))).getAbsoluteFile();
        home.mkdirs();
        confluenceHome = home.getPath();
    }

    public String getConfluenceHome() {
        return confluenceHome;
    }

    /** A value of the host's settings, or null when it is not set. */
    public String getProperty(String key) {
        String value = settings.getProperty(key);
        return value != null ? value.replace("${confluence.home}", confluenceHome) : null;
    }
}
