/* Stand-in for the framework's security helpers: an XML document builder that refuses DTDs and external entities. */
package com.adventnet.iam.security;

import com.me.devicemanagement.framework.utils.XMLUtils;

import javax.xml.parsers.DocumentBuilder;

public class SecurityUtil {

    public static DocumentBuilder getDocumentBuilder() throws Exception {
        return XMLUtils.getDocumentBuilderInstance();
    }
}
