/*
 * Shared constants for claim messages: the field keys under which MQeClaimMsgObject stores and
 * reads each claim value, the reason codes that tell a request from a response, and a claim value
 * cutoff.
 */
package com.ibm.mobile.adjuster.mqe;

/**
 * Interface for constants for claim message object
 *
 */

public interface ClaimMsgConstants {

    public static final int CLAIM_VALUE_CUTOFF  = 500;
	// ----------------------------------------------------------
	// Constants for field names used in Claim Message Object
	// ----------------------------------------------------------
    public static final String KEY_MESSAGE_ID	= "ID";
    /**
     * The reason code is stored as a short under this key; keys are exact, case-sensitive field
     * names.
     */
    public static final String KEY_MESSAGE_REASON_CODE = "Rsn"; 
    public static final String KEY_CLAIM_ID 	= "claimid"; 	
    public static final String KEY_CUST_ID 		= "customerid"; 
    public static final String KEY_ADJ_ID 		= "adjusterid"; 
    public static final String KEY_DATE 		= "date"; 			
    public static final String KEY_ITEM 		= "claimitem"; 	
    public static final String KEY_TEMP 		= "tempNeeded"; 
    public static final String KEY_DAMAGE 		= "damage"; 		
    public static final String KEY_REPAIR 		= "repair"; 		
    public static final String KEY_REPLACE 		= "replace"; 		
    public static final String KEY_VALUE 		= "value";
    public static final String KEY_NOTES		= "notes"; 		
    public static final String KEY_STATUS		= "status"; 		
    /**
     * Reply-to queue manager and queue names are written and read as ASCII fields through
     * MQeClaimMsgObject's setMessageField and getMessageField.
     */
    public static final String KEY_REPLYQM		= "RQM"; 		
    public static final String KEY_REPLYQ		= "RQ"; 		
    
	// ----------------------------------------------------------
	// Constants for Reason Codes used in Claim Message Object
	// ----------------------------------------------------------
    public static final short CLAIM_REQ_CODE 			= 1;
    /**
     * ClaimTransportListener acts only on this value; an absent reason code reads back as 0, which
     * matches neither code.
     */
    public static final short CLAIM_RESP_CODE 			= 2; 

}
