package com.ibm.mobile.analytics.server.util;

import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.server.node.elasticsearch.ElasticSearchLocalDataStore;
import com.ibm.mobile.analytics.server.node.elasticsearch.ElasticSearchRemoteDataStore;
import com.ibm.mobile.analytics.server.util.config.Settings;

import java.util.logging.Logger;

/**
 * Chooses the Elasticsearch datastore once from the datastore_type setting and hands out the
 * matching singleton store.
 */
public class DatastoreUtility {
	
    private static final Logger logger = Logger.getLogger(DatastoreUtility.class.getName());

    private static DatastoreType datastoreType = null;

    private static final String ELASTICSEARCH_LOCAL = "elasticsearch_local";
    private static final String ELASTICSEARCH_REMOTE = "elasticsearch_remote";

    public enum DatastoreType
    {
      ElasticsearchLocalConnection,
      ElasticsearchRemoteConnection;
    }

    /**
     * When the class is loaded determine which Datastore we're connecting to so that later in the
     * process, checking for what's being used will not have to be done.
     */
    static {
        // Runs the lookup at class load, so an invalid datastore_type fails the first use of this
        // class rather than a later call.
        getDataStoreType();
    }

    /**
     * Returns the Datastore Type being used.
     * @return - the Datastore Type as defined in property: datastore_type
     */
    public static DatastoreType getDataStoreType() {
        // The result is cached after the first successful read, so later changes to the setting
        // are not picked up.
        if (datastoreType == null) {
            // read JNDI property: datastore_type.  If this is not specified it defaults to ElasticsearchLocalConnection.
            //   If the property does not contain a valid value, an exception is thrown.
            String datastoreProperty = (String) Settings.getInstance().getSettings().get("datastore_type");
            if (null != datastoreProperty) {
                // Matching is exact and case-sensitive, so "Elasticsearch_Remote" or a value with
                // spaces is rejected.
                if (datastoreProperty.equals(ELASTICSEARCH_REMOTE)) {
                    datastoreType = DatastoreType.ElasticsearchRemoteConnection;
                } else if (datastoreProperty.equals(ELASTICSEARCH_LOCAL)) {
                    datastoreType = DatastoreType.ElasticsearchLocalConnection;
                } else {
                    throw new RuntimeException("Invalid datastore type provided for property: datastore_type. Valid values are: " + ELASTICSEARCH_LOCAL + ","
                                    + ELASTICSEARCH_REMOTE);
                }
            } else {
                // A missing property is not an error; it falls back to the local store and logs
                // that choice.
                datastoreType = DatastoreType.ElasticsearchLocalConnection;
                logger.info("JNDI property: datastore_type has not been set. Datastore is defaulting to " + ELASTICSEARCH_LOCAL);
            }
        }
        return datastoreType;
    }

    /**
     * Reads the cached field directly instead of calling getDataStoreType, relying on the static
     * block having set it.
     */
    public static AnalyticsDataStore getAnalyticsDataStore() {
        AnalyticsDataStore dataStore = null;
        if (datastoreType == DatastoreType.ElasticsearchRemoteConnection) {
            dataStore = ElasticSearchRemoteDataStore.getInstance();
        } else if (datastoreType == DatastoreType.ElasticsearchLocalConnection) {
            dataStore = ElasticSearchLocalDataStore.getInstance();
        } else {
            // the datastore type is determined when the class is loaded, so this should not be reached
            throw new RuntimeException("Datastore type property not properly set.");
        }
        return dataStore;
    }

    /**
     * Goes through getDataStoreType, so it reads the setting if the field is still unset.
     */
    public static boolean usingElasticsearchRemoteConnection() {
        return (getDataStoreType() == DatastoreType.ElasticsearchRemoteConnection);
    }

}
