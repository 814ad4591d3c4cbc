/*
 * Pairs a claim id with a status string and message text, set through the constructor or setters
 * and read back unchanged.
 */
package com.ibm.mobile.adjuster.beans;

/**
 * Contains a status message about a claim.
 *
 */
public class MessageInfo{

	//private variables declaration
	private String claimID;
	private String status;
	private String message;


	/**
	 * Constructor
	 */
	public MessageInfo(String claimid, String status, String message){
		this.claimID = claimid;
		this.status = status;
		this.message = message;
	}
	
	/**
	 * Leaves all three fields null until the setters are called.
	 */
	public MessageInfo(){
	    
	}

	public void setClaimID(String claimID){
	    this.claimID = claimID;
	}
	
	public void setMessage(String message){
	    this.message = message;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public String getClaimID(){
	    return this.claimID;
	}
	
	public String getMessage(){
	    return this.message;
	}
	
	public String getStatus(){
		return this.status;
	}
}
