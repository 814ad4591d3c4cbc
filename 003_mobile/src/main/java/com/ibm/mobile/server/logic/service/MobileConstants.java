package com.ibm.mobile.server.logic.service;

import java.io.File;

public interface MobileConstants {
    public static final String MQE_FILEDIR            = File.separator+"temp";                 
    public static final String MQE_SERVERPORT         = "8082"; 
    
    public static final String DEFAULT_CLIENTQM     = "MobAdjClientQM";
    public static final String DEFAULT_SERVERQM     = "QM_AppGateway";
    public static final String DEFAULT_REQUESTQUEUE = "MobAdjRequestQueue";
    public static final String DEFAULT_REPLYQUEUE   = "MobAdjReplyQueue";
}
