/*
 * Names the mapping type of CustomCharts definitions after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.CustomCharts;

public class CustomChartsConstants {

	   public static final String MAPPING_TYPE                     = CustomCharts.class.getSimpleName();

	}
