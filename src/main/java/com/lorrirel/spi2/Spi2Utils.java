package com.lorrirel.spi2;

import java.util.Map;

/**
 * Platform services that need the host's content and plug-in modules.
 */
public interface Spi2Utils {

    /** The built-in user parameters for the given context and, optionally, content entity. */
    Map<String, String> getContextData(String contextString, Long ceoid);

    /** Delivers the event synchronously to the enabled modules that handle it. */
    void trigger(Object event);
}
