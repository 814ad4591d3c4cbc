package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.AlertDefinition;

public class AlertDefinitionConstants {

	   public static final String MAPPING_TYPE                     = AlertDefinition.class.getSimpleName();
	   public static final String CONDITION                        = "condition";
	   public static final String TRIGGER                          = "trigger";
	   public static final String INPUT                            = "input";

	   /** Properties of the condition section */
	   public static class ConditionConstants {
		   /**
		    * @return the property as written in the alert definition JSON, e.g. condition.operator
		    */
		   public static String getFullyQualifiedProperty(String property) {
			   return CONDITION + "." + property;
		   }
	   }

	   /** Properties of the trigger section */
	   public static class TriggerConstants {
		   /**
		    * @return the property as written in the alert definition JSON, e.g. trigger.period
		    */
		   public static String getFullyQualifiedProperty(String property) {
			   return TRIGGER + "." + property;
		   }
	   }

	   /** Properties of the input section */
	   public static class InputConstants {
		   /**
		    * @return the property as written in the alert definition JSON, e.g. input.indices
		    */
		   public static String getFullyQualifiedProperty(String property) {
			   return INPUT + "." + property;
		   }
	   }

	}
