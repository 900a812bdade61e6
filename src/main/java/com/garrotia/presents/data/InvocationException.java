package com.garrotia.presents.data;

/**
 * Reports a failed request with a translatable message.
 */
public class InvocationException extends Exception
{
    public InvocationException (String message)
    {
        super(message);
    }
}
