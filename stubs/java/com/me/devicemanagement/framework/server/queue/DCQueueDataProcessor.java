/* Stand-in for the framework's queue processor contract: the host hands each queued item to processData. */
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {
    public abstract void processData(DCQueueData data);
}
