// Stand-in for the payment platform's account service, which no registry serves: the coin
// library has it injected and calls nothing on it.
package com.hexnova.platform.payment.service.api;

/**
 * Manages platform accounts.
 */
public class PlatformAccountService
{
}
