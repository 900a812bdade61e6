// Stand-in for the payment platform's transfer service, which no registry serves: it accepts
// every transfer it is handed and moves nothing.
package com.hexnova.platform.payment.service.api;

import com.hexnova.platform.payment.service.entity.TransferTask;

import java.util.List;

/**
 * Performs transfers between platform accounts.
 */
public class PlatformTransferService
{
    /**
     * Performs the supplied transfers, answering whether they were made.
     */
    public boolean doTransfer (List<TransferTask> tasks)
    {
        return true;
    }
}
