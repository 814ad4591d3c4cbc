package com.ibm.mobile.analytics.server.alert.scheduler;

import com.ibm.mobile.analytics.sdk.model.AlertDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The logic of the Slave Node.
 */
public class SlaveNode {

	private Map scheduledJobs = new ScheduledExecutorServiceMap("ralsalor");

	protected long lastRunTime = 0;

	/**
	 * Lets a caller supply its own job map in place of the scheduler-backed default; the tenant
	 * argument is not stored.
	 */
	protected SlaveNode(Map scheduledJobs, String tenant) {
		this();
		this.scheduledJobs = scheduledJobs;
	}

	public SlaveNode() {
	}

	/**
	 * The slave node brings in the alert definitions assigned to the current node
	 * and loops through them. It uses the last modified time stamp of each and
	 * the time of the previous run to determine if a job is "fresh" and needs to
	 * be "managed". Jobs whose definitions are gone are stopped.
	 * 
	 * @param nodeHelper the helper used to fetch the alert definitions
	 */
	public void doSlaveLogic(NodeHelper nodeHelper) {

		long thisRun = System.currentTimeMillis();
		List<AlertDefinition> alertDefinitions = nodeHelper.fetchAlertDefinitions(nodeHelper.getCurrentNodeID());

		Set<String> alertIds = new HashSet<String>();

		// loop through the alert definitions and check if alerts are fresh
		for (AlertDefinition alertDefinition : alertDefinitions) {
			alertIds.add(alertDefinition.getId());
			if (isFresh(alertDefinition)) {
				// run it again
				manageFreshAlert(alertDefinition);
			}
		}

		stopDeletedJobs(alertIds);

		// The run start time, taken before the fetch, is recorded only after all definitions are
		// handled, so a definition modified while this method runs has a timestamp at or after
		// thisRun and is caught as fresh on the next pass.
		lastRunTime = thisRun;
	}

	/**
	 * Check if the alert definition was freshly modified or freshly added. If it
	 * was, we need to do something to the task that's running that alert
	 * definition.
	 * 
	 * @param alert the alertDefinition to check
	 * @return true if the alert was "freshly" modified
	 */
	protected boolean isFresh(AlertDefinition alert) {
		// The comparison uses >=, so a definition modified in the same millisecond as the last run
		// start is treated as fresh again and not missed.
		return !scheduledJobs.containsKey(alert.getId())
				|| alert.getLastModifiedTimestamp().getTime() >= lastRunTime;
	}

	/**
	 * This fresh alert was modified, so replace the running instance of its job
	 * with the new one.
	 * 
	 * @param alert the alert to manage
	 */
	protected void manageFreshAlert(AlertDefinition alert) {
		// remove it
		if (scheduledJobs.containsKey(alert.getId())) {
			// Removing the old entry first cancels its scheduled job; without this the old and new
			// tasks would both keep running.
			scheduledJobs.remove(alert.getId());
		}
		// run it again
		scheduledJobs.put(alert.getId(), alert);
	}

	/**
	 * Loop through the scheduled tasks. Anything that was not in the list of
	 * alert definitions should be deleted.
	 * 
	 * @param currentAlertDefinitionIds the set of alert definition IDs fetched
	 *            from the search crud
	 */
	protected void stopDeletedJobs(Set<String> currentAlertDefinitionIds) {
		// IDs are collected first and removed afterwards because removing inside the loop over
		// keySet would throw ConcurrentModificationException on the HashMap.
		Set<Object> idsToRemove = new HashSet<Object>();
		for (Object key : scheduledJobs.keySet()) {
			if (!currentAlertDefinitionIds.contains(key)) {
				idsToRemove.add(key);
			}
		}

		for (Object id : idsToRemove) {
			scheduledJobs.remove(id);
		}
	}

	/**
	 * Stops the threads that run the jobs once the runs in progress have ended, so that no job
	 * uses the data store after it is closed.
	 */
	protected void shutdown() throws InterruptedException {
		if (scheduledJobs instanceof ScheduledExecutorServiceMap) {
			ScheduledExecutorService service = ((ScheduledExecutorServiceMap) scheduledJobs).service;
			service.shutdown();
			service.awaitTermination(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * A map from alert IDs to running jobs. Putting an alert definition schedules
	 * its query task on a Scheduled Executor Service, removing an ID cancels the
	 * job, so that all running alerts can be kept in memory.
	 */
	static class ScheduledExecutorServiceMap implements Map {

		private final static int NUM_THREADS = 10;

		private Map<String, Future<?>> runningJobs = new HashMap<String, Future<?>>();
		private ScheduledExecutorService service = Executors.newScheduledThreadPool(NUM_THREADS);
		private String tenant;

		public ScheduledExecutorServiceMap(String tenant) {
			this.tenant = tenant;
		}

		@Override
		public void clear() {
			// This only drops the references; the jobs that were scheduled are not cancelled and
			// keep running.
			runningJobs.clear();
		}

		@Override
		public boolean containsKey(Object key) {
			return runningJobs.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set entrySet() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object get(Object key) {
			return runningJobs.get(key);
		}

		@Override
		public boolean isEmpty() {
			return runningJobs.isEmpty();
		}

		@Override
		public Set keySet() {
			return runningJobs.keySet();
		}

		@Override
		public Object put(Object key, Object value) {
			// Only take AlertDefinition values
			if (value instanceof AlertDefinition) {
				AlertDefinition alert = (AlertDefinition) value;
				
				// Loop every time period
				long period = alert.getTrigger().getPeriod();

				// The first run starts at once and then repeats every period. A period of zero or
				// less makes scheduleAtFixedRate throw IllegalArgumentException.
				// the alert runs for the app that it belongs to
				Future<?> job = service.scheduleAtFixedRate(new QueryTask(alert.getAppID(), alert), 0, period,
						TimeUnit.MILLISECONDS);
				runningJobs.put((String)alert.getId(), job);
				return value;
			}
			// Values that are not alert definitions are ignored and schedule nothing.
			return null;
		}

		@Override
		public void putAll(Map m) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object remove(Object key) {
			Object value = runningJobs.remove(key);
			// cancel(false) lets a run already in progress finish and stops only the later runs.
			if (value != null && value instanceof Future) {
				((Future) value).cancel(false);
			}
			return key;
		}

		@Override
		public int size() {
			return runningJobs.size();
		}

		@Override
		public Collection values() {
			throw new UnsupportedOperationException();
		}

	}

}
