/*
 * Assigns enabled alert definitions to cluster nodes, giving new work to the nodes that hold the
 * fewest definitions. A run rebuilds jobsMaster, which maps each node id to a
 * ScoredAlertDefinitionList, from the node list. It then loads all definitions, adding those tied
 * to a listed node to that node's list and the rest to unassignedAlertDefs. Finally each
 * unassigned definition goes to the lowest-scoring node, and all new assignments are written back
 * in one bulk update. The node list must be loaded before the definitions, because an existing
 * assignment is kept only when its node is already a key of jobsMaster.
 */
package com.ibm.mobile.analytics.server.alert.scheduler;

import com.ibm.mobile.analytics.sdk.model.AlertDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Handles the tasks that the master node must perform in the alert schedule.
 */
public class MasterNode
{
	/**
	 * Keys are the node ids that may receive work. Each value's score equals the number of
	 * definitions that node holds in this run.
	 */
	private Map<String, ScoredAlertDefinitionList>	jobsMaster			= new HashMap<String, ScoredAlertDefinitionList>();
	/**
	 * Refilled on every run with definitions that have no node or whose node is not in jobsMaster.
	 */
	private List<AlertDefinition>					unassignedAlertDefs	= new ArrayList<AlertDefinition>();

	/**
	 * Holds the lowest score found while placing the last definition of the most recent
	 * distributeJobs run.
	 */
	protected double								minScore;

	/**
	 * Constructor
	 */
	public MasterNode()
	{
	}

	/*
	 * Execute the logic need to schedule nodes.
	 */
	public void doMasterLogic(NodeHelper nodeHelper)
	{
		/* Load the jobsMaster: a mapping of node ids to lists of jobs that the
		   nodes are currently processing. */
		loadJobsMaster(nodeHelper);

		/* Load the new alert definitions into the unassignedAlertDefs list */
		loadAlertDefinitions(nodeHelper);

		/* Match up alert definitions and nodes */
		distributeJobs(nodeHelper);
	}

	/*
	 * Execute the logic need to schedule nodes given a list of active nodes
	 */
	protected void doMasterLogic(NodeHelper nodeHelper, List<String> activeNodes)
	{
		// Clear out the jobsMaster
		jobsMaster.clear();

		// Add the passed set of active nodes
		for (int i = 0; i < activeNodes.size(); i++)
			jobsMaster.put(activeNodes.get(i), new ScoredAlertDefinitionList());

		/* Load the new alert definitions into the unassignedAlertDefs list */
		loadAlertDefinitions(nodeHelper);

		/* Match up alert definitions and nodes */
		distributeJobs(nodeHelper);
	}

	/*
	 * Fetch and process the current set of active nodes and,
	 * from that generate the nodes master list
	 */
	private void loadJobsMaster(NodeHelper nodeHelper)
	{
		// Clear out the current jobsMaster
		jobsMaster.clear();

		// Get the active nodes
		List<String> nodes = nodeHelper.getDataNodes();

		// Add or Update the local jobsMaster
		for (int i = 0; i < nodes.size(); i++)
			jobsMaster.put(nodes.get(i), new ScoredAlertDefinitionList());
	}

	/*
	 * Fetch and process all alert definitions. Place
	 * all unassigned alert definitions into the
	 * unassignedAlertDefs field.
	 */
	protected void loadAlertDefinitions(NodeHelper nodeHelper)
	{
		// Clear out the current unassignedAlertDefs
		unassignedAlertDefs.clear();

		// Get the alert definitions
		List<AlertDefinition> allDefinitions = nodeHelper.fetchAlertDefinitions("*");

		// Get the alert definition -> node mapping. Note: if the nodeID is an 
		// empty string it means that the alert has no node ID assigned to it.
		for (AlertDefinition alertDef : allDefinitions)
		{
			// A null node id is treated like an empty one, which means the definition is
			// unassigned.
			String nodeId = alertDef.getNodeID() == null ? "" : alertDef.getNodeID();

			// A definition pointing at a node absent from jobsMaster is put back in the pool for
			// reassignment. On a cluster of two or more nodes that includes the master, because
			// getDataNodes leaves it out. Example: nodeID "n3" with keys n1 and n2 makes the
			// definition unassigned.
			if (!nodeId.isEmpty() && jobsMaster.containsKey(nodeId))
			{
				// Adding through the scored list raises that node's score, so existing assignments
				// count as load before new ones are spread.
				jobsMaster.get(nodeId).add(alertDef);
			}
			else
			{
				unassignedAlertDefs.add(alertDef);
			}
		}
	}

	/*
	 * Given unassigned alert definitions, wire them up
	 * to the least utilized nodes in the system.
	 */
	protected void distributeJobs(NodeHelper nodeHelper)
	{
		// Collects definition id to chosen node id so all changes go out in one request.
		Map<String, String> updatedAlertDefs = new HashMap<String, String>();

		for (AlertDefinition alertDef : this.unassignedAlertDefs)
		{
			ScoredAlertDefinitionList alertsForNode = null;
			String nodeId = "";
			// Reset for every definition so the search finds the node that is least loaded at that
			// moment.
			minScore = Double.MAX_VALUE;

			for (Map.Entry<String, ScoredAlertDefinitionList> entry : jobsMaster.entrySet())
			{
				// Strict less-than keeps the first node seen among equal scores, and HashMap
				// iteration order is not defined. Example: with n1=2, n2=1 and n3=1, whichever of
				// n2 or n3 is iterated first wins.
				if (entry.getValue().getScore() < minScore)
				{
					minScore = entry.getValue().getScore();
					nodeId = entry.getKey();
					alertsForNode = (ScoredAlertDefinitionList) entry.getValue();
				}
			}

			// With no node to receive work, the definitions stay unassigned for this run.
			if (alertsForNode == null)
				break;

			updatedAlertDefs.put(alertDef.getId(), nodeId);
			// Adding raises the chosen node's score before the next definition is placed. Example:
			// n1=0, n2=0 and three new definitions end with scores 2 and 1.
			alertsForNode.add(alertDef);
		}

		// No cluster call is made when nothing needed assigning.
		if (!updatedAlertDefs.isEmpty())
			nodeHelper.bulkUpdate(updatedAlertDefs);
	}

	/*
	 * Get the jobs master list.
	 * 
	 * @return the jobs master list
	 */
	public Map<String, ScoredAlertDefinitionList> getJobsMaster()
	{
		// Returns the live map, not a copy; changes made by callers change the scheduler's state.
		return this.jobsMaster;
	}

	/*
	 * Get the minimum score
	 */
	public double getMinScore()
	{
		return minScore;
	}

	/*
	 * Allows access to the alert definitions that haven't been scheduled 
	 * 
	 * @return the list of unassigned alert definitions
	 */
	public List<AlertDefinition> getUnassignedAlertDefs()
	{
		// Returns the live list, which the next loadAlertDefinitions clears and refills.
		return unassignedAlertDefs;
	}

	protected void setJobsMaster(Map<String, ScoredAlertDefinitionList> jobsMaster)
	{
		// The map passed in becomes the working map, so a later loadJobsMaster or doMasterLogic
		// clears it in place.
		this.jobsMaster = jobsMaster;
	}

	protected void setUnassignedAlertDefs(List<AlertDefinition> unassignedAlertDefs)
	{
		// The list passed in becomes the working list, so loadAlertDefinitions later clears it in
		// place.
		this.unassignedAlertDefs = unassignedAlertDefs;
	}

	/*
	 * Class for keeping track and scoring the alert definitions.
	 */
	static class ScoredAlertDefinitionList implements List<AlertDefinition>
	{
		/**
		 * Backing list; every List call is passed on to it, and the add, remove and set methods
		 * also keep score in step.
		 */
		private ArrayList<AlertDefinition>						alertDefinitions	= new ArrayList<AlertDefinition>();
		/**
		 * Equals elements added minus elements removed, because every add or remove path changes
		 * it by exactly one per element.
		 */
		private double											score				= 0.0;
		/**
		 * Created on the first getComparator call and then shared by all lists.
		 */
		private static Comparator<ScoredAlertDefinitionList>	comparator;

		/** ArrayList delegate methods **/

		@Override
		public boolean add(AlertDefinition e)
		{
			// The score is raised before the call is passed on; ArrayList.add always returns true.
			this.increaseScore(e);
			return this.alertDefinitions.add(e);
		}

		@Override
		public void add(int index, AlertDefinition element)
		{
			this.increaseScore(element);
			this.alertDefinitions.add(index, element);
		}

		@Override
		public boolean addAll(Collection<? extends AlertDefinition> c)
		{
			// One point is added for each element of c.
			for (AlertDefinition e : c)
				this.increaseScore(e);
			return this.alertDefinitions.addAll(c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends AlertDefinition> c)
		{
			for (AlertDefinition e : c)
				this.increaseScore(e);
			return this.alertDefinitions.addAll(index, c);
		}

		@Override
		public void clear()
		{
			// Resetting to zero matches the now-empty list.
			this.score = 0;
			this.alertDefinitions.clear();
		}

		@Override
		public boolean contains(Object o)
		{
			return this.alertDefinitions.contains(o);
		}

		@Override
		public boolean containsAll(Collection<?> c)
		{
			return this.alertDefinitions.containsAll(c);
		}

		@Override
		public AlertDefinition get(int index)
		{
			return this.alertDefinitions.get(index);
		}

		@Override
		public int indexOf(Object o)
		{
			return this.alertDefinitions.indexOf(o);
		}

		@Override
		public boolean isEmpty()
		{
			return this.alertDefinitions.isEmpty();
		}

		@Override
		public Iterator<AlertDefinition> iterator()
		{
			return this.alertDefinitions.iterator();
		}

		@Override
		public int lastIndexOf(Object o)
		{
			return this.alertDefinitions.lastIndexOf(o);
		}

		@Override
		public ListIterator<AlertDefinition> listIterator()
		{
			return this.alertDefinitions.listIterator();
		}

		@Override
		public ListIterator<AlertDefinition> listIterator(int index)
		{
			return this.alertDefinitions.listIterator(index);
		}

		@Override
		public boolean remove(Object o)
		{
			boolean result = this.alertDefinitions.remove(o);
			// The score drops only when an element was actually found and removed.
			if (result)
				this.decreaseScore((AlertDefinition) o);
			return result;
		}

		@Override
		public AlertDefinition remove(int index)
		{
			AlertDefinition alert = this.alertDefinitions.remove(index);
			if (alert != null)
				this.decreaseScore(alert);
			return alert;
		}

		@Override
		public boolean removeAll(Collection<?> c)
		{
			int sizeBefore = this.alertDefinitions.size();
			boolean result = this.alertDefinitions.removeAll(c);

			// The score drops once for each element actually removed from the list.
			this.score -= sizeBefore - this.alertDefinitions.size();

			return result;
		}

		@Override
		public boolean retainAll(Collection<?> c)
		{
			// Always throws UnsupportedOperationException; remove calls must be used instead, and
			// they adjust the score.
			throw new UnsupportedOperationException();
		}

		@Override
		public AlertDefinition set(int index, AlertDefinition element)
		{
			// Raising for the new element and lowering for the old one leaves the score unchanged,
			// since the size does not change.
			this.increaseScore(element);
			AlertDefinition oldAlert = this.alertDefinitions.set(index, element);
			this.decreaseScore(oldAlert);
			return oldAlert;
		}

		@Override
		public int size()
		{
			return this.alertDefinitions.size();
		}

		@Override
		public List<AlertDefinition> subList(int fromIndex, int toIndex)
		{
			return this.alertDefinitions.subList(fromIndex, toIndex);
		}

		public Object[] toArray()
		{
			return this.alertDefinitions.toArray();
		}

		public <T> T[] toArray(T[] a)
		{
			return this.alertDefinitions.toArray(a);
		}

		/** ScoredAlertDefinitionList methods and fields **/

		public double getScore()
		{
			return this.score;
		}

		protected void increaseScore(AlertDefinition alert)
		{
			// Every definition weighs exactly 1, whatever its contents, so the score is a count.
			this.score++;
		}

		protected void decreaseScore(AlertDefinition alert)
		{
			this.score--;
		}

		public static Comparator<ScoredAlertDefinitionList> getComparator()
		{
			if (comparator == null)
			{
				comparator = new Comparator<ScoredAlertDefinitionList>()
				{
					@Override
					public int compare(ScoredAlertDefinitionList o1, ScoredAlertDefinitionList o2)
					{
						// Orders lists by ascending score. Example: scores 3 and 1 give 2, so the
						// first list sorts after the second.
						return (int) (o1.getScore() - o2.getScore());
					}
				};
			}

			return comparator;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("[ ");
			for (AlertDefinition alert : alertDefinitions)
			{
				sb.append(alert.getId() + ", ");
			}
			// Removes the trailing ", " left after the last id, so ids a and b print as "[ a, b
			// ]".
			if (!alertDefinitions.isEmpty())
				sb.delete(sb.length() - 2, sb.length());
			sb.append(" ]");

			return sb.toString();
		}
	}
}
