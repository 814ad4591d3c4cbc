/*
 * Names the mapping type of AnalyticsConfiguration documents after that class's simple name, so
 * renaming it renames the type.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.AnalyticsConfiguration;

public class AnalyticsConfigurationConstants {

	   public static final String MAPPING_TYPE                     = AnalyticsConfiguration.class.getSimpleName();

	}
