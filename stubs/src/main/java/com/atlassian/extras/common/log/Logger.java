// Stand-in for the Atlassian extras API (com.atlassian.extras.common.log): only the members this plug-in calls.
package com.atlassian.extras.common.log;

import org.slf4j.LoggerFactory;

/** Logs through SLF4J. */
public class Logger {

    public static Log getInstance(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }

    public static class Log {

        private final org.slf4j.Logger delegate;

        private Log(org.slf4j.Logger delegate) {
            this.delegate = delegate;
        }

        public void info(Object message, Throwable t) {
            delegate.info(String.valueOf(message), t);
        }
    }
}
