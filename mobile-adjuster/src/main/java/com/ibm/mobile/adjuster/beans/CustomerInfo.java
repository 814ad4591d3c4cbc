/*
 * Holds one customer's contact details and policy terms (type, deductible, expiry, covered item)
 * as plain fields with getters and setters and no validation.
 */
package com.ibm.mobile.adjuster.beans;

import java.util.Date;

/**
 * Contains information about a customer.
 *
 */
public class CustomerInfo{

	// private variables declaration
	private String customerID;
	private String name;
	private String address;
	private String phone;
	private String policyType;
	private int deductible;
	private Date policyExpires;
	private String policyItem;


	/**
	 * Constructor
	 */
	public CustomerInfo(String customerid, String name, String address, String phone, String policyType, int deductible, Date policyExpires){
		// Stores every argument as given except policyItem, which this constructor does not take;
		// it stays null until setPolicyItem is called. The no-argument constructor leaves all
		// fields null and the deductible at 0.
		this.customerID = customerid;
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.policyType = policyType;
		this.deductible = deductible;
		this.policyExpires = policyExpires;
	}

	/**
	 * Constructor
	 */
	public CustomerInfo(){
	 
	}
	
	/***********************************************************
	 * Getters
	 ***********************************************************/
	
	public String getCustomerID(){
		return customerID;
	}
	
	public String getName(){
		return name;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public String getPolicyType(){
		return policyType;
	}
	
	/**
	 * The deductible is a whole number stored exactly as set, with no range check.
	 */
	public int getDeductible(){
		return deductible;
	}
	
	public Date getPolicyExpires(){
		return policyExpires;
	}
	
	/***********************************************************
	 * Setters
	 ***********************************************************/
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public void setCustomerID(String customerid){
		this.customerID = customerid;
	}

	public void setDeductible(int deductible){
		this.deductible = deductible;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public void setPolicyExpires(Date policyExpires){
		this.policyExpires = policyExpires;
	}
	
	public void setPolicyType(String policyType){
		this.policyType = policyType;
	}
	
    /**
     * policyItem is reachable only through this getter and its setter; neither constructor assigns
     * it.
     */
    public String getPolicyItem() {
        return policyItem;
    }

    public void setPolicyItem(String policyItem) {
        this.policyItem = policyItem;
    }
}
