package com.ibm.mobile.services.data;

import java.util.Map;

/**
 * <div>
 * Explanation: Connection parameters in their external form.
 * </div>
 */
public interface IBMDataConnectionParams {

	/**
	 * @return The parameters as a map, possibly empty but not null
	 */
	Map<String, Object> toDictionary();
}
