/*
 * A plain data holder for one claim: its identifiers, date, damaged item, damage and value
 * figures, repair and replace text, notes, status and image flags. Values go in through one of
 * four constructors, which all funnel into the twelve-argument one, and through the setters. They
 * come back out through the getters and toString. Nothing is validated or derived except the text
 * built by getDateString and toString.
 */
package com.ibm.mobile.adjuster.beans;

import java.util.Date;

/**
 * Contains information about a claim.
 *
 */
public class ClaimInfo{

	//Claim Status
	public static final String NOTSUBMITTED = "Not Submitted";
	public static final String SUBMITTED = "Submitted";
	public static final String PROCESSING = "Processing";
	public static final String COMPLETED = "Completed";
	public static final String REJECTED = "Rejected";

	//private variables declaration
	private String claimid = null;
	/**
	 * Holds one of the status constants above when set by the two shorter identifying
	 * constructors, but setStatus and the full constructor accept any string.
	 */
	private String status = null;
	private String adjusterid = null;
	private String customerid = null;
	private String claimitem = null;
	private String notes = null;
	private boolean tempNeeded = false;
	/**
	 * Damage and value are plain ints with no range checks; negative numbers are stored as given.
	 */
	private int damage = 0;
	private int value = 0;
	private String repair = null;
	private String replace = null;
	private Date date = null;
	/**
	 * hasImage is changed only by setHasImage and is independent of the local/remote flags below.
	 * No constructor touches it or imageName, so they start as false and null.
	 */
	private boolean hasImage = false;
	private String imageName = null;
	
	//keep track of whether an image exists locally or has been uploaded to the server
	private boolean hasLocalImage = false;
	private boolean hasRemoteImage = false;
	
	/**
	 * Constructor
	 */
	public ClaimInfo(String claimid, String adjusterid, String customerid, Date date, String claimitem, int damage, 
	                String repair, String replace, String status, boolean tempNeeded, String notes, int value){
		// Every argument is stored as given, nulls included. Both image-location flags are reset
		// to false whichever constructor ran.
		this.claimid = claimid;
		this.adjusterid = adjusterid;
		this.customerid = customerid;
		this.date = date;
		this.claimitem = claimitem;
		this.damage = damage;
		this.repair = repair;
		this.replace = replace;
		this.status = status;
		this.tempNeeded = tempNeeded;
		this.notes = notes;
		this.value = value;
		this.hasLocalImage = false;
		this.hasRemoteImage = false;
	}
	
	public ClaimInfo(String claimid, String adjusterid, String customerid, Date date, String claimitem){
		// Fills the remaining fields with empty strings and zeros, sets no temp needed and starts
		// the status at NOTSUBMITTED.
		this(claimid, adjusterid, customerid, date, claimitem, 0, "", "", NOTSUBMITTED, false, "", 0);
	}
	
	public ClaimInfo(String claimid, String adjusterid, Date date){
		// Like the five-argument form, but the customer id and claim item are also empty strings.
		this(claimid, adjusterid, "", date, "", 0, "", "", NOTSUBMITTED, false, "", 0);
	}

	public ClaimInfo(){
		// Unlike the other short forms, status becomes an empty string rather than NOTSUBMITTED,
		// and the date stays null, so setDate must be called before getDateString or toString.
		this("", "", "", null, "", 0, "", "", "", false, "", 0);
	}
	
	public void setClaimID(String claimID){
		this.claimid = claimID;
	}
	
	public void setAdjusterID(String adjusterID){
		this.adjusterid = adjusterID;
	}
	
	public void setCustomerID(String customerID){
		this.customerid = customerID;
	}
	
	public void setDate(Date date){
		this.date = date;
	}
	
	public void setClaimItem(String claimItem){
		this.claimitem = claimItem;
	}
	
	public void setTempNeeded(boolean tempNeeded){
		this.tempNeeded = tempNeeded;
	}
	
	public void setDamage(int damage){
		this.damage = damage;
	}
	
	public void setRepair(String repair){
		this.repair = repair;
	}
	
	public void setReplace(String replace){
		this.replace = replace;
	}
	
	public void setValue(int value){
		this.value = value;
	}
	
	public void setNotes(String notes){
		this.notes = notes;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public void setHasImage(boolean hasImage){
	    this.hasImage = hasImage;
	}
	
	public void setImageName(String imageName){
		this.imageName = imageName;
	}
	
	public String getClaimID(){
		return claimid;
	}
	
	public String getAdjusterID(){
		return adjusterid;
	}
	
	public String getCustomerID(){
		return customerid;
	}
	
	public Date getDate(){
		return date;
	}
	
	public String getClaimItem(){
		return claimitem;
	}
	
	public boolean getTempNeeded(){
		return tempNeeded;
	}
	
	public int getDamage(){
		return damage;
	}
	
	public String getRepair(){
		return repair;
	}
	
	public String getReplace(){
		return replace;
	}
	
	public int getValue(){
		return value;
	}
	
	public String getNotes(){
		return notes;
	}
	
	public String getStatus(){
		return status;
	}
	
	public boolean hasImage(){
		return hasImage;
	}
	
	public String getImageName(){
		return imageName;
	}
	
	public String getDateString(){
	    // Requires a non-null date; a null date throws NullPointerException here and in toString,
	    // which calls this.
	    return date.toString();
	}
	
	/**
	 * @return a String representation of this object
	 */
	public String toString(){

		// Concatenates the fields in a fixed order, each after a " - Label:" prefix; the buffer
		// grows past its initial 50 characters as needed. Null string fields print as "null". The
		// image fields are not included.
		StringBuffer sb = new StringBuffer(50); 

		sb.append(new StringBuffer("ClaimID:").append(claimid).toString());

		sb.append(new StringBuffer(" - AdjusterID:").append(adjusterid).toString());

		sb.append(new StringBuffer(" - CustomerID:").append(customerid).toString());
		
		sb.append(new StringBuffer(" - Status:").append(status).toString());

		sb.append(new StringBuffer(" - Date:").append(getDateString()).toString());

		sb.append(new StringBuffer(" - ClaimItem:").append(claimitem).toString());

		// Prints the boolean as Yes/No, e.g. tempNeeded true gives " - TempNeeded:Yes".
		sb.append(new StringBuffer(" - TempNeeded:").append(tempNeeded ? "Yes": "No").toString());

		sb.append(new StringBuffer(" - Damage:").append(damage).toString());

		sb.append(new StringBuffer(" - Repair:").append(repair).toString());

		sb.append(new StringBuffer(" - Replace:").append(replace).toString());

		sb.append(new StringBuffer(" - Value:").append(value).toString());

		sb.append(new StringBuffer(" - Notes:").append(notes).toString());

		return sb.toString();
	}
	
	public boolean hasLocalImage() {
        return hasLocalImage;
    }

	/**
	 * Only records the flag; nothing here checks that a local image file exists.
	 */
	public void setHasLocalImage(boolean hasLocalImage) {
        this.hasLocalImage = hasLocalImage;
    }
	
	public boolean hasRemoteImage() {
        return hasRemoteImage;
    }

    /**
     * Set independently of hasLocalImage, so both, either or neither may be true.
     */
    public void setHasRemoteImage(boolean hasRemoteImage) {
        this.hasRemoteImage = hasRemoteImage;
    }
}
