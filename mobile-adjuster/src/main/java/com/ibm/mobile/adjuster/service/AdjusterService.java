/*
 * Acts as the single entry point the adjuster client uses for claims, customers, parts, messages,
 * images and synchronisation. Data work is passed to an AdjusterDatabase that getDatabase opens on
 * first use. Remote work goes to a DatabaseSyncManager, an MQe ClaimTransportListener and an
 * image-manager SOAP stub. Every folder and server setting is read from MobileConstants on each
 * call, so changed properties apply without restarting. Images sit in one repository folder named
 * by claim ID plus extension, and copy, download and upload refuse any path that resolves outside
 * that folder. Standalone mode skips sync, queue checks and claim transmission.
 */
package com.ibm.mobile.adjuster.service;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.CustomerInfo;
import com.ibm.mobile.adjuster.beans.MessageInfo;
import com.ibm.mobile.adjuster.db2e.AdjusterDatabase;
import com.ibm.mobile.adjuster.db2e.DatabaseSyncManager;
import com.ibm.mobile.adjuster.mqe.ClaimTransportListener;
import com.ibm.mobile.adjuster.mqe.ClientTransport;
import com.ibm.mobile.adjuster.mqe.MQeClaimMsgObject;
import com.ibm.mobile.images.ArrayOf_xsd_string;
import com.ibm.mobile.images.ManagerService;
import com.ibm.mobile.images.ManagerServiceSoap_Stub;
import com.ibm.mobile.server.messages.base.IMessageEnvelope;
import com.ibm.mobile.server.messages.base.impl.BaseMessageEnvelope;
import com.ibm.mobile.server.transport.mqe.BaseMQeTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.rpc.JAXRPCException;

public class AdjusterService {

	// Implemented as a local singleton
	private static AdjusterService instance = null;
	/**
	 * Replaced by a new manager on every performSync call; only that method uses it.
	 */
	private DatabaseSyncManager dbSyncMgr;
	private AdjusterDatabase adjusterDB;
	/**
	 * Created at most once, by getListener, and only when an MQe server address is configured.
	 */
	private ClaimTransportListener mqeListener;
	/**
	 * Set by getDatabase once initialisation has succeeded, so later calls go straight
	 * to the existing AdjusterDatabase; a failed attempt is retried on the next call.
	 */
	private boolean isRunning = false;
	private final boolean isDummy = false;
	
	/**
	 * Protected so that ordinary callers go through getInstance.
	 */
	protected AdjusterService(){
		log("Constructing AdjusterService");
		if(isStandalone()) log("Standalone mode");
		
	}
	
	/**
	 * Creates the shared instance on first call and returns the same object afterwards; no
	 * database or transport work happens until a data method needs it.
	 */
	public static AdjusterService getInstance(){
		if (instance == null){
			instance = new AdjusterService();
		}
		return instance;
	}
	
	/**
	 * Every data accessor goes through here, so the first such call opens the database from
	 * DB2E_FILEDIR using the current standalone flag.
	 */
	private AdjusterDatabase getDatabase(){
		if(!isRunning){
			isRunning = initializeDB();
		}
		return adjusterDB;
	}
	
	private boolean initializeDB(){
		try {
			// The null check keeps an existing database rather than constructing a second one;
			// after a failed attempt the same object is initialised again.
			if(adjusterDB == null){
				adjusterDB = new AdjusterDatabase();
			}
			adjusterDB.initDB(MobileConstants.get(MobileConstants.DB2E_FILEDIR),false,isStandalone());
			return true;
		} catch (IOException e) {
			logError("Failed to initialise database: "+e);
			return false;
		}
	}

	/**
	 * Reads IS_STANDALONE on each call; any value other than a case-insensitive "true", including
	 * a missing key, gives false.
	 */
	public boolean isStandalone(){
		return Boolean.valueOf(MobileConstants.get(MobileConstants.IS_STANDALONE)).booleanValue();
	}
	
	private String getExtension(String localPath){
		String ext = "";
		try {
			// Takes everything from the last period onward, period included, so "car.photo.jpg"
			// gives ".jpg"; with no period lastIndexOf returns -1, substring throws, and the
			// result becomes null.
			ext = localPath.substring(localPath.lastIndexOf('.'));
			log("Image Extension is '"+ext+"'");
		} catch(IndexOutOfBoundsException ex){
			System.err.println("Local file does not have a period in filename, cannot process extension");
			return null;
		}
		return ext;
	}
	
	public boolean verifySupportedFile(String localPath){
		String ext = getExtension(localPath);
		if (ext==null) return false;
		String filter = ".jpg|.JPG|.gif|.GIF";
		// indexOf looks the extension up as a substring of the filter: ".gif" is found at index 10
		// and accepted, while ".png" gives -1 and is rejected.
		if (filter.indexOf(ext) != -1){
			log("Local image file is a supported format");
			return true;
		} else {
			log("Local image file is an unsupported format");
			return false;
		}
	}
	
	/**
	 * Copy the image file into the configured repository location
	 * @param localPath - the fully qualified local path of the file
	 * @param claimID - the claim reference of the claim
	 * @return - destination image name OR NULL on error
	 */
	public String copyImageToRepository(String localPath, String claimID){
		log("Uploading Image '"+localPath+"' for claim "+claimID);
		String ext = getExtension(localPath);
		if(ext == null) return null;
		// The stored name is the claim ID plus the source extension, e.g. claim 1234 with
		// photo.JPG becomes 1234.JPG, so a later copy for the same claim and extension overwrites
		// the earlier file.
		String destShortName = claimID + ext;
		// Check that the "images" folder exists, create if necessary
		File imgDir = new File(MobileConstants.get(MobileConstants.IMG_FILEDIR));
		// A failed mkdirs is only logged; the copy below then cannot open its output stream and
		// returns null.
		if(!imgDir.exists()){
			log("Image Repository folder "+imgDir.getPath()+" does not exist. Going to create it...");
			if(imgDir.mkdirs()){
				log("Image Repository folder created successfully");
			} else {
				log("Failed to create Image Repository folder");
			}
		}
		String destPath = MobileConstants.get(MobileConstants.IMG_FILEDIR)+File.separator+destShortName;
		log("Destination path in local repository is '"+destPath+"'");
		// claimID comes from the caller, so a value holding separators or ".." could place the
		// file elsewhere; the canonical check rejects anything not under IMG_FILEDIR.
		if(!isInRepository(destPath)){
			logError("Destination path is outside the image repository: "+destPath);
			return null;
		}
		
		FileInputStream fis  = null;
		FileOutputStream fos = null;
		try{
		    fis  = new FileInputStream(localPath);
		    fos = new FileOutputStream(destPath);
		    // Copies in 1 KB chunks, writing only the bytesRead filled each time so the last
		    // partial buffer adds no extra bytes.
		    byte[] buf = new byte[1024];
		    int bytesRead = 0;
		    while ((bytesRead = fis.read(buf)) != -1) {
		        fos.write(buf, 0, bytesRead);
		    }
		    fis.close ();
		    fos.close ();
		    log("successfully renamed file into local repository");
		} catch (Exception e){
		    log("failed to rename file into local repository");
		    System.err.println("Image file copy error: "+e);
		    return null;
		} finally {
		    try { if (fis != null) fis.close(); } catch (IOException e) {}
		    try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
		// Returns the short name, not the full path; getImageFromRepository rebuilds the path from
		// it.
		return destShortName;
	}
	
	/**
	 * Only joins IMG_FILEDIR and the name, checking neither existence nor containment;
	 * downloadImage and uploadImage run isInRepository on the result themselves.
	 */
	public String getImageFromRepository(String claimImage){
		return MobileConstants.get(MobileConstants.IMG_FILEDIR) + File.separator + claimImage;
	}
	
	private boolean isInRepository(String path){
		try {
			File base = new File(String.valueOf(MobileConstants.get(MobileConstants.IMG_FILEDIR))).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			// Canonical forms resolve ".." and links, then the loop walks the target's ancestors;
			// with base /data/images, target /data/images/sub/1234.jpg passes via its grandparent,
			// while the folder itself is rejected.
			for (File p = target.getParentFile(); p != null; p = p.getParentFile()){
				if (p.equals(base)) return true;
			}
		} catch (IOException e) {
			logError("Failed to resolve image path "+path+": "+e);
		}
		// A path that cannot be resolved is treated as outside the repository.
		return false;
	}
	
	/**
	 * Builds the listener at most once, passing the lazily opened database and the MQe address and
	 * port, and starts it on its own thread; with no MQE_SERVERADDR it returns null.
	 */
	protected ClaimTransportListener getListener(){
		if((mqeListener == null) && (MobileConstants.get(MobileConstants.MQE_SERVERADDR) != null)){
			mqeListener=new ClaimTransportListener( getDatabase(),
					MobileConstants.get(MobileConstants.MQE_SERVERADDR),
					MobileConstants.get(MobileConstants.MQE_SERVERPORT));
			new Thread( mqeListener ).start();
		}
		return mqeListener;
	}
	
	public boolean validateLogin(String user, String pass){
		return getDatabase().validateLogin(user, pass);
	}
	
	public String performSync(String user, String pass){
		// Standalone mode returns a success message without contacting any server.
		if(isStandalone()) return "Data refreshed successfully";
		// Host and port are joined as "host:port", e.g. "srv" and "8080" give "srv:8080".
		String syncServer = 
			MobileConstants.get(MobileConstants.DB2E_SERVERADDR)+":"
			+MobileConstants.get(MobileConstants.DB2E_SERVERPORT);
		String filePath = MobileConstants.get(MobileConstants.DB2E_FILEDIR);
		// A new manager is built on each call, so a changed server, folder or user applies on the
		// next sync.
		dbSyncMgr = new DatabaseSyncManager(syncServer,filePath,user,pass);
		String result = dbSyncMgr.sync();
		log("Sync result: "+result);
		return result;
	}
	
	public void checkMessageQueue(){
		if(isStandalone()) return;
		try{
			// Only a ClientTransport can be told to transmit; a failed cast or a missing listener
			// lands in the catch below and is logged.
			BaseMQeTransport transport = getListener().getTransport();
			if( transport != null ){
				log("Checking Message Queue");
				((ClientTransport) transport).triggerTransmission();
			}
		} catch (Exception e1) {
			logError("Exception checking message queue: "+e1);
		}
	}
	
	public int countClaims(){
		return getDatabase().countClaims();
	}
	
	public int countCustomers(){
		return getDatabase().countCustomers();
	}
	
	public int countParts(){
		return getDatabase().countParts();
	}
	
	public int countMessages(){
		return getDatabase().countMessages();
	}
	
	public Vector getAllClaims(){
		return getDatabase().getAllClaims();
	}
	
	public Vector getUrgentClaimsForAdjuster(String adjuster){
		return getDatabase().getUrgentClaimsForAdjuster(adjuster);
	}
	
	
	public Vector getClaimsForCustomer(String customer){
		return getDatabase().getClaimsForCustomer(customer);
	}
	
	/**
	 * Claims are indexed by ID in a Hashtable so each image name, minus its extension, is matched
	 * directly; flags are set on the same ClaimInfo objects held in v, so the returned Vector
	 * carries them.
	 */
	public Vector getClaimsWithImages(boolean verifyLocal, boolean verifyRemote){
		Vector v = getDatabase().getClaimsWithImages();
		if (verifyLocal || verifyRemote){
			log("Got claims with images, size is "+v.size());
			Hashtable claimsTable = new Hashtable(v.size());
			for(int c=0; c < v.size(); c++){
				ClaimInfo tempClaim = (ClaimInfo)v.elementAt(c);
				claimsTable.put(tempClaim.getClaimID(), tempClaim);
			}
			
			if (verifyLocal) {
				File directory = new File(MobileConstants.get(MobileConstants.IMG_FILEDIR));
				// list returns null when the folder is missing or unreadable, and then no claim is
				// marked.
				String[] localImages = directory.list();
				String id="";
				if (localImages != null) {
					for (int loc = 0; loc < localImages.length; loc++){
						if(verifySupportedFile(localImages[loc])){
							// Strips the last extension, so "1234.jpg" yields ID "1234", matching
							// the names copyImageToRepository creates.
							id = localImages[loc].substring(0,localImages[loc].lastIndexOf('.'));
							log("Found local image with title "+id);
							if (claimsTable.containsKey(id)){
								log("Setting hasLocalImage to True for claim "+id);
								ClaimInfo tempClaim = (ClaimInfo)claimsTable.get(id);
								tempClaim.setHasLocalImage(true);
							}
						}
					}
				}
			}

			if (verifyRemote) {
				// A failed remote lookup is logged, leaves hasRemoteImage unset, and the Vector is
				// still returned.
				ManagerService imgMgr = new ManagerServiceSoap_Stub();

				String[] remoteImages;
				log("Calling Image Manager to get list of images");

				try {
					log("Retrieving server list of images as ArrayOf_xsd_string");
					ArrayOf_xsd_string stringArray = imgMgr.listServerClaimsWithImages();
					if(stringArray != null){
						log("Received non-null array of strings");
						remoteImages = stringArray.getString();
						log("RemoteImages array contains "+remoteImages.length+" claim strings");
						String id="";
						for (int rem = 0; rem < remoteImages.length; rem++){
							if(verifySupportedFile(remoteImages[rem])){
								id = remoteImages[rem].substring(0,remoteImages[rem].lastIndexOf('.'));
								log("Found server image with title "+id);
								if (claimsTable.containsKey(id)){
									log("Setting hasRemoteImage to True for claim "+id);
									ClaimInfo tempClaim =(ClaimInfo)claimsTable.get(id);
									tempClaim.setHasRemoteImage(true);
								}
							}
						}
					} else {
						log("Failed to retrieve string array");
					}
				} catch (RemoteException e) {
					logError("Image Manager listServerClaimsWithImages: "+e);
					e.printStackTrace();
				} catch (JAXRPCException e) {
					logError("Image Manager listServerClaimsWithImages: "+e);
					e.printStackTrace();
				}
			}
		}
		// With both flags false the database result is returned untouched.
		return v;
	}
	
	/**
	 * Reads the claim and its customer through separate database calls, then sets the derived
	 * value and local-image flag on the returned object only; nothing is written back.
	 */
	public ClaimInfo getClaim(String cid){
		ClaimInfo claim = getDatabase().getClaim(cid);
		// Compute the value as the damage less the customer's deductible
		CustomerInfo cust = getDatabase().getCustomer(claim.getCustomerID());
		int value = claim.getDamage()-cust.getDeductible();
		// Clamped at zero, so damage 500 with deductible 750 yields 0 rather than -250, while
		// damage 2000 with deductible 500 yields 1500.
		if(value < 0){
			value = 0;
		}
		claim.setValue(value);
		log("Computed value of claim "+claim.getClaimID());
		
		String imgName = claim.getImageName();
		// Local presence is checked only for claims flagged with an image and a non-empty name,
		// looking for that name inside IMG_FILEDIR.
		if (claim.hasImage() && imgName != null && imgName.length() > 0){
			File imgPath = new File( getImageFromRepository(imgName));
			if( imgPath.exists() ){
				log("Claim "+cid+" does have local image");
				claim.setHasLocalImage(true);
			} else {
				log("Local image for claim "+cid+" does not exist");
			}
		}
		return claim;
	}
	
	public Vector getCustomers(){
		return getDatabase().getCustomers();
	}
	
	public CustomerInfo getCustomer(String cid){
		return getDatabase().getCustomer(cid);
	}
	
	public Vector getParts(String category){
		return getDatabase().getParts(category);
	}
	
	public Vector getMessages(){
		return getDatabase().getMessages();
	}
	
	public MessageInfo getMessage(String claimID){
		return getDatabase().getMessage(claimID);
	}

	public boolean deleteMessages(){
		return getDatabase().deleteMessages();
	}

	public boolean deleteMessage(String claimID){
		return getDatabase().deleteMessage(claimID);
	}
	
	public String testImageManagerConnection(){
		log("Testing web service call...");
		ManagerService imgMgr = new ManagerServiceSoap_Stub();
		// Returned unchanged when the remote call throws a RemoteException or JAXRPCException, so
		// the caller still gets a displayable string.
		String test = "Cannot connect to Image Manager";
		try {
			test = imgMgr.testRepositoryConnection();   // invoke remote method
		} catch (RemoteException e) {
			logError("Test Image Manager Connection: "+e);
			e.printStackTrace();
		} catch (JAXRPCException e) {
			logError("Test Image Manager Connection: "+e);
			e.printStackTrace();
		}
		log("Image Manager web service test result: "+test);
		return test;
	}
	
	public boolean downloadImage(String fileName){
		/* Download the image fileName from the imgmgr web service */
		boolean success = false;
		String filePath = getImageFromRepository(fileName);
		// Rejects names that resolve outside IMG_FILEDIR before any network call.
		if(!isInRepository(filePath)){
			logError("Image path is outside the image repository: "+filePath);
			return false;
		}
		
		log("Making web service call to download image...");
		ManagerService imgMgr = new ManagerServiceSoap_Stub();
		byte bytes[] = new byte[0];
		try {
			bytes = imgMgr.downloadImage(fileName);
			log("Successfully downloaded image with size "+bytes.length+" bytes");
			// The whole image is held in memory and written in one call; an existing file of the
			// same name is overwritten.
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				fos.write(bytes);
				// Set before close, but a failing close lands in the IOException handler, which resets
				// it to false.
				success = true;
			} finally {
				fos.close();
			}
		} catch (RemoteException e) {
			logError("Image Manager upload failed: "+e);
			e.printStackTrace();
			success = false;
		} catch (JAXRPCException e) {
			logError("Image Manager upload failed: "+e);
			e.printStackTrace();
			success = false;
		} catch (FileNotFoundException e) {
			logError("Failed to create new image file in file system: "+filePath);
			logError(""+e);
			success = false;
		} catch (IOException e) {
			logError("Failed to write data to new image file: "+filePath);
			logError(""+e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Reads the whole repository file into one byte array, then sends the bytes and file name
	 * through the image manager stub.
	 */
	public boolean uploadImage(String fileName){
		boolean success = false;
		
		String filePath = getImageFromRepository(fileName);
		if(!isInRepository(filePath)){
			logError("Image path is outside the image repository: "+filePath);
			return false;
		}
		
		log("Uploading image from "+filePath);
		File f = new File(filePath);
		// File.length gives 0 for a missing file, so that case is caught by the FileInputStream
		// open below rather than by the size check.
		long size = f.length();
		// An array is indexed by int, so a file over Integer.MAX_VALUE bytes cannot fit in one.
		if(size > Integer.MAX_VALUE){
			logError("Image file too large to upload in one byte array: size in bytes is "+size);
			return false;
		}
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			logError("FileNotFoundException trying to load image file on client to send up to server");
			logError(""+e);
			return false;
		}
		byte[] bytes = new byte[(int)size];
		
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		try {
			// read may return fewer bytes than asked, so offset advances until the array is full
			// or read returns -1 at end of stream.
			while ((offset < bytes.length)&&((numRead=fis.read(bytes, offset, bytes.length-offset)) >= 0)){
				offset += numRead;
			}
		} catch (IOException e) {
			logError("Exception trying to read data from local image file");
			logError(""+e);
			success = false;
		}
		// Ensure all the bytes have been read in
		if (offset < bytes.length){
			log("Could not completely read file "+fileName);
			logError("Count of bytes written does not equal complete file size - resulting byte array may be incomplete");
			success = false;
			try {
				fis.close();
			} catch (IOException e) {
				logError("Failed to close FileInputStream for "+filePath);
				logError(""+e);
			}
			return false;
		}
		
		log("Making web service call to upload image...");
		ManagerService imgMgr = new ManagerServiceSoap_Stub();
		try {
			imgMgr.uploadImage(bytes, fileName);   // invoke remote method
			success = true;
		} catch (RemoteException e) {
			logError("Image Manager upload failed: "+e);
			e.printStackTrace();
			success = false;
		} catch (JAXRPCException e) {
			logError("Image Manager upload failed: "+e);
			e.printStackTrace();
			success = false;
		}
		
		// When an upload is attempted, the stream is closed after it, whatever its outcome.
		try {
			fis.close();
		} catch (IOException e) {
			logError("Failed to close FileInputStream for "+filePath);
			logError(""+e);
		}

		return success;
	}
	
	/**
	 * Standalone claims are marked "Processing" and kept local; otherwise they are marked
	 * "Submitted" and, once stored, sent to the claim processing server as an MQe message; a
	 * claim that cannot be sent is stored as "Not Submitted" again.
	 */
	public void submitClaim(ClaimInfo ci){
		log("Submitting Claim "+ci.getClaimID());
		if(isStandalone()){
			ci.setStatus("Processing");
		} else {
			ci.setStatus("Submitted");
		}
		// If insert returns false the claim goes through modifyClaim instead, so resubmitting an
		// existing claim updates its stored row.
		boolean success = getDatabase().insertClaim(ci);
		if(!success){
			success = getDatabase().modifyClaim(ci);
		}
		// Nothing is sent when the database write failed or in standalone mode.
		if (success && !isStandalone()){
			
				ClaimTransportListener listener = getListener();
				BaseMQeTransport transport = (listener != null) ? listener.getTransport() : null;
				if( transport != null ){
			
					// send message
					try 
					{
			
						MQeClaimMsgObject msgObj=new MQeClaimMsgObject();
						msgObj.setMessageReasonCode( (short) 1 );
						msgObj.setMessageID( "CID001" );
						
						// Load the claim details into the object
						msgObj.storeClaim(ci);
						
						// keep track of where the reply needs to be put.
						msgObj.setReplyToQueueManagerName(transport.getDefaultQueueManagerName());
						msgObj.setReplyToQueueName( transport.getReplyQueueName());
						log("Submitting Claim: "+msgObj.getDisplayString());
	
						// build A message envelope around the object
						IMessageEnvelope env = new BaseMessageEnvelope( transport.getServerQueueManagerName(), transport.getRequestQueueName(), msgObj );
						
						// send the message to the claims processing server. 
						getListener().getTransport().send( env );
			
						log("Claim message sent to queue!");
					} catch( Exception e ){
						e.printStackTrace();
						ci.setStatus("Not Submitted");
						getDatabase().modifyClaim(ci);
					}
				} else {
					log( " Unable to submit claim to Claim Processing Server, due to MQe transport setup failure");
					ci.setStatus("Not Submitted");
					getDatabase().modifyClaim(ci);
				}
			
		}
	
	}
	
	public boolean updateClaimStatus(String cid, String status){
		return getDatabase().updateClaimStatus(cid, status);
	}
	
	public boolean modifyClaim(ClaimInfo ci){
		return getDatabase().modifyClaim(ci);
	}
	
	/**
	 * Both loggers prefix the class name; log writes to standard output and logError to standard
	 * error.
	 */
	protected void log( String msg ){
		System.out.println("[AdjusterService] "+msg);
	}
	
	protected void logError( String msg ){
		System.err.println("[AdjusterService] "+msg);
	}
	
}
