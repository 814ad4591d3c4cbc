/*
 * Declares the query type that callers use to fetch data objects. Every static factory builds a
 * DataServiceQueryImpl from three slots, class name, object id and relation name, and leaves the
 * unused slots null. A caller picks a factory, may add equality conditions with whereKeyEqualsTo,
 * and then runs find or count. Both return bolts Tasks, so the results come through the task, for
 * example with waitForResult. The getters read back the slots and conditions that were set.
 */
package com.ibm.mobile.services.data;

import bolts.Task;

import com.ibm.mobile.services.data.internal.DataServiceQueryImpl;

import java.util.List;
import java.util.Map;

/**
 * A class that defines a query used to retrieve data from the database.
 * An IBMQuery can be executed to find data objects asynchronously at a
 * later time. This class simplifies the queries returning a set of objects
 * defined by set of conditional operations on the fields.
 * 
 * <p>
 * Following are some examples that show you how to create a query using an object 
 * that represents the classification in the cloud and  use the attributes of 
 * the object to define conditions of interest for a query.
 * 
 * <pre>{@code
 * IBMQuery<Store> query = IBMQuery.queryForClass(Store.class);
 * query.whereKeyEqualsTo("storeType", "hardware");
 * List<Store> stores = query.find().waitForResult();
 * }</pre>
 * 
 * You can also query using a classification identifier that identifies 
 * the data object type in the database.
 * Note that the result list will consist of IBMDataObject objects.
 * To access the Store attributes you should cast the element in the list to 
 * a Store type.
 * 
 * 
 * <pre>{@code
 * IBMQuery<IBMDataObject> query = IBMQuery.queryForClass("Store");
 * query.whereKeyEqualsTo("storeType", "hardware");
 * List<IBMDataObject> stores = query.find().waitForResult();
 * Store storeInStores = (Store) stores.get(0);
 * }</pre>
 */
public abstract class IBMQuery<T extends IBMDataObject> {

	/**
	 * Create a query that is used to read data objects of a certain type.
	 * 
	 * <pre>{@code
	 * IBMQuery<Store> query = IBMQuery.queryForClass(Store.class);
	 * query.whereKeyEqualsTo("storeType", "hardware"); // This line is optional
	 * List<Store> stores =  query.find().waitForResult();
	 * }</pre>
	 *   
	 * @param clazz - The class of objects being queried.
	 * @return IBMQuery - An {@link IBMQuery} that can be used to read data.
	 * @throws IBMDataException - An exception indicating that the class could not be
	 * 							  instantiated or its class name could not be read.
	 */
	public static <U extends IBMDataObject> IBMQuery<U> queryForClass(Class<? extends U> clazz) throws IBMDataException {
		// newInstance needs an accessible no-argument constructor; any failure there or in
		// getClassName is wrapped in IBMDataException.
		try {
			// The instance is created only to read its class name and is then discarded.
			U object = clazz.newInstance();
			String className = object.getClassName();
			// The result is the same as calling the String factory with that name directly.
			return queryForClass(className);
		} catch (Exception e) {
			throw new IBMDataException(e);
		}
	}

	/**
	 * Create a query that is used to read data object of a certain type on the backend
	 * using a classification identifier (IBMDataObjectSpecialization). Make sure that the string passed in the classname is exactly the
	 * one used in the annotation specification of the object.
	 * 
	 * <pre>{@code
	 * IBMQuery<IBMDataObject> query = IBMQuery.queryForClass("Store"); //cast back to your class
	 * query.whereKeyEqualsTo("storeType", "hardware"); // This line is optional
	 * List<IBMDataObject> stores = query.find().waitForResult();
	 * }</pre>
	 * 
	 * @param className - The class of objects being queried (IBMDataObjectSpecialization).
	 * @return IBMQuery - An {@link IBMQuery} that can be used to read data.
	 */
	public static <U extends IBMDataObject> IBMQuery<U> queryForClass(String className) {
		// Slot order is class name, object id, relation; only the class name is set, so the query
		// matches by type.
		return new DataServiceQueryImpl<U>(className, null, null);
	}

	/**
	 * Queries for a data object with the given object identifier.
	 * 
	 * <pre>{@code
	 * IBMQuery<Product> query = IBMQuery.queryForObjectId("1234");
	 * List<Product> products = query.find().waitForResult();
	 * }</pre>
	 * 
	 * @param objId - The identity of object to read.
	 * @return IBMQuery - An {@link IBMQuery} that can be used to read data.
	 */
	public static <U extends IBMDataObject> IBMQuery<U> queryForObjectId(String objId) {
		// Only the object id is set. U is inferred at the call site and is not checked here
		// against the stored object's type.
		return new DataServiceQueryImpl<U>(null, objId, null);
	}
	
	/**
	 * Queries for the records of a relation of the object with the given object identifier.
	 * 
	 * @param relation			The attribute in the object that denotes the relation being requested.
	 * @param objId - The identifier of the object to query the relation for.
	 * @return IBMQuery - An {@link IBMQuery} that can be used to read data.
	 */
	public static <U extends IBMDataObject> IBMQuery<U> queryForRelation(String relation, String objId) {
		// Object id and relation are set together and the class name is left null, so the query
		// targets a relation of one object rather than a type.
		return new DataServiceQueryImpl<U>(null, objId, relation);
	}
	
	/**
	 * Get the data objects that satisfy this query.
	 * 
	 * @return A Task with a list of IBMDataObjects of classname type.
	 * @see bolts.Task
	 */
	public abstract Task<List<T>> find();

	/**
	 * Get the number of data objects that satisfy this query.
	 * 
	 * @return The number of objects.
	 */
	public abstract Task<Integer> count();

	/**
	 * Add a conditional parameter to the query.
	 * 
	 * @param key
	 *            Key for the condition.
	 * @param value
	 *            The value the key must be equal to.
	 */
	public abstract void whereKeyEqualsTo(String key, Object value);
	
	/**
	 * Get the current list of conditional parameters for the key in this query.
	 * 
	 * @return Map of the key and the conditional parameters.
	 */
	public abstract Map<String, IBMQueryCondition> getKeyConditions();
	
	/**
	 * Get the class name of the object for this query. This is the IBMDataObjectSpecialization when querying for a class name.
	 * 
	 * @return The class name of the object.
	 */
	public abstract String getClassName();
	
	
	/**
	 * Get the object identifier for this query.
	 * 
	 * @return The object identifier.
	 */
	public abstract String getObjectId();
	
	/**
	 * Get the relationship name for this query.
	 * 
	 * @return The relationship name.
	 */
	public abstract String getRelation();
}
