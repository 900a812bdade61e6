package com.garrotia.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A bundle of messages, formatted with their arguments.
 */
public class MessageBundle
{
    public MessageBundle (ResourceBundle bundle)
    {
        _bundle = bundle;
    }

    /**
     * Returns the message with the supplied key, formatted with the supplied arguments.
     */
    public String get (String key, Object... args)
    {
        return MessageFormat.format(_bundle.getString(key), args);
    }

    /** The bundle holding the messages. */
    protected ResourceBundle _bundle;
}
