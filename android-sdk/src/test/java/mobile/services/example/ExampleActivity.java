package mobile.services.example;

import com.ibm.mobile.services.core.IBMBaseActivity;

/**
 * The example app's activity: it starts the SDK when it is created.
 */
public class ExampleActivity extends IBMBaseActivity {

	@Override
	public String getBackendId() {
		return "example";
	}
}
