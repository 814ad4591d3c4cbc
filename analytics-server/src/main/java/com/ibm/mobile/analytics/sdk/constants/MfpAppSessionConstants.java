package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.MfpAppSession;

public class MfpAppSessionConstants {

	   public static final String MAPPING_TYPE                     = MfpAppSession.class.getSimpleName();

	   /**
	    * Who closed an app session; stored by name in closedBy
	    */
	   public static enum Closer {
		   USER, CRASH;

		   /**
		    * @param closer the name, in any case
		    * @return the closer of that name, or null if there is none
		    */
		   public static Closer fromString(String closer) {
			   try {
				   return Closer.valueOf(closer.toUpperCase());
			   }
			   catch (Exception e) {}
			   return null;
		   }
	   }

	}
