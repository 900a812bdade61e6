package com.garrotia.util;

/**
 * The name of a user.
 */
public class Name
{
    public Name (String name)
    {
        _name = name;
    }

    @Override
    public String toString ()
    {
        return _name;
    }

    /** The name. */
    protected String _name;
}
