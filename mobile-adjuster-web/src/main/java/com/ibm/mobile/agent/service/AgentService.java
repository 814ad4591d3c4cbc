/*
 * Gives the agent application one shared AgentService that sits in front of an AgentDatabase and
 * adds a little logic on top of plain lookups. Almost every data method passes straight through
 * getDatabase, so the database object is only built on the first data call. getClaim is the one
 * method that does extra work: it joins the claim with its customer to compute a value, and checks
 * the image folder on disk. createClaim and submitClaim set the claim's status before it is
 * written, so the stored row always carries the new status.
 */
package com.ibm.mobile.agent.service;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.CustomerInfo;
import com.ibm.mobile.agent.db2e.AgentDatabase;

import java.io.File;
import java.util.Vector;

//-------------------------------------------------------------------------
//          Mobile workshop
//
//          Agent Application Java Service
//          AgentService.java
//-------------------------------------------------------------------------

/*
 * A Java singleton representing the back-end logic for Agent App 
 */

public class AgentService {

	/**
	 * Built on the first getInstance call and returned on every later one.
	 */
	private static AgentService instance = null;
	private AgentDatabase agentDB;
	/**
	 * Becomes true once agentDB has been built and is never reset, so the same AgentDatabase
	 * serves every later call.
	 */
	private boolean isRunning = false;

	protected AgentService() {
		super();
		log("Constructing AgentService");
	}

	/*
	 * Static method to get the singleton
	 */
	public static AgentService getInstance() {
		if (instance == null) {
			instance = new AgentService();
		}
		return instance;
	}

	/*
	 * Private method to lazily create the database access object
	 */
	private AgentDatabase getDatabase() {
		// The flag, not a null check on agentDB, decides whether a new AgentDatabase is built.
		if (!isRunning) {

			
			agentDB = new AgentDatabase();

			isRunning = true;
		}
		return agentDB;
	}

	/**
	 * Helper method that returns the full image path on the server
	 * 
	 * @param claimImage
	 * 
	 */	
	public String getImageFromRepository(String claimImage) {

		// Builds a file-system path in the form base, separator, IMG_FILE_DIR_EXT, separator,
		// name, using the platform separator. For example, "car.jpg" becomes the base directory
		// followed by MobAdjImages and car.jpg.
		return (new StringBuffer().append(MobileConstants.IMG_FILE_DIR_BASE).append(File.separator)
				.append(MobileConstants.IMG_FILE_DIR_EXT)
				.append(File.separator)
				.append(claimImage)
				.toString());
	}

	/**
	 * Helper method that returns the public image path name on the server
	 * 
	 * @param claimImage
	 * 
	 */	
	public String getPublicImageLink(String claimImage) {

		// Uses "/" rather than File.separator because the result is a web path. For example,
		// "car.jpg" becomes "/MobAdjImages/car.jpg" on any platform.
		return (new StringBuffer().append("/")
				.append(MobileConstants.IMG_FILE_DIR_EXT)
				.append("/")
				.append(claimImage)
				.toString());
	}
	
	/**
	 * Counts all the claims
	 */
	public int countClaims() {

		return getDatabase().countClaims();
	}	

	/**
	 * Counts all the customers
	 */
	public int countCustomers() {

		return getDatabase().countCustomers();
	}

	/**
	 * Counts all the parts
	 */
	public int countParts() {

		return getDatabase().countParts();
	}

	/**
	 * Returns the list of claims for all adjusters
	 * 
	 * @return A vector list
	 */
	public Vector getAllClaims() {

		return getDatabase().getAllClaims();
	}

	/**
	 * Returns urgent claims for an adjuster
	 * 
	 * @return A vector list
	 */
	public Vector getUrgentClaimsForAdjuster(String adjuster) {
		
		return getDatabase().getUrgentClaimsForAdjuster(adjuster);	
		
	}

	/**
	 * Returns urgent claims
	 * 
	 * @return A vector list
	 */
	public Vector getUrgentClaims() {

		return getDatabase().getUrgentClaims();		
	}

	/**
	 * Returns claims for a specific customer
	 * 
	 * @return A vector list of claims for a customer
	 */
	public Vector getClaimsForCustomer(String customerID) {

		return getDatabase().getClaimsForCustomer(customerID);
	}

	/**
	 * Returns a specific claim
	 * 
	 * @return A claim
	 */
	public ClaimInfo getClaim(String cid) {
		//get claim
		ClaimInfo claim = getDatabase().getClaim(cid);			
		//get customer for deductible
		CustomerInfo cust = getDatabase().getCustomer(claim.getCustomerID());
		//compute value of claim
		int value = claim.getDamage() - cust.getDeductible();
		// The value is clamped at zero. Damage 1200 with deductible 500 gives 700, while damage
		// 500 with deductible 800 gives -300, which is stored as 0.
		if (value < 0)
			value = 0;
		claim.setValue(value);
		log("Computed value of claim " + claim.getClaimID());
			
		//handle images
		String imgName = claim.getImageName();
		// The disk is checked only when the claim is flagged as having an image and its name is
		// non-empty.
		if ((claim.hasImage()==true) && (imgName != null) && (imgName.length() > 0))
		{
			File imgPath = new File(getImageFromRepository(imgName));
			if (imgPath.exists()==true){
				log("Claim " + cid + " does have local image" );
				// hasLocalImage is only ever set to true here. A missing file leaves the flag as
				// it was on the claim.
				claim.setHasLocalImage(true);
			}
			else {
				log("Local image for claim " + cid + " does not exist");
			}

		}

		return claim;
	}

	/**
	 * Returns all customers 
	 * @return A vector list of customers
	 */
	public Vector getCustomers() {

		return getDatabase().getCustomers();
	}

	/**
	 * Returns a specific customer 
	 * @return A customer
	 */
	public CustomerInfo getCustomer(String cid) {

		return getDatabase().getCustomer(cid);
	}
	
	/**
	 * Returns a list of parts for a category
	 * @return A list of parts
	 */
	public Vector getParts(String category) {

		return getDatabase().getParts(category);
	}
	
	/**
	 * Deletes a claim
	 */
	public boolean deleteClaim(String claimID) {

		return getDatabase().deleteClaim(claimID);
	}

	/**
	 * Submits a claim
	 */
	public void submitClaim(ClaimInfo ci) {
		log("Submitting Claim " + ci.getClaimID());	
		// The status is changed on the caller's object before modifyClaim, so both the stored
		// claim and the caller see "Processing".
		ci.setStatus("Processing");
		getDatabase().modifyClaim(ci);
	}

	/**
	 * Creates a claim
	 */
	public void createClaim(ClaimInfo ci) {
		log("Creating Claim " + ci.getClaimID());	
		// Every newly inserted claim starts as "Not Submitted" until submitClaim moves it on.
		ci.setStatus("Not Submitted");
		getDatabase().insertClaim(ci);
	}	
	
	/**
	 * Logging utility
	 */
	protected void log(String msg) {
		// Prefixes each message so service output can be told apart on standard output.
		System.out.println("[AgentService] " + msg);
	}
}
