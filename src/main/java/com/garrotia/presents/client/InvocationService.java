package com.garrotia.presents.client;

/**
 * The services that clients invoke on the server.
 */
public interface InvocationService
{
    /**
     * Tells the client whether its request was processed.
     */
    public static interface ConfirmListener
    {
        /** Called when the request was processed. */
        void requestProcessed ();

        /** Called with a translatable reason when the request failed. */
        void requestFailed (String cause);
    }
}
