/*
 * Runs the alert scheduling work on a background Timer once a minute, with the first run right
 * after start is called. Each run builds a fresh NodeHelper from the current cluster state, checks
 * whether this node is the master, and hands the work to MasterNode, SlaveNode, or both when the
 * cluster has one node. The MasterNode and SlaveNode objects are created once and reused by every
 * run. After stop cancels the Timer, it cannot schedule again.
 */
package com.ibm.mobile.analytics.server.alert.scheduler;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Process alerts and distribute to nodes
 */
public class AlertsScheduler
{
	private final static Logger		logger		= Logger.getLogger(AlertsScheduler.class.getName());
	private AlertsSchedulerTask		schedulerTask;
	private Timer					timer;

	// Interval which the task will run in milliseconds (60 seconds)
	private static final long		INTERVAL	= 60000L;

	/**
	 * Constructor
	 */
	public AlertsScheduler()
	{
		logger.entering(AlertsScheduler.class.getName(), "init");
		// One task object is built here and run on every tick.
		this.schedulerTask = new AlertsSchedulerTask(new MasterNode(), new SlaveNode());
		this.timer = new Timer("Alert Scheduler Timer");
		logger.exiting(AlertsScheduler.class.getName(), "init");
	}

	/**
	 * Start scheduler task
	 */
	public void start()
	{
		logger.entering(AlertsScheduler.class.getName(), "start");
		// A delay of 0 starts the first run at once. Timer.schedule with a period uses fixed-delay
		// timing, so runs are spaced about 60000 ms apart.
		timer.schedule(schedulerTask, 0L, INTERVAL);
		logger.exiting(AlertsScheduler.class.getName(), "start");
	}

	/**
	 * Stop scheduler task
	 */
	public void stop()
	{
		logger.entering(AlertsScheduler.class.getName(), "stop");
		// Cancelling discards the pending task; a later start on this instance throws
		// IllegalStateException from Timer.
		timer.cancel();
		// the alert jobs the slave node runs stop too: no alert definition is current any more
		schedulerTask.slaveNode.stopDeletedJobs(new HashSet<String>());
		try {
			schedulerTask.slaveNode.shutdown();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		logger.exiting(AlertsScheduler.class.getName(), "stop");
	}

	/*
	 * TimerTask for handling the scheduling of petitions from nodes and distribution it to
	 * the nodes in the system.
	 */
	private class AlertsSchedulerTask extends TimerTask
	{
		private MasterNode	masterNode;
		private SlaveNode	slaveNode;

		/**
		 * Constructor
		 */
		public AlertsSchedulerTask(MasterNode master, SlaveNode slave)
		{
			logger.entering(AlertsSchedulerTask.class.getName(), "init");
			this.masterNode = master;
			this.slaveNode = slave;
			logger.exiting(AlertsSchedulerTask.class.getName(), "init");
		}

		/*
		 * Task for distributing the alert definitions to the nodes
		 * 
		 * (non-Javadoc)
		 * 
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run()
		{
			logger.entering(AlertsScheduler.class.getName(), "run");

			try
			{
				/* Determine if we are the master node or not then perform
				   the necessary actions for each node */
				NodeHelper nodeHelper = new NodeHelper();

				// On a one-node cluster the only node is also the master, so it first assigns
				// definitions and then runs the slave work itself.
				if (nodeHelper.isOneNodeSystem() && nodeHelper.isMaster())
				{
					masterNode.doMasterLogic(nodeHelper);
					slaveNode.doSlaveLogic(nodeHelper);
				}
				else if (nodeHelper.isMaster())
				{
					masterNode.doMasterLogic(nodeHelper);
				}
				else
				{
					slaveNode.doSlaveLogic(nodeHelper);
				}
			}
			catch (Exception e)
			{
				// Catching every exception keeps the Timer thread alive. If an exception escaped
				// run, the Timer would stop and no later runs would happen.
				e.printStackTrace();
				logger.warning("An exception occurred during the last node run: " + e.getMessage());
			}

			logger.exiting(AlertsScheduler.class.getName(), "run");
		}
	}
}
