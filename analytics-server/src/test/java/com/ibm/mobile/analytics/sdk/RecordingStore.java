/*
 * Keeps what the SDK hands to its data store and to its callbacks so tests can wait for it and
 * inspect it. Each class guards its lists with its own monitor. storeEvent, storeEvents,
 * handleSuccess and handleError add under that monitor and then call notifyAll, and the await
 * methods wait on the same monitor in 100 ms steps for up to ten seconds.
 */
package com.ibm.mobile.analytics.sdk;

import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArtifact;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: a data store that keeps the batches it is handed, and a callback that keeps what it is told.
 */
public class RecordingStore implements AnalyticsDataStore {

	/**
	 * Each entry is a copy of one batch as received, so later changes to the caller's list don't
	 * show here; a single event is kept as a one-element batch.
	 */
	public final List<List<EventReportContext>> batches = new ArrayList<List<EventReportContext>>();

	@Override
	public synchronized void storeEvent(EventReportContext eventData) {
		List<EventReportContext> batch = new ArrayList<EventReportContext>();
		batch.add(eventData);
		// Calling storeEvents from inside this synchronized method works because Java monitors are
		// reentrant.
		storeEvents(batch);
	}

	@Override
	public synchronized void storeEvents(List<EventReportContext> eventData) {
		batches.add(new ArrayList<EventReportContext>(eventData));
		notifyAll();
	}

	/** Waits until count events have been stored and returns them in order. */
	public synchronized List<EventReportContext> awaitEvents(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (events().size() < count && System.currentTimeMillis() < end) {
			wait(100);
		}
		// If the deadline passes first, this fails with a message such as "stored 1 of 2";
		// otherwise it returns all events, which may be more than count.
		assertTrue("stored " + events().size() + " of " + count, events().size() >= count);
		return events();
	}

	public synchronized List<EventReportContext> events() {
		// Flattens the batches in arrival order, so index i is the i-th event stored, whatever the
		// batch sizes.
		List<EventReportContext> events = new ArrayList<EventReportContext>();
		for (List<EventReportContext> batch : batches) {
			events.addAll(batch);
		}
		return events;
	}

	public static class Callback implements AnalyticCallback {
		public final List<JSONArtifact> succeeded = new ArrayList<JSONArtifact>();
		public final List<Exception> errors = new ArrayList<Exception>();
		public final List<JSONArtifact> ignored = new ArrayList<JSONArtifact>();

		@Override
		public synchronized void handleSuccess(JSONArtifact analyticData) {
			succeeded.add(analyticData);
			notifyAll();
		}

		@Override
		public synchronized void handleError(JSONArtifact analyticData, Exception e) {
			errors.add(e);
			notifyAll();
		}

		@Override
		public synchronized void handleIgnored(JSONArtifact analyticData) {
			ignored.add(analyticData);
		}

		/** Waits until count events have succeeded or failed. */
		public synchronized void await(int count) throws InterruptedException {
			long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
			// Successes and errors count together; unlike awaitEvents, this returns quietly on
			// timeout, so the caller must check the lists.
			while (succeeded.size() + errors.size() < count && System.currentTimeMillis() < end) {
				wait(100);
			}
		}
	}
}
