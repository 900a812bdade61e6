package com.garrotia.util;

import java.util.ResourceBundle;

/**
 * Provides the message bundles, loaded from {@link #BUNDLE_PATH} on the classpath.
 */
public class MessageManager
{
    /** Where the bundles are found: the bundle "exchange" is rsrc/i18n/exchange.properties. */
    public static final String BUNDLE_PATH = "rsrc.i18n.";

    /**
     * Returns the named message bundle.
     */
    public MessageBundle getBundle (String name)
    {
        return new MessageBundle(ResourceBundle.getBundle(BUNDLE_PATH + name));
    }
}
