package com.garrotia.presents.data;

/**
 * Codes shared by the invocation services and their implementations.
 */
public interface InvocationCodes
{
}
