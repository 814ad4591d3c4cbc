/*
 * Builds a JSON object holding "add" and "remove" string arrays, and folds later updates into it
 * with merge.
 */
package com.ibm.mobile.services.data.internal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON type for associating/disassociating objects
 *
 */
@SuppressWarnings("javadoc")
public class RelationUpdates extends JSONObject {

    public RelationUpdates(JSONArray adds, JSONArray removes) throws JSONException {
        super();
        // The arrays are stored as given, without copying.
        this.put("add",adds);
        this.put("remove",removes);
    }

    public RelationUpdates() throws JSONException {
       this(new JSONArray(), new JSONArray());
    }

    public RelationUpdates(ArrayList<String> adds, ArrayList<String> removes)  throws JSONException {
        this(new JSONArray(adds), new JSONArray(removes));
    }

    private ArrayList<String> toArrayList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i < array.length(); ++i) {
            // An element that is not a String throws ClassCastException.
            list.add((String)array.get(i));
        }
        return list;
    }

    public void merge(RelationUpdates updates) throws JSONException {
        ArrayList<String> adds = toArrayList(this.getJSONArray("add"));
        ArrayList<String> removes = toArrayList(this.getJSONArray("remove"));
        ArrayList<String> uAdds = toArrayList(updates.getJSONArray("add"));
        ArrayList<String> uRemoves = toArrayList(updates.getJSONArray("remove"));
        // Example: add [a,b] and remove [c], merged with add [c] and remove [a], gives add [b,c]
        // and remove [a]. The later update wins for each id, though addAll can repeat an id
        // already present.
        adds.removeAll(uRemoves);
        adds.addAll(uAdds);
        removes.removeAll(uAdds);
        removes.addAll(uRemoves);
        this.put("add",new JSONArray(adds));
        this.put("remove",new JSONArray(removes));
    }

}
