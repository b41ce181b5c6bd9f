// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.util): only the members this plug-in calls.
package com.atlassian.plugin.util;

public class ClassLoaderUtils {

    /** Loads the class with the class loader of the calling class. */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, callingClass.getClassLoader());
    }
}
