/*
 * Factory methods build a DataServiceQueryImpl from a class name, an object id, or a relation name
 * plus object id, passing null for the unused parts; results come back through IBMQueryResult.
 */
package com.ibm.mobile.services.data;

import com.ibm.mobile.services.data.internal.DataServiceQueryImpl;

import java.util.Map;

/**
 * The IBMQuery class is an abstract class that's responsible for
 * creating the correct query implementation.
 */
public abstract class IBMQuery<T extends IBMDataObject>
{    
    public static <U extends IBMDataObject> IBMQuery<U> queryForClass(String className)
    {
        DataServiceQueryImpl<U> retMe = new DataServiceQueryImpl<U>(className, null, null);
        return retMe;    	
    }
    
    public static <U extends IBMDataObject> IBMQuery<U> queryForClass(Class<? extends U> clazz) throws IBMDataException
    {
    	try {
    	    // The class is instantiated only to read its class name, so it needs a no-argument
    	    // constructor; any failure is wrapped in IBMDataException.
    	    U obj = clazz.newInstance();
    	    String className = obj.getClassName();
    	    return IBMQuery.<U>queryForClass(className);
    	} catch (Exception error) {
    		throw new IBMDataException(error);
    	}
    }
    
    public static <U extends IBMDataObject> IBMQuery<U> queryForObjectId(String objId)
    {
        DataServiceQueryImpl<U> retMe = new DataServiceQueryImpl<U>(null, objId, null);
        return retMe;    	
    }

    public static <U extends IBMDataObject> IBMQuery<U> queryForRelation(String relationName, String objId)
    {
        // Relation queries carry no class name, only the object id and the relation.
        DataServiceQueryImpl<U> retMe = new DataServiceQueryImpl<U>(null, objId, relationName);
        return retMe;    	
    }

    public abstract void findObjectsInBackground(final IBMQueryResult<T> callback);
    public abstract String getClassName();
    public abstract String getObjectId();
    public abstract String getRelation();
    public abstract void whereKeyEqualsTo(final String key, final Object value);
    public abstract Map<String,IBMQueryCondition> getKeyConditions();
}
