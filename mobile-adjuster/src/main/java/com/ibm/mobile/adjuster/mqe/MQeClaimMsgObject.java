/*
 * Carries one claim as MQe message fields, each stored under a key from ClaimMsgConstants: strings
 * as ASCII, the date as epoch milliseconds, and flags and numbers as boolean, int or short.
 * storeClaim fills the fields from a ClaimInfo, and the getters read them back while swallowing
 * errors, so a missing field gives null, 0, false or the epoch date. createCopy rebuilds a new
 * object field by field through those same getters and setters. getDisplayString and
 * getResultString turn the fields into text for logs and for the stored response. The message ID,
 * reason code and reply-to setters throw an unchecked exception on failure through handleMQeException.
 */
package com.ibm.mobile.adjuster.mqe;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeMsgObject;

import java.util.Date;

/**
 * Simple Message Object representation of Claim for MQe Transport
 * 
 */

public class MQeClaimMsgObject extends MQeMsgObject implements IMessage {
	/* 
	 * Default Ctor 
	 */
	public MQeClaimMsgObject () throws Exception {
		super();
	}
	
	public MQeClaimMsgObject (String anID) throws Exception {
		super();
		// setMessageID catches its own errors, so a failure here reaches the caller as an
		// unchecked exception.
		this.setMessageID(anID);
	}

	public void handleMQeException(Exception e)
	{
		// This prints the trace and rethrows as an unchecked exception; setMessageID,
		// setMessageField and setMessageReasonCode all route their failures here.
		e.printStackTrace();
		throw new RuntimeException(e.toString());
	}	

	public String getMessageID() {
		String id = null;
		try {
			// The ID is stored as bytes and turned back into a String with the platform default
			// charset; an absent field leaves the result null.
			id = new String(getArrayOfByte(ClaimMsgConstants.KEY_MESSAGE_ID));
		} catch (Exception e) {}		
		return id;
	}

	public void setMessageID(String anID) {
		try {
			putArrayOfByte(ClaimMsgConstants.KEY_MESSAGE_ID,MQe.asciiToByte(anID));
		}
		catch(Exception e){handleMQeException(e);}
	}

	/*
	 * storeClaim - load Claim data into message fields
	 */
	public void storeClaim(ClaimInfo claim) {
		System.out.println("[MQeClaimMsgObject] Storing Claim to fields");
		// One try covers every field, so the first failure logs, skips all later fields and
		// is rethrown to the caller; for example, a null claim date throws in setDate.
		try {
			this.setClaimID(claim.getClaimID());
			this.setAdjusterID(claim.getAdjusterID());
			this.setCustomerID(claim.getCustomerID());
			this.setDate(claim.getDate());
			this.setClaimItem(claim.getClaimItem());
			this.setTempNeeded(claim.getTempNeeded());
			this.setDamage(claim.getDamage());
			this.setRepair(claim.getRepair());
			this.setReplace(claim.getReplace());
			this.setValue(claim.getValue());
			this.setNotes(claim.getNotes());
			this.setStatus(claim.getStatus());
		} catch (Exception e) {
			System.out.println("[ClaimMessage]" + "Exception storing claim fields: " + e);  
			throw new RuntimeException("Exception storing claim fields: " + e);
		}
	} // storeClaim
	
	/* Setters */
	protected void setClaimID (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_CLAIM_ID,s);
		
	} //setClaimID

	protected void setAdjusterID (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_ADJ_ID,s);
		
	} //setAdjusterID

	protected void setCustomerID (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_CUST_ID,s);
		
	} //setCustomerID
	
	protected void setDate (Date d) throws Exception {
		// Shred the date to a long
		putLong(ClaimMsgConstants.KEY_DATE, d.getTime());
		
	} //setDate
	
	protected void setClaimItem (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_ITEM,s);
		
	} //setClaimItem
	
	protected void setTempNeeded (boolean b) throws Exception {
		putBoolean(ClaimMsgConstants.KEY_TEMP,b);
		
	} //setTempNeeded
	
	protected void setDamage (int i) throws Exception {
		putInt(ClaimMsgConstants.KEY_DAMAGE,i);
		
	} //setDamage
	
	protected void setRepair (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_REPAIR,s);
		
	} //setRepair
	
	protected void setReplace (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_REPLACE,s);
		
	} //setReplace
	
	protected void setValue (int i) throws Exception {
		putInt(ClaimMsgConstants.KEY_VALUE,i);
		
	} //setValue
	
	protected void setNotes (String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_NOTES,s);
		
	} //setNotes
	
	public void setStatus(String s) throws Exception {
		putAscii(ClaimMsgConstants.KEY_STATUS,s);
		
	} // setStatus

	/* Getters */
	public String getClaimID () {
		return getMessageField(ClaimMsgConstants.KEY_CLAIM_ID);
		
	} //getClaimID
	
	public String getAdjusterID () {
		return getMessageField(ClaimMsgConstants.KEY_ADJ_ID);
		
	} //getAdjusterID
	
	public String getCustomerID () {
		return getMessageField(ClaimMsgConstants.KEY_CUST_ID);
		
	} //getCustomerID
	
	public Date getDate() {
		// Assemble date from long value
		long millis = 0;
		Date d;
		
		try {
			// A missing or unreadable date falls back to epoch zero instead of null, so callers
			// always receive a Date.
			millis = this.getLong(ClaimMsgConstants.KEY_DATE);
			d = new Date(millis);
		} catch (Exception e) {
			System.out.println("[ClaimMessage] Error getting Date: " + e);
			d = new Date(0);
		}
		
		return d;
	} // getDate
	
	public String getClaimItem () {
		return getMessageField(ClaimMsgConstants.KEY_ITEM);
		
	} //getClaimItem
	
	public boolean getTempNeeded () {
		boolean b;
		
		
		try {
			b = getBoolean(ClaimMsgConstants.KEY_TEMP);
		} catch (Exception e) {
			System.out.println("[ClaimMessage] Error getting Tempneeded: " + e);
			b = false;
		}
		return b;
	} //getTempNeeded
	
	public int  getDamage () {
		int i = 0;
		try {
			// A missing damage field reads as 0, which cannot be told apart from a stored 0;
			// getValue behaves the same way.
			i = getInt(ClaimMsgConstants.KEY_DAMAGE);
		} catch (Exception e){}
		return i;
		
	} //getDamage
	
	public String  getRepair () {
		return getMessageField(ClaimMsgConstants.KEY_REPAIR);
	} //getRepair
	
	public String  getReplace () {
		return getMessageField(ClaimMsgConstants.KEY_REPLACE);
		
	} //getReplace

	public int  getValue () {
		int i = 0;
		try {
			i = getInt(ClaimMsgConstants.KEY_VALUE);
		} catch (Exception e){}
		return i;
		
	} //getValue
	
	public String getNotes () {
		return getMessageField(ClaimMsgConstants.KEY_NOTES);
		
	} //getNotes
	
	public String getStatus() {
		return getMessageField(ClaimMsgConstants.KEY_STATUS);
	} // getStatus
	
	/*
	 * getMessageField - read in a field's value - handle all exceptions
	 */
	protected String getMessageField(String fieldId) {
		String result = null;
		
		try {
			// Any failure, including an absent key, yields null instead of an exception.
			result = this.getAscii(fieldId);
		} catch( Exception e ) { }
		
		return result;
	} //getMessageField
		
		
	/*
	 * setMessageField - set a field's value - handle all exceptions
	 */
	protected void setMessageField(String fieldId, String fieldValue) {
		try {
			// Unlike the protected typed setters, this one declares no exception; a failure is
			// rethrown unchecked through handleMQeException.
			putAscii(fieldId, fieldValue);
		}
		catch(Exception e) {handleMQeException(e);}
	} //setMessageField
		
	public short getMessageReasonCode() {
		short code = 0;
		try {
			// The result is 0 when the field is absent, which is neither CLAIM_REQ_CODE (1) nor
			// CLAIM_RESP_CODE (2).
			code = getShort(ClaimMsgConstants.KEY_MESSAGE_REASON_CODE);
		} catch (Exception e) {}
		return code;
	}

	public void setMessageReasonCode(short aCode) {
		try {
			putShort(ClaimMsgConstants.KEY_MESSAGE_REASON_CODE, aCode);
		}
		catch(Exception e){handleMQeException(e);}
	}

	public String getReplyToQueueManagerName() {
		return getMessageField(ClaimMsgConstants.KEY_REPLYQM);
	}

	public void setReplyToQueueManagerName(String value) {
		// This goes through setMessageField, so a failed write throws an unchecked exception.
		setMessageField(ClaimMsgConstants.KEY_REPLYQM,value);
	}

	public String getReplyToQueueName() {
		return getMessageField(ClaimMsgConstants.KEY_REPLYQ);
	}

	public void setReplyToQueueName(String value) {
		setMessageField(ClaimMsgConstants.KEY_REPLYQ,value);
	}
    
    /*
    *	The createCopy() method creates a deep copy exact replica of the object.
    *	<P>
    *	This method is part of the IMessage interface.
    *
    */
	public IMessage createCopy() {
		log("Creating Deep Message Copy");
		MQeClaimMsgObject msg=null;
		try {
			// Instantiate message object
			msg = new MQeClaimMsgObject();
			msg.setMessageID(this.getMessageID());
			msg.setMessageReasonCode(this.getMessageReasonCode());
			msg.setReplyToQueueManagerName(this.getReplyToQueueManagerName());
			msg.setReplyToQueueName(this.getReplyToQueueName());
			msg.setClaimID(this.getClaimID());
			msg.setAdjusterID(this.getAdjusterID());
			msg.setCustomerID(this.getCustomerID());
			msg.setDate(this.getDate());
			msg.setClaimItem(this.getClaimItem());
			msg.setTempNeeded(this.getTempNeeded());
			msg.setDamage(this.getDamage());
			msg.setRepair(this.getRepair());
			msg.setReplace(this.getReplace());
			msg.setValue(this.getValue());
			msg.setNotes(this.getNotes());
			msg.setStatus(this.getStatus());

		} catch (Exception e) {
			// The partly filled copy is still returned after a failing setter; if the constructor
			// itself throws, null is returned.
			log("Exception performing deep copy of claim message object: " + e);
			e.printStackTrace();
		}
		
		return msg;		
	} // createCopy
	
	/*
	 * toString() - display string
	 */
	public String toString() {
		return this.getDisplayString();
	} // toString

	/*
	*	The getDisplayString() method returns a string that can be presented to
	*	a user at the user interface.
	*	<p>
	*	This method is part of the IMessage interface.
	*/
	public String getDisplayString() {
		// Only the claim ID, customer and value are shown, for example "claimid[C1] customer[K9]
		// payment[$750] ".
		StringBuffer buff = new StringBuffer(50);
		System.out.println("[ClaimMessage] Getting Display String");
           
		buff.append("claimid[");
		buff.append(this.getClaimID());
		buff.append("] ");
		
		buff.append("customer[");
		buff.append(this.getCustomerID());
		buff.append("] ");
		
		buff.append("payment[$");
		buff.append(this.getValue());
		buff.append("] ");

		return buff.toString();

	} //getDisplayString
	
	/*
	 * getResultString() - Resulting status display string
	 */
	public String getResultString() {
		StringBuffer buff = new StringBuffer(100);
		
		// Assemble disposition based on status
		if ( "Completed".equals(this.getStatus()) ) {
			buff.append("Claim ");
			buff.append(this.getClaimID());
			buff.append(" was approved. ");
			buff.append("\nPayment of $");
			buff.append(this.getValue());
			buff.append("\nauthorized for customer ");
			buff.append(this.getCustomerID());
			buff.append(".");
			buff.append("\nClaim handled on ");
			// The date is appended through Date.toString, so it is formatted in the JVM's default
			// time zone.
			buff.append(this.getDate());
			buff.append(" by adjuster ");
			buff.append(this.getAdjusterID());
			buff.append(".");
		} else {
			if ( "Rejected".equals(this.getStatus()) ) {
				buff.append("Claim ");
				buff.append(this.getClaimID());
				buff.append(" was rejected. ");
				buff.append("\nPayment of $");
				buff.append(this.getValue());
				buff.append("\ndenied for customer ");
				buff.append(this.getCustomerID());
				buff.append(".");
				buff.append("\nClaim handled on ");
				buff.append(this.getDate());
				buff.append(" by adjuster ");
				buff.append(this.getAdjusterID());
				buff.append(".");
				
				// The rejected branch returns here, while the completed branch reaches the final
				// return; both produce the same layout with different wording.
				return buff.toString();
			} else {
				return "Claim Processing Server responded with unrecognized status";
			} // if
		} // if
		
		
		return buff.toString();
		
	} // getResultString
	

	private void log(String s) {
		System.out.println("[MQeClaimMsgObject] " + s);
	} // log

} // MQeClaimMsgObject
