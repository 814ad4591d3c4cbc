package com.ibm.mobile.services.data;

import com.ibm.mobile.services.core.BackendTestBase;
import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.data.internal.PelmeRixImpl;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;

import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Runs data tests as a fresh app: the data service's singletons and its local store's connections are cleared before
 * each test, and the service that a test started is stopped after it.
 */
public abstract class DataTestBase extends BackendTestBase {

	@Before
	@After
	public void stopDataService() throws ReflectiveOperationException {
		PelmeRixImpl running = (PelmeRixImpl) field(IBMData.class, "mSingleton").get(null);
		if (running != null) {
			running.stop();
		}
		field(IBMData.class, "instance").set(null, null);
		field(IBMData.class, "mSingleton").set(null, null);
		((Map<?, ?>) field(BaasSqliteClientAdpater.class, "mDBinstanceMap_").get(null)).clear();
	}

	/**
	 * Starts the SDK and the data service as an app does, on the stand-in back end.
	 */
	protected IBMData startDataService() {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL);
		return IBMData.initializeService();
	}
}
