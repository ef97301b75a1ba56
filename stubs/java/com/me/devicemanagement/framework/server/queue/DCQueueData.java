/* Stand-in for the framework's queue item. */
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
    public Object queueData;
}
