/*
 * Builds a ServerNetworkTransactions report for one HTTP request by copying the request's tracking
 * header, URL, remote address and user agent into it at construction. Callers then stamp the
 * inbound time and attach credentials, and later stamp the outbound time before calling
 * getReportObject. getReportObject derives processing time only when both stamps are present, and
 * fills device, user and app fields from the credentials through the SDK.
 */
package com.ibm.mobile.analytics.sdk;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Intermediate class that ends up producing a ServerNetworkTransaction report.
 */
public class AnalyticNetworkContext {
	protected Date outboundTimestamp;
	protected JSONObject credentials = null;
	private ServerNetworkTransactions serverNetworkTransaction = new ServerNetworkTransactions();
	protected static final String TRACKING_ID_HEADER = "x-wl-analytics-tracking-id";
	
	/**
	 * Constructor that constructs the inbound ServerNetworkTransaction from the HttpServletRequest.
	 * @param req the incoming request, may be null
	 */
	protected AnalyticNetworkContext(HttpServletRequest req)
	{
		if (req != null) {
			try {
				// A rejected tracking header is swallowed, leaving the ID unset; the SDK's
				// validation then refuses the report for lacking a trackingID.
				serverNetworkTransaction.setTrackingID(req.getHeader(TRACKING_ID_HEADER));
			} catch (AnalyticArgumentException e1) {
			}
			
			serverNetworkTransaction.setInboundRequestURL(req.getRequestURL().toString());
			
			try {
				String ipAddress = req.getRemoteAddr();
				// The literal "UNKNOWN" is treated like an absent address, so no IP is recorded.
				if (ipAddress == null || ipAddress.equals("UNKNOWN")) {
					ipAddress = null;
				}
				serverNetworkTransaction.setDeviceIpAddress(ipAddress);
			} catch (AnalyticArgumentException e) {
			}
			
			String userAgent = req.getHeader("user-agent");
			serverNetworkTransaction.setUserAgent(userAgent);
	
		}
		
	}
	

	protected void setInboundTimestamp()
	{
		try {
			Date current = new Date(System.currentTimeMillis());
			serverNetworkTransaction.setTimestamp(current);
		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
		}
	}
	
	protected void setOutboundTimestamp() 
	{
		outboundTimestamp = new Date(System.currentTimeMillis());
	}
	
	protected void setCredentials(JSONObject credentials)
	{
		this.credentials = credentials;
	}
	
	protected ServerNetworkTransactions getReportObject(AnalyticsSDK sdk)
	{
		// we need to calculate processing time if we have all relevant data
		Date inboundTimestamp = serverNetworkTransaction.getTimestamp();

		if(outboundTimestamp != null && inboundTimestamp != null )
		{
			// Processing time is outbound minus inbound milliseconds, e.g. 1500 - 1200 gives 300.
			Long processingDuration = outboundTimestamp.getTime() - serverNetworkTransaction.getTimestamp().getTime();
			try {
				serverNetworkTransaction.setServerProcessingTime(processingDuration);
			} catch (AnalyticArgumentException e) {
				e.printStackTrace();
			}
		}
		
		if(credentials != null)
		{
			sdk.fillEventFromAuthToken(serverNetworkTransaction, credentials);
		}
		
		return serverNetworkTransaction;
	}

}
