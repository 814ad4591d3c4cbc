/*
 * Holds the claims server's queue settings and fixed queue names as interface constants. The two
 * settings are resolved once, when the interface is initialized, so later changes to the property
 * or variable are not seen.
 */
package com.ibm.mobile.server.logic.service;

import java.io.File;
import java.util.Objects;

public interface MobileConstants {
    // Settings: the system property of that name, else the environment variable, else the default
    public static final String MQE_FILEDIR            = System.getProperty("MQE_FILEDIR", Objects.requireNonNullElse(System.getenv("MQE_FILEDIR"), File.separator+"temp"));
    /**
     * Kept as text, and a value that is not a number is not checked here.
     */
    public static final String MQE_SERVERPORT         = System.getProperty("MQE_SERVERPORT", Objects.requireNonNullElse(System.getenv("MQE_SERVERPORT"), "8082"));
    
    public static final String DEFAULT_CLIENTQM     = "MobAdjClientQM";
    /**
     * These three have the same values as the defaults in the adjuster's MobileConstants, so keep
     * the two classes equal.
     */
    public static final String DEFAULT_SERVERQM     = "QM_AppGateway";
    public static final String DEFAULT_REQUESTQUEUE = "MobAdjRequestQueue";
    public static final String DEFAULT_REPLYQUEUE   = "MobAdjReplyQueue";
}
