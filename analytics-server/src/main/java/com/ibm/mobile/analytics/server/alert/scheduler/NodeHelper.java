/*
 * Wraps an Elasticsearch client for the alert scheduler. It reads a cluster-state snapshot when
 * constructed, answers questions about nodes from that snapshot, and reads and writes alert
 * definition documents in one index. The public constructor uses the "ralsalor" index and a
 * client from NodeManager; the protected one takes both as arguments. Node answers reflect the
 * snapshot until refreshClusterState is called. fetchAlertDefinitions and bulkUpdate log failures
 * and return normally: the first returns what it has parsed so far, and the second leaves the
 * stored data as it is.
 */
package com.ibm.mobile.analytics.server.alert.scheduler;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectObjectCursor;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * Helper class for the dealing with ElasticSearch node-related data.
 */
public class NodeHelper
{
	private final static Logger			logger	= Logger.getLogger(NodeHelper.class.getName());
	private Client						client;
	private String						index;
	/**
	 * The snapshot read by isMaster, getNumNodes, getDataNodes and getCurrentNodeID.
	 */
	private ClusterStateResponse		clusterStateResponse;
	private ObjectMapper				objectMapper;
	/**
	 * The index of each alert definition fetched, by id: every app keeps its definitions in its own index.
	 */
	private Map<String, String>			alertIndices = new HashMap<String, String>();

	/**
	 * Constructor
	 */
	public NodeHelper()
	{
		logger.entering(NodeHelper.class.getName(), "init");
		index = "ralsalor";
		client = NodeManager.getClient(index);
		init();
	}

	/**
	 * Constructor for testing with elastic search
	 */
	protected NodeHelper(Client testClient, String testIndex)
	{
		logger.entering(NodeHelper.class.getName(), "init");
		client = testClient;
		index = testIndex;
		init();
	}

	/*
	 * Load the cluster state and configure the JSON mapper
	 */
	private void init()
	{
		// actionGet blocks until the cluster answers, so building a NodeHelper makes a network
		// call and fails if that call fails.
		clusterStateResponse = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
		objectMapper = new ObjectMapper();
		// Lenient parsing: stored documents may use unquoted field names or single quotes, and
		// unknown properties are ignored instead of failing.
		objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		logger.exiting(NodeHelper.class.getName(), "init");
	}

	/**
	 * Get an updated snapshot of the node-related data.
	 */
	public void refreshClusterState()
	{
		logger.entering(NodeHelper.class.getName(), "refreshClusterState");
		clusterStateResponse = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
		logger.exiting(NodeHelper.class.getName(), "refreshClusterState");
	}

	/**
	 * Is the current node the master node?
	 * 
	 * @return true if the current node is the master node.
	 */
	public boolean isMaster()
	{
		String masterNodeId = clusterStateResponse.getState().getNodes().getMasterNodeId();
		// The current node id is the receiver, so a null master id gives false rather than an
		// exception.
		return getCurrentNodeID().equals(masterNodeId);
	}

	/**
	 * Retrieves the number of nodes in the cluster.
	 * 
	 * @return The number of nodes in the cluster.
	 */
	public int getNumNodes()
	{
		// Counts every node in the snapshot, not only the master and data nodes that getDataNodes
		// uses.
		return clusterStateResponse.getState().getNodes().size();
	}

	/**
	 * Is the system a one node system?
	 * 
	 * @return true if the system consists of only one node.
	 */
	public boolean isOneNodeSystem()
	{
		return this.getNumNodes() == 1;
	}

	/**
	 * Retrieves the active nodes that are not the master node.
	 * 
	 * @return List of the active nodes
	 */
	public List<String> getDataNodes()
	{
		List<String> nodeIds = new ArrayList<String>();

		ImmutableOpenMap<String, DiscoveryNode> allNodes = clusterStateResponse.getState().getNodes()
				.masterAndDataNodes();

		if (allNodes == null || allNodes.size() == 0)
		{
			return nodeIds;
		}

		// Only one node case.
		if (allNodes.size() == 1)
		{
			// With a single node, that node is returned even though it is the master, so a
			// one-node cluster still receives work.
			nodeIds.add((String) allNodes.keys().toArray()[0]);
			return nodeIds;
		}

		// 2+ nodes case.
		String masterNodeId = clusterStateResponse.getState().getNodes().getMasterNodeId();
		for (Iterator<ObjectObjectCursor<String, DiscoveryNode>> iterator = allNodes.iterator(); iterator.hasNext();)
		{
			ObjectObjectCursor<String, DiscoveryNode> node = iterator.next();
			// With two or more nodes the master is left out. Example: master m with data nodes d1
			// and d2 gives [d1, d2].
			if (!node.key.equals(masterNodeId))
			{
				nodeIds.add(node.key);
			}
		}

		return nodeIds;
	}

	/**
	 * Retrieves the current node's id.
	 * 
	 * @return The id of the current node.
	 */
	public String getCurrentNodeID()
	{
		DiscoveryNodes nodes = clusterStateResponse.getState().nodes();

		InetAddress localAddress;

		try
		{
			localAddress = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			logger.warning("Unable to determine local host: " + e.getMessage());
			// An empty id matches no listed node, so isMaster then returns false.
			return "";
		}

		for (Iterator<String> iterator = nodes.getNodes().keysIt(); iterator.hasNext();)
		{
			String nodeId = iterator.next();
			DiscoveryNode node = nodes.get(nodeId);
			// The first node whose host address equals the local host address is taken as the
			// current node.
			if (localAddress.getHostAddress().equals(node.getHostAddress()))
				return nodeId;
		}

		return "";
	}

	/**
	 * Fetches the alert definitions
	 * 
	 * @param nodeId - only return the alert definitions for the specified node, unless the node field are "*" (wildcard).
	 * 
	 * @return a list of alert definitions assigned to this node
	 */
	public List<AlertDefinition> fetchAlertDefinitions(String nodeId)
	{
		logger.entering(NodeHelper.class.getName(), "fetchAlertDefinitions");
		List<AlertDefinition> alertDefs = new ArrayList<AlertDefinition>();

		try
		{
			// Create a filter for the query that gets all the ENABLED alert definitions
			TermFilterBuilder disabledFilter = FilterBuilders.termFilter("disabled", false);

			// Build and execute the query
			QueryBuilder query = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), disabledFilter);
			// "*" means no node filter. Any other value, including "", adds a term filter on
			// nodeID on top of the enabled-only filter.
			if (!nodeId.equals("*"))
				query = QueryBuilders.filteredQuery(query,
						FilterBuilders.boolFilter().must(FilterBuilders.termFilter("nodeID", nodeId)));
			SearchResponse searchResponse = client.prepareSearch()
					.setTypes(AlertDefinitionConstants.MAPPING_TYPE).setQuery(query).execute().actionGet();
			long totalHits = searchResponse.getHits().getTotalHits();
			if (totalHits > searchResponse.getHits().getHits().length)
				searchResponse = client.prepareSearch().setTypes(AlertDefinitionConstants.MAPPING_TYPE)
						.setQuery(query).setSize((int) totalHits).execute().actionGet();

			// Check that we got at least one result
			if (searchResponse.getHits().getTotalHits() == 0)
			{
				logger.exiting(NodeHelper.class.getName(), "fetchAlertDefinitions");
				return alertDefs;
			}

			// Get the alert definitions
			SearchHit[] hits = searchResponse.getHits().getHits();
			AlertDefinition alertDefObj = null;

			for (SearchHit hit : hits)
			{
				alertDefObj = objectMapper.readValue(hit.getSourceAsString(), AlertDefinition.class);
				// The document id is not part of the stored source. Setting it here lets
				// distributeJobs and bulkUpdate address the same document.
				alertDefObj.setId(hit.getId());
				alertDefObj.setAppID(hit.getIndex());
				alertIndices.put(hit.getId(), hit.getIndex());
				alertDefs.add(alertDefObj);
			}

			logger.exiting(NodeHelper.class.getName(), "fetchAlertDefinitions");
			return alertDefs;
		}
		catch (Exception e)
		{
			// Definitions parsed before the failure are still returned.
			logger.warning("Exception was thrown fetching alert definitions: " + e.getMessage());
			logger.exiting(NodeHelper.class.getName(), "fetchAlertDefinitions");
			return alertDefs;
		}
	}

	/**
	 * Performs an update of all mapped alert definition and node IDs
	 * 
	 * @param alertDefNode - mapping of alert definition IDs->node IDs to be updated in the Elastic Search cluster
	 */
	public void bulkUpdate(Map<String, String> alertDefNode)
	{
		logger.entering(NodeHelper.class.getName(), "bulkUpdate");
		// A null or empty map sends nothing to the cluster.
		if (alertDefNode != null && alertDefNode.size() != 0)
		{
			try
			{
				// Create a bulk API request
				BulkRequestBuilder bulkRequest = client.prepareBulk();

				// Add each update request to the bulk API
				String updateScript = "ctx._source.nodeID = nodeID";

				for (Map.Entry<String, String> entry : alertDefNode.entrySet())
				{
					UpdateRequestBuilder updateBuilder = client.prepareUpdate().setIndex(alertIndices.get(entry.getKey()))
							.setType(AlertDefinitionConstants.MAPPING_TYPE).setId(entry.getKey())
							.setScript(updateScript).addScriptParam("nodeID", entry.getValue());

					bulkRequest.add(updateBuilder);
				}

				// Execute all the updates at once
				BulkResponse bulkResponse = bulkRequest.execute().actionGet();
				if (bulkResponse.hasFailures())
					logger.warning("Some alert definition updates failed: " + bulkResponse.buildFailureMessage());

				// Refresh the ElasticSearch index; ensures the update was made.
				RefreshRequest refreshIndexes = new RefreshRequest(alertIndices.values().toArray(new String[0]));
				// The refresh makes the new nodeID values visible to later searches, such as the
				// next run's fetchAlertDefinitions.
				client.admin().indices().refresh(refreshIndexes).actionGet();

				logger.exiting(NodeHelper.class.getName(), "bulkUpdate");
			}
			catch (Exception e)
			{
				// Failures are only logged; the assignments in the map are not retried here.
				logger.warning("Exception was thrown fetching alert definitions: " + e.getMessage());
				logger.exiting(NodeHelper.class.getName(), "bulkUpdate");
			}
		}
	}
}
