/*
 * Tracks pending changes to one named relation of an object as two id lists, one for ids to add
 * and one for ids to remove. getUpdates returns copies of both lists, and clearUpdates empties
 * them once those updates are handled.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;

import java.util.ArrayList;

import org.json.JSONException;

public class IBMDataRelation{
  private String key;
  private IBMDataObject obj;
  private ArrayList<String> addById;
  private ArrayList<String> removeById;
  
  public IBMDataRelation(String key, IBMDataObject obj){
    this.key = key;
    this.obj = obj;
    addById = new ArrayList<String>();
    removeById = new ArrayList<String>();
  }
  
  public void addObject(IBMDataObject object){
    String targetId = object.getObjectId();
    // remove(Object) drops only the first match, and add does not check for duplicates, so adding
    // one object twice leaves its id in addById twice.
    removeById.remove(targetId);
    addById.add(targetId);
  }
  
  public void removeObject(IBMDataObject object){
    String targetId = object.getObjectId();
    // Adding then removing the same object leaves its id only in removeById.
    removeById.add(targetId);
    addById.remove(targetId);
  }
  
  public <U extends IBMDataObject>IBMQuery<U> query(){
    IBMQuery<U> qry = IBMQuery.queryForRelation(this.key, this.obj.getObjectId());
    return qry;
  }
  
  public boolean isDirty(){
    boolean ret = !addById.isEmpty() || !removeById.isEmpty();
    return ret;
  }
  
  public RelationUpdates getUpdates() throws JSONException{
    // The clones are new lists, so clearing or editing this relation afterwards does not change
    // them.
    return new RelationUpdates((ArrayList<String>)addById.clone(),(ArrayList<String>)removeById.clone()); 
  }
  
  public void clearUpdates(){
    addById.clear();
    removeById.clear();
  }

}
