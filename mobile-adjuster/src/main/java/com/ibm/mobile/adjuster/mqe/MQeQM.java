/*
 * Gets the application's queue manager at construction time. It reuses the process's default MQe
 * queue manager when one exists; otherwise it opens one named in an ini file in the registry
 * directory. If that file is missing, it defines a fresh queue manager with a timestamped name and
 * writes the ini so that later starts reopen it. loadConfigFile and saveConfigFile read and write
 * the ini as sectioned MQeFields text. Failures are printed rather than thrown, so getQueueManager
 * can return null after construction.
 */
package com.ibm.mobile.adjuster.mqe;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Manage initialization and lifecycle of an MQe Queue Manager
 * for the application
 * 
 */
public class MQeQM {

	
	// ----------------------------------------
	// MQe QM Constants
	// ----------------------------------------
	private static final String INI_FILE 			= "MQeQM.ini";
	private static final String REGISTRY_DIR 		= "MQeRegistry";
	private static final String QUEUE_STORE_DIR 	= "QueueStore";
	private static final String MQeM_PREFIX         = "MQeQM";	
	
    // Path to registry location	
	private static final IPath registryLocation = Platform.getLocation().append(REGISTRY_DIR);
	
	// Full path to ini file
	private static final String iniFilePath = registryLocation.append(INI_FILE).toOSString();
	
	// MQe Queue Manager
	private MQeQueueManager queueManager = null;
	
    // Cached class of the disk fields adapter used to store Registry information.
    static Class adapterClass;

	public MQeQM() {

		log("MQeQM.ini file: " + iniFilePath);
		log("MQe Registry location: " + registryLocation.toOSString());
		
		// Logic to get the default Queue Manager, or Create one
		// if one does not already exist
		if (this.queueManager == null) {
			queueManager = MQeQueueManager.getDefaultQueueManager();
			if (queueManager == null) {
				MQeQueueManagerConfigure qmConfig;
				String queueManagerName;
				MQeFields parms = null;				
				
				
				// check ini file to see if it yet exists
				boolean iniAlreadyExists = false;
				File iniFile = new File(iniFilePath);
				if (iniFile.exists()) {
					// file exists
					log("MQeQM.ini file: "+iniFilePath+" exists");
					iniAlreadyExists = true;
				} else {
					// file does not exist - create the ini
					log("MQeQM.ini file: "+iniFilePath+" does not exist");
				} // if/else				

				if (iniAlreadyExists) {
		
					// load ini file and determine qm name from it
					
					try {
						MQeFields qmMQeFields;
						MQeFields registryMQeFields;
						String   registry;
						MQeFields iniMQeFields;
						
						// load it
						iniMQeFields = this.loadConfigFile(iniFilePath);					
						
						// GET THE QUEUE MANAGER SECTION OF THE CONFIG DATA
						qmMQeFields = iniMQeFields.getFields("QueueManager");
						
						// PULL OUT PERSISTENT DATA INC NAME OF QM AND REGISTRY LOCATION
						queueManagerName = qmMQeFields.getAscii("Name");
						log("MQe Queue Manager name from INI file: " + queueManagerName);
						
						registryMQeFields = iniMQeFields.getFields("Registry");
						// The DirName read from the ini is only logged; the queue manager is
						// opened with the current registryLocation instead.
						registry = registryMQeFields.getAscii("DirName");
						log("MQe Registry location from INI file: " + registry);
						
						// Create the queue manager using the name found in the ini file
						queueManager = new MQeQueueManager(queueManagerName, registryLocation.toOSString() );
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					// no ini file yet, create a new queue manager
					log("Creating MQe QM ...");
					// The name is the prefix plus the current milliseconds, for example
					// MQeQM_123456 at 123456 ms.
					queueManagerName = MQeM_PREFIX + "_" + String.valueOf(System.currentTimeMillis());
					log("MQe Queue Manager name: " + queueManagerName );
				
					try {
						// Create MQeFields for the queue manager save later in qm init file
						MQeFields qmgrfields = new MQeFields();
						qmgrfields.putAscii("Name", queueManagerName);

						// Create the MQeFields for the Registry save later in qm init file
						MQeFields regfields = new MQeFields();
						// The adapter class is looked up once and cached in a static field. A
						// missing class becomes NoClassDefFoundError, which is an Error, so the
						// Exception catches below do not stop it from leaving the constructor.
						Class c = adapterClass;
						if (c == null) {
							try {
								c = Class.forName("com.ibm.mqe.adapters.MQeDiskFieldsAdapter");
							} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());}
							adapterClass = c;
						}
						regfields.putAscii("Adapter", c.getName());
						regfields.putAscii("DirName", registryLocation.toOSString() );
						
						// Create an MQeFields for the Queue Manager and Registry save later in qm init file
						parms = new MQeFields();
						parms.putFields("QueueManager", qmgrfields);
						parms.putFields("Registry", regfields);
						
						// Define an empty queue manager with the configuration supplied from the run time
						qmConfig = new MQeQueueManagerConfigure(parms, 
								"com.ibm.mqe.adapters.MQeDiskFieldsAdapter:" + registryLocation.append(queueManagerName).append(QUEUE_STORE_DIR).toString());
						
						// Do the definition
						qmConfig.defineQueueManager();
						// After the queue manager is defined, its default admin, admin reply,
						// dead-letter and system queues are defined in the registry. The
						// configuration is then closed before the manager is opened by name.
						qmConfig.defineDefaultAdminQueue();
						qmConfig.defineDefaultAdminReplyQueue();
						qmConfig.defineDefaultDeadLetterQueue();
						qmConfig.defineDefaultSystemQueue();
						qmConfig.close();
						
				        // Create an instance of the Queue Manager
				        queueManager = new MQeQueueManager(queueManagerName,registryLocation.toOSString());
				        
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
			
					// The ini is written only when creation succeeded; a failed attempt leaves no
					// file, so the next start creates again under a new name.
					if (queueManager != null) {
						// if ini file does not already exist, save the qm fields to it
						// so that on next startup, this qm will come online with
						// the same qmname, qmregistry and registry adapter class used this time around.
						try {
							this.saveConfigFile(iniFilePath,parms);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} // if
				
				} // if

			} //if
		}// if
	}

	public static String getRegistryLocation() {
		return registryLocation.toOSString();
	}
	
	public static String getIniFilePath() {
		return iniFilePath;
	}
	
	public MQeQueueManager getQueueManager() { return this.queueManager; }

	public MQeFields loadConfigFile(String fileName) throws Exception  {
		MQeFields retVal = null;
		File diskFile;
		byte [] data;
		FileInputStream inputFile;		
		
		// Read in the file contents
		diskFile = new File(fileName);
		// The buffer is sized to the file's byte length, and the bytes are converted as ASCII
		// after reading.
		data = new byte[(int)(diskFile.length())];
		inputFile= new FileInputStream(diskFile);
		inputFile.read(data);
		inputFile.close();
		StringBuffer configDataBuff =  new StringBuffer(MQe.byteToAscii(data));
		

		// check for any bare \n (newline without carriage return). if found
		// change to \r\n
		char prevChar = '\0';
		char thisChar = '\0';
		// Example: "a\nb" becomes "a\r\nb". Inserting at i shifts the newline right, and the extra
		// i++ together with the loop step moves past it so that it is not handled twice.
		for (int i=0;i<configDataBuff.length();i++) {
			prevChar = thisChar;
			thisChar = configDataBuff.charAt(i);
			if (thisChar == '\n') {
				if (prevChar != '\r') {
					configDataBuff.insert(i, '\r');
					i++;
				} // if
			} // if
		} // for
		
		// Parse the data into an MQeFields object
		retVal = MQeFields.restoreFromString("\r\n", "[#0]", "(#0)#1=#2", configDataBuff.toString()+ "\r\n");
		
		return retVal;
	} // loadConfigFile

	/*
	 * save MQe queue manager config data in specified ini file. 
	 * For this implementation, this is a one-time set, no need to 
	 * update...
	 */
	private void saveConfigFile (String iniPath, MQeFields data) throws Exception, IOException {
		log("Saving config file");
		// A null path or null data returns without writing anything and without raising an error.
		if (iniPath == null){
			return;    		
		}

		if (data == null){
			return;    		
		}    
    	
    	File file = new File(iniPath);
    	// The old file is removed and rewritten whole.
    	file.delete();
    	FileOutputStream outputFile = new FileOutputStream(file); 

    	String comment = "* ";
    	StringBuffer output = new StringBuffer();
    	// The file starts with a comment line holding the save time, followed by each section as
    	// [name] and its fields in the same line format loadConfigFile parses.
    	output.append( comment + "File Saved at: " + new Date().toString() + "\r\n\r\n");
    	for (Enumeration mqsections = data.fields(); mqsections.hasMoreElements();) 
    	{
    		// Every top-level entry must itself be an MQeFields, because getFields is called on
    		// each name; the constructor supplies QueueManager and Registry.
    		String fieldName = (String)mqsections.nextElement();
    		output.append("[");
    		output.append(fieldName);
    		output.append( "]\r\n");
    		output.append( data.getFields(fieldName).dumpToString("(#0)#1=#2"));
    		output.append( "\r\n");
    	}
    	
    	outputFile.write(MQe.asciiToByte(output.toString()));
    	outputFile.close();
	} // saveConfigFile

	
	protected void log( String aString ) {
		System.out.println("[MQeQM] " + aString);
	}
}
