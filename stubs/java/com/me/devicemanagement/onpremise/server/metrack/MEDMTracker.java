/* Stand-in for the framework's usage tracker contract: the host's tracking run collects each tracker's properties. */
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {

    Properties getTrackerProperties();
}
