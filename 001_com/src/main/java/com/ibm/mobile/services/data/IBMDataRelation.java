package com.ibm.mobile.services.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.ibm.mobile.services.data.internal.RelationUpdates;

/**
 *
 * Class that represents a relation on {@link IBMDataObject}. 
 * <p>
 * This class represents the relation on the client object
 * model. Adds are made in <code>addObject()</code> whereas removes are done in 
 * <code>removeObject()</code>. Calls to <code>query()</code> will 
 * return <code>IBMQuery</code> to fetch related <code>IBMDataObject</code>s.
 */
public class IBMDataRelation {
	
	private String key;
	private IBMDataObject parent;    // Only needed for query
	private ArrayList<String> addById;
	private ArrayList<String> removeById;
	
	public IBMDataRelation(String key, IBMDataObject obj) {
		this.key = key;
		this.parent = obj;
		this.addById = new ArrayList<String>();
		this.removeById = new ArrayList<String>();
	}
	
    /**
     * <p>
     * Adds an object to the relation. This operation
     * is performed on the client side.
     * </p>
     * 
     * @param 
     *    object object to be added.
     *    
     */
	public void addObject(IBMDataObject object) {
		String targetId = object.getObjectId();
		removeById.remove(targetId);
		addById.add(targetId);
	}
	
    /**
     * <p>
     * Removes an object from the relation. This operation
     * is performed on the client side.
     * </p>
     *
     * @param object object to be removed.
     */
	public void removeObject(IBMDataObject object) {
		String targetId = object.getObjectId();
		removeById.add(targetId);
		addById.remove(targetId);
	}
	
    /**
     * <p>
     * Method to query items of the same kind from the relation.
     * Query conditions and constraints can be set on the returned
     * query to further operate on the relations.
     * </p>
     * 
     * @param <U> Data object class whose relations are being queried for.
     * @return {@link IBMQuery}  that queries on the relation.
     */
	@SuppressWarnings("unchecked")
	public <U extends IBMDataObject> IBMQuery<U> query() {
		IBMQuery<U> qry = IBMQuery.queryForRelation(key, parent.getObjectId());
		return qry;
	}
	
	/**
	 * Tells whether relation has any updates.
	 *  
	 * @return If <code>true</code>, relation has pending adds or removes.<br>
	 * 		   If <code>false</code>, relation has no pending updates.
	 */
	protected boolean isDirty() {
		boolean ret = !addById.isEmpty() || !removeById.isEmpty();
		return ret;
	}
	
	protected JSONObject getUpdates() {
		JSONObject upd = new JSONObject();
		try {
			// Copies, so that clearing the lists later does not change
			// the returned updates
			upd = new RelationUpdates(new ArrayList<String>(addById), new ArrayList<String>(removeById));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upd;
	}
	
	protected void clearUpdates() {
		addById.clear();
		removeById.clear();
	}
	

}
