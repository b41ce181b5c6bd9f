package com.lorrirel.spi;

/**
 * Platform services that the core needs from the host (class loading, HTML encoding, home
 * directory, texts and users).
 */
public interface SpiUtils {

    <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException;

    String htmlEncode(String text);

    String getConfluenceHome();

    String getI18n(String key, Object... arguments);

    /** @return the user, or null if the key is unknown */
    User getUserByKey(String key);

    /** @return the user, or null if the username is unknown */
    User getUserByUsername(String username);

    /** @return the group name, or null if the group is unknown */
    String getGroup(String groupname);

    class User {
        public final String key;
        public final String username;
        public final String fullName;

        public User(String key, String username, String fullName, String email) {
            this.key = key;
            this.username = username;
            this.fullName = fullName;
        }
    }
}
