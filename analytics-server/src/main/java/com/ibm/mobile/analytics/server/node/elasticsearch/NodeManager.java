package com.ibm.mobile.analytics.server.node.elasticsearch;

import com.ibm.mobile.analytics.sdk.internal.AnalyticsUtils;
import com.ibm.mobile.analytics.server.constants.KeyConstants;
import com.ibm.mobile.analytics.server.util.DatastoreUtility;
import com.ibm.mobile.analytics.server.util.Warmers;
import com.ibm.mobile.analytics.server.util.config.Settings;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Performs operations on the elasticsearch Node
 */
public class NodeManager
{
	
	private static final Logger logger = Logger.getLogger(NodeManager.class.getName());
	
	protected static Node node = null;

	protected static Client client = null;

	protected static ArrayList<String> indicies = new ArrayList<String>();

	protected static boolean usingRemoteClient = false;

	static {
		if(DatastoreUtility.usingElasticsearchRemoteConnection())
		{
			usingRemoteClient = true;
			//init the transport client
			ImmutableSettings.Builder builderSettings = ImmutableSettings.settingsBuilder();
			builderSettings.put(Settings.getInstance().getElasticSearchSettings());
			builderSettings.put("cluster.name", "ralsalor");
			// the remote node's transport address: settings remotehost and remoteport, by default localhost:9300
			String remoteHost = Settings.getInstance().get(KeyConstants.KEY_REMOTEHOST);
			String remotePort = Settings.getInstance().get(KeyConstants.KEY_REMOTEPORT);
			client = new TransportClient(builderSettings)
			.addTransportAddress(new InetSocketTransportAddress(remoteHost != null ? remoteHost : "localhost", remotePort != null ? Integer.parseInt(remotePort) : 9300));

			// Initialize the remote mappings if requested
			String remoteIndexName = builderSettings.get("initializeRemoteElasticsearchMappings");
			if(remoteIndexName != null){
				IndexManager.addRemoteMappings(remoteIndexName);
			}
		}
	}

	/*
	 * INIT
	 */

	/**
	 * Initializes an ElasticSearch node with user settings provided.
	 * @param settings
	 */
	protected static synchronized void initializeNode(ImmutableSettings.Builder settings)
	{
		if (settings == null){
			throw new RuntimeException("Null settings passed to initializeNode");
		}

		// Configure node
		String clusterName = settings.get("cluster.name");
		if(clusterName == null || clusterName.isEmpty()){
			clusterName = "ralsalor";
		}
		// The cluster name falls back to "ralsalor" when the settings give none or an empty one.
		node = NodeBuilder.nodeBuilder().clusterName(clusterName).settings(settings).node();
		client = node.client();
		client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();

		// Start index warmers
		Warmers.getInstance().startWarmers();
	}

	/**
	 * Creates an ElasticSearch node using default settings configured in ElasticSearch settings class.
	 */
	protected static synchronized void initializeDefaultNode(String index)
	{
		// Initialize ElasticSearch with default ElasticSearch settings provided by the Settings class.
		ImmutableSettings.Builder builderSettings = ImmutableSettings.settingsBuilder();
		builderSettings.put(Settings.getInstance().getElasticSearchSettings());
		initializeNode(builderSettings);
		IndexManager.initializeIndex(client, index);
		indicies.add(index);
	}

	protected static synchronized void setClient(Client newClient, String index) 
	{
		client = newClient;
		IndexManager.initializeIndex(client, index);
		indicies.add(index);
	}

	/**
	 * Returns an Elastic Search Client
	 * @return {@link Client}
	 */
	public synchronized static Client getClient(String index)
	{
		if(AnalyticsUtils.isOnBluemix()) {
		}

		if(index == null){
			throw new RuntimeException("Null index passed to getClient");
		}
		// initialize if client not yet initialized
		if(client == null)
		{
			if(usingRemoteClient)
			{
				client = createRemoteClient();
			}
			else
			{
				NodeManager.initializeDefaultNode(index);
			}
		}
		// if using an embedded client, we may need to initialize this index (local instance only)
		if(!indicies.contains(index) && !usingRemoteClient)
		{
			IndexManager.initializeIndex(client, index);
			indicies.add(index);
		}

		return client;
	}

	private static Client createRemoteClient()
	{
		ImmutableSettings.Builder builderSettings = ImmutableSettings.settingsBuilder();
		builderSettings.put(Settings.getInstance().getElasticSearchSettings());
		builderSettings.put("cluster.name", "ralsalor");
		String remoteHost = Settings.getInstance().get(KeyConstants.KEY_REMOTEHOST);
		String remotePort = Settings.getInstance().get(KeyConstants.KEY_REMOTEPORT);
		return new TransportClient(builderSettings)
		.addTransportAddress(new InetSocketTransportAddress(remoteHost != null ? remoteHost : "localhost", remotePort != null ? Integer.parseInt(remotePort) : 9300));
	}

	public static synchronized void close(){
		// the warmers started with the node stop with it
		Warmers.getInstance().stopWarmers();

		// The client is closed before the node it came from; the null checks allow close to be
		// called more than once.
		if(client != null){
			client.close();
			client = null;
		}

		if(node != null){
			node.close();
			node = null;
		}

		indicies.clear();
	}
}
