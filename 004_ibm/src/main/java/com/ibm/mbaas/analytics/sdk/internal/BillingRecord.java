package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mbaas.analytics.sdk.BillingProvider;

import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Builds a properly formatted billing record according to Bluemix requirements.
 * 
 * <pre>
 * Bluemix endpoint format:
 * {      
     "resource":"MobileFirst@1.0",
     "plan_id":"v1-standard",
     "region":"ng.bluemix.net",
     "service_instances":[
         {
             "service_instance_id":"example-instance-id",
             "usage":[
                 {
                     "start":1969000000,
                     "end":1971000000,
                     "organization_guid":"obtained",
                     "space_guid":"from service",
                     "consumer":{
                         "type":"cloud_foundry_application",
                         "value":"MobileFirst"
                     },
                     "resources":[
                         {
                             "unit":"HIT",
                             "quantity":10
                         },
                         {
                             "unit":"DEVICE",
                             "quantity":20
                         }
                     ]
                 }
             ]
         }
     ]
   }
 * </pre>
 */
public class BillingRecord {

	public final static String BILLING_UNIT = "unit";
	public final static String BILLING_QUANTITY = "quantity";

	// Support Nlsprintf style messages for translation
	private static final String CLASS_NAME = BillingRecord.class.getName();
	private static final String MESSAGE_BUNDLE = "com.ibm.mbaas.analytics.sdk.resources.MobileAnalyticsResourceBundle";
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			MESSAGE_BUNDLE);

	public final static String BILLING_CONSUMER = "consumer";
	public final static String BILLING_RESOURCES = "resources";
	public final static String BILLING_START = "start";
	public final static String BILLING_END = "end";
	public final static String BILLING_VALUE = "value";
	public final static String BILLING_TYPE = "type";
	public final static String BILLING_TYPE_CFAPP = "cloud_foundry_application";
	public final static String BILLING_USAGE = "usage";
	public final static String BILLING_ORGANIZATION_GUID = "organization_guid";
	public final static String BILLING_SPACE_GUID = "space_guid";
	public final static String BILLING_SERVICE_INSTANCE_ID = "service_instance_id";
	public final static String BILLING_SERVICE_INSTANCES = "service_instances";
	private long start = 0;
	private long end = 0;
	private String orgId = null;
	private String spaceId = null;
	private String appId = null;
	private String instanceId = null;
	private JSONArray resources = null;

	public String getInstanceId() {
		return instanceId;
	}

	public BillingRecord(AppInfo appctx, String _appId, long _start, long _end,
			JSONObject billingData) throws Exception {
		this.orgId = appctx.getOrgId();
		this.spaceId = appctx.getSpaceId();
		this.instanceId = appctx.getInstanceId();
		this.appId = _appId;
		this.start = _start;
		this.end = _end;
		this.resources = buildMetricArray(billingData);
	}

	public JSONObject toJson() {
		JSONObject jsonConsumer = new JSONObject();
		jsonConsumer.put(BILLING_TYPE, BILLING_TYPE_CFAPP);
		jsonConsumer.put(BILLING_VALUE, appId);

		JSONObject jsonUsage = new JSONObject();
		jsonUsage.put(BILLING_START, start);
		jsonUsage.put(BILLING_END, end);
		jsonUsage.put(BILLING_ORGANIZATION_GUID, orgId);
		jsonUsage.put(BILLING_SPACE_GUID, spaceId);
		jsonUsage.put(BILLING_CONSUMER, jsonConsumer);
		jsonUsage.put(BILLING_RESOURCES, resources);

		JSONArray jsonUsageArray = new JSONArray();
		jsonUsageArray.add(jsonUsage);

		JSONObject jsonServiceInstance = new JSONObject();
		jsonServiceInstance.put(BILLING_SERVICE_INSTANCE_ID, instanceId);
		jsonServiceInstance.put(BILLING_USAGE, jsonUsageArray);

		return jsonServiceInstance;
	}

	/**
	 * buildMetricArray iterates over the JSONObject data, troubleshooting it
	 * and building a JSONArray of unit:quantity objects. The unit names are
	 * transformed from their internal names to meet Billing agreed upon terms.
	 * 
	 * @param json
	 *            JSON object in the general format: { "#Unit1" : quantity1,
	 *            ... "#UnitN" : quantityN }
	 * @return an array of unit/quantity pairs:
	 * 
	 *         <pre>
	 * Sample content of the resources array:
	 * 
	 *        {      
	 *          "resources":[
	 *                              {
	 *                                  "unit":"EXTERNAL_API",
	 *                                  "quantity":4
	 *                              }
	 *                  ]
	 *       }
	 * </pre>
	 * 
	 * @throws IllegalArgumentException
	 *             if the data is null, empty or malformed
	 */
	public static JSONArray buildMetricArray(JSONObject json)
			throws IllegalArgumentException {

		JSONArray jsonArray = new JSONArray();
		int metricValue = 0;
		JSONObject metric = null;
		String metricName = null;

		// Troubleshoot the incoming data
		if ((json == null) || (json.size() == 0))
			throw new IllegalArgumentException("Null or empty billing data");

		try {
			Iterator<?> metricNameIter = json.keySet().iterator();

			// Parse the JSON data and use it to replenish the new jsonArray
			// data structure that we are building
			while (metricNameIter.hasNext()) {
				metricName = (String) metricNameIter.next();

				// Ignore the application id entry
				if (metricName.equals("application_id"))
					continue;

				{
					// Verify that the metric is a valid name
					Enum.valueOf(BillingProvider.METRIC.class, metricName);

					metricValue = (Integer) json.get(metricName);

					// Transform units as needed for Bluemix
					if (metricName.equals(BillingProvider.METRIC.DEVICE_AGGREGATED.name())) {
						metricName = BillingProvider.METRIC.DEVICE.name();
					}

					// Build a sub-element of the resources array
					metric = new JSONObject();
					metric.put(BILLING_UNIT, metricName);
					metric.put(BILLING_QUANTITY, metricValue);

					// Add this sub-element to the array of unit:quantity
					// objects.
					jsonArray.add(metric);
				}
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("Incorrect data format", ex);
		}

		logger.finer("Billable event data: " + jsonArray);
		return jsonArray;
	}

}
