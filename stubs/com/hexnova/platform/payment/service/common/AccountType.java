// Stand-in for the payment platform's account types, which no registry serves.
package com.hexnova.platform.payment.service.common;

/**
 * The kinds of platform account.
 */
public enum AccountType
{
    USER
}
