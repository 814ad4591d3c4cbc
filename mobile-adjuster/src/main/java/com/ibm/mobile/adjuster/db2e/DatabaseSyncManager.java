/*
 * Wraps a DB2e iSync client that synchronizes a local database directory with a sync server. The
 * constructor stores the server, directory and credentials, then initialize creates the directory
 * and builds the JDBC URL. It also builds the provider, service, config store and driver, and
 * registers this object as the driver's sync listener. sync() runs one synchronization, logs each
 * subscription set's status and returns a user-facing result message. During a run the driver
 * calls eventIssued, which answers with numeric response codes and allows one retry per manager.
 * Failures during setup are only logged, so the later calls depend on initialization having
 * succeeded.
 */
package com.ibm.mobile.adjuster.db2e;

import com.ibm.mobileservices.isync.ISyncConfigStore;
import com.ibm.mobileservices.isync.ISyncDriver;
import com.ibm.mobileservices.isync.ISyncException;
import com.ibm.mobileservices.isync.ISyncManager;
import com.ibm.mobileservices.isync.ISyncProvider;
import com.ibm.mobileservices.isync.ISyncService;
import com.ibm.mobileservices.isync.ISyncSubscriptionSet;
import com.ibm.mobileservices.isync.event.ISyncEvent;
import com.ibm.mobileservices.isync.event.ISyncListener;

import java.io.File;
import java.util.Properties;

public class DatabaseSyncManager implements ISyncListener {

    /**
     * Set by initialize to "jdbc:db2e:" followed by the directory path; getDatabaseURL returns it.
     */
    private String LOCAL_DB_URL;
    private String syncserver;
    private String localDatabaseLocation;
    private String userid;
    private String password;
    private ISyncProvider provider;
    private ISyncService service;
    private ISyncConfigStore config;
    private ISyncDriver syncer;
    /**
     * Replaced on every successful sync() call with the config store's current subscription sets;
     * nothing else reads it.
     */
    private ISyncSubscriptionSet[] ssArr;
    /**
     * Counts retries requested in eventIssued. Only that method increments it and nothing resets
     * it, so once maxRetries is reached later retry events are declined for the life of this
     * object.
     */
    private int retryCount = 0;
    private final int maxRetries = 1;
	
	
    /**
     * Fields must be assigned before initialize runs, because initialize and createProps read
     * them.
     */
    public DatabaseSyncManager(String syncserver, String localDBDir, String userid, String password) {
        this.syncserver = syncserver;
    	this.localDatabaseLocation = localDBDir;
    	this.userid = userid;
    	this.password = password;
    	initialize();
    }
   
    
    /**
     * Initializes the local database
     *
     */
    public void initialize() {		
		// Creates the directory chain if absent, e.g. "data/db" creates both levels, so the config
		// store can open it.
		File dir = new File(localDatabaseLocation);
		if ( !dir.exists() ) {
			dir.mkdirs();
		}
		// For a directory "data/db" the URL becomes "jdbc:db2e:data/db", using File.toString's
		// form of the path.
		LOCAL_DB_URL =
			new StringBuffer("jdbc:db2e:").append(dir.toString()).toString();
        // Runs after the URL is built, so getDatabaseURL is set even when sync setup fails.
        initializeSync();
    }
	
    
	/**
	 * Initializes a sync provider; errors are logged
	 */
	private void initializeSync() {
		try {
			// Each step needs the one before it: provider, then service, then config store over
			// the local directory, then driver. A failure stops the chain and leaves the later
			// fields null.
			provider = ISyncManager.getISyncProvider("isync:db2e:");
			// create service using sync properties
			service = provider.createSyncService(syncserver,createProps());
			//create config store
			config = service.getConfigStore(localDatabaseLocation);
			// create driver and set sync listener which will log syncing events
			syncer = config.getSyncDriver();
			// Registering this object routes the driver's events to eventIssued during sync().
			syncer.setSyncListener(this);
		}
		catch (ISyncException e) {
			logError("*************** MobileAdjuster initialize sync exception ***************");
			printISyncException(e);
            logError("**********************************************************************\n");
		}
		catch (Exception e) {
			logError("*************** MobileAdjuster initialize sync exception ***************");
			logError(e.toString());
            logError("*****************************************************************\n");
		}
	}
	
	/**
	 * Get and log the iSync exception
	 */
	public static void printISyncException(ISyncException e){
		// Prints the numeric code, then a line naming the known code. Unknown codes fall back to
		// the exception's own toString. The table matches translateISyncException, so both must
		// change together.
		System.out.println(new StringBuffer("ISyncException: ").append(e.getCode()).append(" ").toString());
		int eCode = e.getCode();
		switch (eCode) {
		case 1:
			System.out.println("ISync.EXC_NOT_SUPPORTED: DB2e ");
			break;
		case 2:
			System.out.println("ISync.EXC_NOT_EXIST: DB2e ");
			break;
		case 4:
			System.out.println("ISync.EXC_PREF_UNKNOWN_ID: DB2e ");
			break;
		case 5:
			System.out.println("ISync.EXC_PREF_ERROR: DB2e ");
			break;
		case 6:
			System.out.println("ISync.EXC_TIMEOUT: DB2e ");
			break;
		case 8:
			System.out.println("ISync.EXC_ILLEGAL_ARG: DB2e ");
			break;
		case 9:
			System.out.println("ISync.EXC_ILLEGAL_STATE: DB2e ");
			break;
		case 11:
			System.out.println("ISync.EXC_STORE_IN_USE: DB2e ");
			break;
		case 12:
			System.out.println("ISync.EXC_ILLEGAL_ACCESS: DB2e ");
			break;
		case 13:
			System.out.println("ISync.EXC_INVALID_FORMAT: DB2e ");
			break;
		case 15:
			System.out.println("ISync.EXC_CONFIG_ERROR: DB2e Configuration error");
			break;
		case 303:
			System.out.println("ISync.EXC_CONFIG_SYNC: DB2e ");
			break;
		case 304:
			System.out.println("ISync.EXC_AUTH_FAILED: DB2e authentication failed");
			break;
		case 310:
			System.out.println("ISync.EXC_INCOMP_VERSION: DB2e ");
			break;
		case 313:
			System.out.println("ISync.EXC_INVALID_SESSION: DB2e ");
			break;
		case 314:
			System.out.println("ISync.EXC_SYNC_GROUP: DB2e ");
			break;
		case 315:
			System.out.println("ISync.EXC_REGISTER_DEVICE: DB2e Sync Server failed to register the device for the user");
			break;
		case 600:
			System.out.println("ISync.EXC_NET_OPEN_CONN: DB2e ");
			break;
		case 606:
			System.out.println("ISync.EXC_NET_OPEN_LIB: DB2e ");
			break;
		case 609:
			System.out.println("ISync.EXC_NET_RESOLVE_HOST: DB2e Sync Server hostname not available");
			break;
		case 611:
			System.out.println("ISync.EXC_SERVER_FORBIDDEN: DB2e User is not allowed to sync to the DB2e Sync Server");
			break;
		case 612:
			System.out.println("ISync.EXC_SERVER_NOT_FOUND: DB2e ");
			break;
		case 613:
			System.out.println("ISync.EXC_SERVER_ERROR: DB2e ");
			break;
		case 614:
			System.out.println("ISync.EXC_SERVER_NOT_AVAIL: DB2e Sync Server not available");
			break;
		case 699:
            System.out.println("ISync.EXC_NET_UNKNOWN: DB2e ");
			break;
        default:
        	System.out.println(e.toString());      
		}
	}
	/**
	 * Translate the iSync exception into strings that can be displayed to the user
     * 
     * @param e the 'ISyncException'
	 * @return String the translated text of the error
	 */
	protected String translateISyncException(ISyncException e) {
		// Returns the same text that printISyncException prints for each code, for use in the
		// message shown to the user. Example: code 304 gives "ISync.EXC_AUTH_FAILED: DB2e
		// authentication failed".
		int eCode = e.getCode();
		switch (eCode) {
		case 1:
			return "ISync.EXC_NOT_SUPPORTED: DB2e ";
		case 2:
			return "ISync.EXC_NOT_EXIST: DB2e ";
		case 4:
			return "ISync.EXC_PREF_UNKNOWN_ID: DB2e ";
		case 5:
			return "ISync.EXC_PREF_ERROR: DB2e ";
		case 6:
			return "ISync.EXC_TIMEOUT: DB2e ";
		case 8:
			return "ISync.EXC_ILLEGAL_ARG: DB2e ";
		case 9:
			return "ISync.EXC_ILLEGAL_STATE: DB2e ";
		case 11:
			return "ISync.EXC_STORE_IN_USE: DB2e ";
		case 12:
			return "ISync.EXC_ILLEGAL_ACCESS: DB2e ";
		case 13:
			return "ISync.EXC_INVALID_FORMAT: DB2e ";
		case 15:
			return "ISync.EXC_CONFIG_ERROR: DB2e Configuration error";
		case 303:
			return "ISync.EXC_CONFIG_SYNC: DB2e ";
		case 304:
			return "ISync.EXC_AUTH_FAILED: DB2e authentication failed";
		case 310:
			return "ISync.EXC_INCOMP_VERSION: DB2e ";
		case 313:
			return "ISync.EXC_INVALID_SESSION: DB2e ";
		case 314:
			return "ISync.EXC_SYNC_GROUP: DB2e ";
		case 315:
			return "ISync.EXC_REGISTER_DEVICE: DB2e Sync Server failed to register the device for the user";
		case 600:
			return "ISync.EXC_NET_OPEN_CONN: DB2e ";
		case 606:
			return "ISync.EXC_NET_OPEN_LIB: DB2e ";
		case 609:
			return "ISync.EXC_NET_RESOLVE_HOST: DB2e Sync Server hostname not available";
		case 611:
			return "ISync.EXC_SERVER_FORBIDDEN: DB2e User is not allowed to sync to the DB2e Sync Server";
		case 612:
			return "ISync.EXC_SERVER_NOT_FOUND: DB2e ";
		case 613:
			return "ISync.EXC_SERVER_ERROR: DB2e ";
		case 614:
			return "ISync.EXC_SERVER_NOT_AVAIL: DB2e Sync Server not available";
		case 699:
			return "ISync.EXC_NET_UNKNOWN: DB2e ";
        default:
        	return e.toString();
		}
	}
	
	/**
	 * Method the driver calls when it issues a sync event
	 * @param evt the sync event
	 * @return the listener's response code for the driver
	 * @see ISyncListener#eventIssued(ISyncEvent)
	 */
	public int eventIssued(ISyncEvent evt){
		// Only the event type chooses the answer. Types 2 and 5 are logged before returning 1,
		// type 1 returns 1 silently, type 4 goes through the retry limit and any other type
		// returns 0.
		int evtType = evt.getEventType();
		evt.getEventCode();
        switch (evtType){
			case 1:
				return 1;
			case 2:
				log("Sync conflict occurred");
				return 1;
			case 4:
				// retry once, then give up
				if (retryCount < maxRetries) {
					retryCount++;
					System.out.println("*********************");
					System.out.println("Retry...");
					System.out.println("*********************");
					return 3;
				} 
				return 2;
			case 5:
				log("Sync listener received error or warning");
				return 1;
			default:
				return 0;
		}
	}
	
	/**
	 * Returns the Properties
	 *
	 * @return a Properties 
	 */
	private Properties createProps(){
		// Builds the settings handed to createSyncService. Properties rejects null values, so the
		// user id and password must be non-null here.
		Properties props = new Properties();
		props.put("isync.user", userid);
		props.put("isync.password", password);
        props.put("isync.trace", "detailed");
	    props.put("isync.messagesize", "1000000");
	    // Options are passed as strings; these values are used as given.
	    props.put("isync.timeout", "0");
		return props;
	}

	
	/**
     * gets the local database URL
     *
     * @return a String representing the database URL
     */
    public String getDatabaseURL(){
        return LOCAL_DB_URL;
    }
    
    
    /**
     * Requires a successful initialize; if the driver is null, a failure message is returned
     * without syncing. Only ISyncException is turned into a returned message; other exceptions
     * propagate to the caller.
     */
    public String sync(){
        log("host: " + syncserver + ", user: " + userid + ", path: " + localDatabaseLocation);
    	String resultMsg = "Data refresh result message";
    	if (syncer == null) {
    		logError("Sync driver not initialized");
    		return "Data refresh failed";
    	}
    	try {
            
    		// The return code picks the message: 0 is success, -2 gives the timed-out message and
    		// anything else counts as failure.
    		int rc = syncer.sync();
    		switch(rc) {
            case 0:
                log("Synchronization succeeded");
                resultMsg = "Data refreshed successfully";
                break;
            case -2:
                log("Synchronization canceled");
                resultMsg = "Data refresh timed out";
                break;
            default:
                log("Synchronization failed");
                resultMsg = "Data refresh failed";
            }
    		// Runs after every sync that returns, including failed ones, so each subscription
    		// set's own status is logged. A set status of -2 is logged as CANCELED, 0 as
    		// COMPLETED, 1 as READY and anything else as FAILED.
    		ssArr = config.getSubscriptionSets();
    		for(int i=0;i<ssArr.length;i++) {
    			log(new StringBuffer("Subscription Set: ").append(ssArr[i].getName()).append(" Status: ").toString());
    			switch(ssArr[i].getStatus()) {
                case -2:
                    log("CANCELED");
                    break;
                case 0:
                    log("COMPLETED");
                    break;
                case 1:
                    log("READY");
                    break;
                default:
                    log("FAILED");
                }
    			
    		}
    	} catch (ISyncException e) {
            // The returned message carries the translated code, e.g. code 614 gives "Data refresh
            // failed: ISync.EXC_SERVER_NOT_AVAIL: DB2e Sync Server not available".
            resultMsg = new StringBuffer("Data refresh failed: ").append(translateISyncException(e)).toString();
    		printISyncException(e);	
    	}
        
        return resultMsg;
    }
    
	
    /**
     * gets the sync syncer
     *
     * @return a ISyncDriver    
     */
	public ISyncDriver getSyncer() {
		// Null if initializeSync failed before creating the driver.
		return syncer;
	}
    
        
    /**
     * Progress messages go to standard output with a class prefix.
     */
    protected void log(String msg){
        System.out.println(new StringBuffer("[DatabaseSyncManager] ").append(msg).toString());
    }
    
        
    /**
     * Errors go to standard error with the same prefix, so the two streams can be told apart.
     */
    protected void logError(String msg){
        System.err.println(new StringBuffer("[DatabaseSyncManager] ").append(msg).toString());
    }

    
}
