/*
 * Waits up to a timeout for an executor to terminate, records whether it did, and always counts
 * down a shared latch, so a thread waiting on that latch is released.
 */
package com.sl.surveyor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceShutdown implements Runnable
{
    private final ExecutorService service;
    private final long timeout;
    private final TimeUnit unit;
    private final CountDownLatch endGate;

    private boolean terminated;

    public ServiceShutdown(final ExecutorService service, final long timeout, final TimeUnit unit, final CountDownLatch endGate)
    {
        this.service = service;
        this.timeout = timeout;
        this.unit = unit;
        this.endGate = endGate;
    }

    @Override
    public void run()
    {
        try
        {
            // awaitTermination only waits; it returns false if the service has not terminated when
            // the timeout ends.
            terminated = service.awaitTermination(timeout, unit);
        }
        catch (InterruptedException e)
        {
            // On interrupt terminated stays false, and the finally block still counts the latch
            // down.
            return;
        }
        finally
        {
            endGate.countDown();
        }
    }

    public boolean isTerminated()
    {
        return terminated;
    }

}
