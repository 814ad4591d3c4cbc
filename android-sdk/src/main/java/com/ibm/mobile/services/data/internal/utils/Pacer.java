package com.ibm.mobile.services.data.internal.utils;

/**
 * Limits frequency of code execution
 */
public final class Pacer {

    long last = Long.MIN_VALUE;

    /**
     * Blocks no shorter than <code>pace</code> ms since last invocation
     * 
     * @param pace how many milliseconds must pass between consecutive invocations of this method
     * @throws InterruptedException whenever the waiting is interrupted
     */
    public synchronized void pace(long pace) throws InterruptedException {

        long now = System.currentTimeMillis();
        long target = last+pace;
        last = Math.max(now, target);
        if (target>now) {
            wait(target-now);
        }
    }

    /**
     * When there is a {@link #pace(long)} blocked, stop it.
     */
    public synchronized void stop() {
        notifyAll();
    }
}
