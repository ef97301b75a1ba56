/* Stand-in for the framework's FORM authenticator: Tomcat's own, whose restoreRequest returns boolean in 9.0.85. */
package com.me.devicemanagement.onpremise.server.authentication;

import org.apache.catalina.authenticator.FormAuthenticator;

public class ExtendedCustomFormAuthenticator856 extends FormAuthenticator {
}
