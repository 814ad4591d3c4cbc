package com.ibm.mobile.services.data;

import com.ibm.mobile.services.data.internal.RelationUpdates;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Represents a relation between objects in the IBMData service.
 */
public class IBMDataRelation {
	
	private String key;
	private IBMDataObject parent;
	private ArrayList<String> addById;
	private ArrayList<String> removeById;

	/**
	 * Creates a relation for the given key on the given IBM Data
	 * object, which becomes the parent of this relation.
	 */
	public IBMDataRelation(String key, IBMDataObject obj) {
		this.key = key;
		parent = obj;
		addById = new ArrayList<String>();
		removeById = new ArrayList<String>();
	}

	/**
	 * Adds an object to this relation. The change will not be applied until the parent
	 * object is saved.
	 * 
	 * @param object The object to add to this relation.
	 */
	public void addObject(IBMDataObject object) {
		String targetId = object.getObjectId();
		removeById.remove(targetId);
		addById.add(targetId);
	}

	/**
	 * Removes an object from this relation. The change will not be applied until the parent
	 * object is saved.
	 * 
	 * @param object The object to remove from this relation.
	 */
	public void removeObject(IBMDataObject object) {
		String targetId = object.getObjectId();
		removeById.add(targetId);
		addById.remove(targetId);
	}

	/**
	 * Given the IBMDataObject that owns this relation, get a query to the intermediate
	 * relation document that is used to store these.
	 */
	public <U extends IBMDataObject> IBMQuery<U> getQuery() {
		IBMQuery<U> qry = IBMQuery.queryForRelation(key, parent.getObjectId());
		return qry;
	}

	public boolean isDirty() {
		boolean ret = (!addById.isEmpty() || !removeById.isEmpty());
		return ret;
	}

	/**
	 * Returns the changes that will be described on the next update to this relation's
	 * parent object. This is only meant to be used to generate the JSON to send to the server.
	 */
	public RelationUpdates getUpdates() throws JSONException {
		return new RelationUpdates((ArrayList<String>)addById.clone(), (ArrayList<String>)removeById.clone());
	}

	/**
	 * Clears out all pending additions and removals of this relation.
	 */
	public void clearUpdates() {
		addById.clear();
		removeById.clear();
	}

}
