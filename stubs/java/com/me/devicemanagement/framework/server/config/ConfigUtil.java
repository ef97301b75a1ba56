/* Stand-in for the framework's configuration helper base class; the module adds its own statics. */
package com.me.devicemanagement.framework.server.config;

public class ConfigUtil {
}
