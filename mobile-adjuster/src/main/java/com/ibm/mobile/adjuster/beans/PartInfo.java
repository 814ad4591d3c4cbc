/*
 * Describes one part with a type, a description and whole-number repair and replace costs. The
 * OK/REPAIR/REPLACE codes are not referenced by any method of this class.
 */
package com.ibm.mobile.adjuster.beans;

public class PartInfo{

	//types of damage
	public static final int OK = 0;
	public static final int REPAIR = 1;
	public static final int REPLACE = 2;

	//private variables declaration
	private String type = null;
	private String desc = null;
	/**
	 * Costs are ints taken as given; the no-argument constructor sets both to 0 and the strings to
	 * empty.
	 */
	private int repaircost = 0;
	private int replacecost = 0;

	/**
	 * Constructor
	 */
	public PartInfo(String type, String desc, int repaircost, int replacecost){
		this.type = type;
		this.desc = desc;
		this.repaircost = repaircost;
		this.replacecost = replacecost;
	}
	
	public PartInfo(){
		this("", "", 0, 0);
	}

	public String getType(){
		return type;
	}
	
	public String getDescription(){
		return desc;
	}
	
	public int getRepairCost(){
		return repaircost;
	}
	
	public int getReplaceCost(){
		return replacecost;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public void setDescription(String description){
		this.desc = description;
	}
	
	public void setRepairCost(int repairCost){
		this.repaircost = repairCost;
	}
	
	public void setReplaceCost(int replaceCost){
		this.replacecost = replaceCost;
	}
}
