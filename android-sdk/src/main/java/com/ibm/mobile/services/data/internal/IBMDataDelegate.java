/*
 * Callback that receives timer statistics as nested maps of long values.
 */
package com.ibm.mobile.services.data.internal;

import java.util.Map;

public interface IBMDataDelegate {
	
	public void timerStats(Map<String, Map<String, Long>> map);
	
}
