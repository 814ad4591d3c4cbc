/*
 * Converts values between Java objects and the tagged JSON shapes stored by the data service, in
 * both directions. getJSONSerializableObject asks checkAndReturnAllowedType which class to
 * dispatch on, then sends arrays to serializeArray and everything else to serializeObject.
 * getJSONDeSerializableObject reads the __type tag of a JSONObject, or of each object in a
 * JSONArray, to rebuild dates, locations, byte arrays and references to data objects or files,
 * using the same keys the writers use. Every date read or written goes through the single shared
 * SimpleDateFormat mdf_, and each use locks it first. Both entry points log the checked exceptions
 * they catch instead of throwing them.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixConfig;
import com.ibm.mobile.services.data.IBMDataClient;
import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaasJSONSerialzation {

    private static final String TAG = MBaasJSONSerialzation.class.getSimpleName();

    /**
     * Key of the type tag in every tagged JSONObject; when it is absent, optString reads it as the
     * empty string, which matches none of the tags below.
     */
    private static final String TYPE_STRING = "__type";

    private static final String DATE_VALUE_STRING = "iso";

    private static final String LOCATION_COORD = "coordinates";

    private static final String LOCATION_TIME = "time";

    private static final String LOCATION_ACCURACY = "horizontalAccuracy";

    private static final String LOCATION_BEARING = "course";

    private static final String LOCATION_SPEED = "speed";

    private static final String LOCATION_ALTTITUDE = "altitude";

    /**
     * Tag for a reference to a stored data object; the JSON carries only className and objectId,
     * not the object's fields.
     */
    private static final String IBMDATAOBJECT_TYPE_STRING = "Pointer<IBMDataObject>";

    private static final String IBMDATAOBJECT_ID_STRING = "objectId";

    private static final String IBMDATAOBJECT_CLASSNAME_STRING = "className";
    
    private static final String IBMDATAFILE_TYPE_STRING = "Pointer<IBMDataFile>";

    private static final String IBMDATAFILE_IDENTIFIER = "identifier";

    /**
     * A byte array is written as {"binaryObject":{"__type":"Bytes","base64":...}}, so the writer
     * puts this tag on the inner object, while the reader accepts it on either the outer or the
     * inner object.
     */
    private static final String BYTE_ARRAY_TYPE_STRING = "Bytes";

    private static final String BINARY_OBJECT_STRING = "binaryObject";

    private static final String BASE64_STRING = "base64";

    private static final String DATE_TYPE_STRING = "Date";

    private static final String LOCATION_TYPE_STRING = "Location";

    /**
     * Six S letters make SimpleDateFormat zero-pad the millisecond count to six digits, so 45 ms
     * formats as 000045.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSz";

    /**
     * Shared by all date reads and writes, including location times. SimpleDateFormat keeps
     * working state in the instance, so every use below synchronizes on it.
     */
    static SimpleDateFormat mdf_ = new SimpleDateFormat(ISO_FORMAT,Locale.getDefault());

    // Types allowed as instance-fields of JSONObject-ed object.
    private static final Set<Class<?>> mSimpleTypes = new HashSet<Class<?>>();
    
    static{
        // Boxed and primitive classes are both listed because the set is matched against runtime
        // classes, which are always boxed, and against array component types, which may be
        // primitive.
        mSimpleTypes.add(Byte.class); 
        mSimpleTypes.add(byte.class); 
        
        mSimpleTypes.add(Short.class); 
        mSimpleTypes.add(short.class); 

        mSimpleTypes.add(Float.class); 
        mSimpleTypes.add(float.class); 

        mSimpleTypes.add(Double.class); 
        mSimpleTypes.add(double.class); 

        mSimpleTypes.add(Integer.class); 
        mSimpleTypes.add(int.class);
        
        mSimpleTypes.add(Long.class); 
        mSimpleTypes.add(long.class);
        
        // Number is abstract and no object has it as its exact class, so this entry only matches
        // as the component type of a Number[] array.
        mSimpleTypes.add(Number.class);  

        mSimpleTypes.add(Character.class); 
        mSimpleTypes.add(char.class); 


        mSimpleTypes.add(Boolean.class); 
        mSimpleTypes.add(boolean.class); 

        mSimpleTypes.add(String.class); 

        // Lets JSONObject.NULL pass through serialization unchanged.
        mSimpleTypes.add(JSONObject.NULL.getClass());
    }

    // Complex types that can be serialized to JSON.
    private static final Set<Class<?>> mComplexTypes = new HashSet<Class<?>>();
    
    static {
        mComplexTypes.add(Date.class);
        mComplexTypes.add(Location.class);

        mComplexTypes.add(Map.class);
        // Only ArrayList itself, or a direct subclass through isComplexType, counts as a list.
        // Other List implementations are rejected.
        mComplexTypes.add(ArrayList.class);

        mComplexTypes.add(JSONObject.class);
        mComplexTypes.add(JSONArray.class);

        mComplexTypes.add(IBMDataObject.class);
        
        mComplexTypes.add(IBMDataFile.class);
    }
    
    // check to see if an object type is contained in this fixed set of simple 
    // types that can be JSONObject.
    private static boolean isSimpleType(Class<?> cls){
        return mSimpleTypes.contains(cls);
    }
    
    // check to see if an object type (or its superclass) is contained in this 
    // fixed set of complex types that can be JSONObject, or is a Map.
    private static boolean isComplexType(Class<?> cls){
        // Accepts an exact match in the set, any Map implementation, or a class whose direct
        // superclass is in the set. For example, a direct subclass of IBMDataObject passes through
        // the superclass check.
        boolean isComplex = mComplexTypes.contains(cls);
        
        if (isComplex){
            return isComplex;
        }
        
        if(Map.class.isAssignableFrom(cls)) return true;

        Class<?> clazz = cls.getSuperclass();

        return mComplexTypes.contains(clazz);
    }

    // check to see if an object type is contained in this fixed set of 
    // simple & complex types that can be put in a Map<> or List<> of 
    // a JSONObject object.
    private static boolean isAllowedInMapOrList(Class<?> cls){
        
        // Simple types still need an exact class, but the four reference-like types accept
        // subclasses at any depth. Map, ArrayList, JSONObject and JSONArray are not allowed here,
        // so collections cannot nest inside a list, map or array.
        return mSimpleTypes.contains(cls) || 
                Date.class.isAssignableFrom(cls) ||
                Location.class.isAssignableFrom(cls) ||
                IBMDataObject.class.isAssignableFrom(cls) ||
                IBMDataFile.class.isAssignableFrom(cls);
    }

    /**
     * Returns the rebuilt Java value for a tagged JSONObject, or a typed array for a JSONArray of
     * tagged objects. Null returns null, and any other input comes back as it was.
     */
    protected static Object getJSONDeSerializableObject(Object object) {
        
        if (object == null){
            return null;
        }
        
        // Starting from the input means anything unrecognised, such as a string, a number or an
        // untagged JSONObject, is returned unchanged. The same holds for whatever was set before a
        // caught exception.
        Object retObject = object;
        
        try {
                
            if (object instanceof JSONObject) {
                
                String typeStr = ((JSONObject) object).optString(TYPE_STRING);

                JSONObject jObject = ((JSONObject) object).optJSONObject(BINARY_OBJECT_STRING);

                // Both placements of the Bytes tag are accepted. The writer in serializeByteArray
                // puts it only on the inner binaryObject, with no outer __type.
                if (jObject != null && (BYTE_ARRAY_TYPE_STRING.equals(typeStr)
                        || BYTE_ARRAY_TYPE_STRING.equals(jObject.optString(TYPE_STRING)))) {
                    String byteArrayString = jObject.getString(BASE64_STRING);
                    // Uses the same URL_SAFE flag as the encoder, so the '-' and '_' characters it
                    // emits decode back correctly.
                    byte[] b = Base64.decode(byteArrayString, Base64.URL_SAFE);
                    retObject = b;
                }

                // The checks are separate ifs rather than else-ifs, but a single __type value can
                // equal at most one tag, so at most one of them sets the result.
                if (DATE_TYPE_STRING.equals(typeStr)) {
                    String dateString = ((JSONObject) object).optString(DATE_VALUE_STRING);
                    synchronized (mdf_) {
                        retObject = mdf_.parse(dateString);
                    }
                }
                
                if (LOCATION_TYPE_STRING.equals(typeStr)) {
                    Location l = getDeSerializedLocation(object);
                    retObject = l;
                }
                
                if (IBMDATAOBJECT_TYPE_STRING.equals(typeStr)) {
                    retObject = getDeSerializedIBMDataObject(object);
                }
                
                if (IBMDATAFILE_TYPE_STRING.equals(typeStr)){
                    retObject = getDeSerializedIBMDataFile(object);
                }
                
            } else if (object instanceof JSONArray) {
                
                // Each typed array is sized to the whole JSONArray and created only when the first
                // element of its type appears. Element i is stored at index i, so a three-element
                // array of dates gives a Date[3].
                JSONArray jArray = (JSONArray) object;
                
                JSONObject jObject= null;

                String typeStr=null;
                
                IBMDataObject[] objArray =null;
                
                IBMDataFile[] fileArray = null;
                
                Date[] dArray = null;
                
                Location[] lArray = null;
                for (int i = 0; i < jArray.length(); i++) {
                    
                    jObject = jArray.optJSONObject(i);
                    
                    // A non-object element ends the scan at once. If it is the first element, the
                    // JSONArray itself is returned; otherwise the typed array is returned filled
                    // up to that point, with the remaining slots null.
                    if (jObject == null)
                        return retObject;
                    
                    typeStr = jObject.optString(TYPE_STRING);
                                        
                    if (IBMDATAOBJECT_TYPE_STRING.equals(typeStr)) {
                        if (objArray == null){
                            objArray = new IBMDataObject[jArray.length()];
                        }
                        
                        objArray[i] = getDeSerializedIBMDataObject(jObject);
                        
                        // retObject always points at the array of the most recently matched tag.
                        // An element whose tag matches nothing leaves its slot null.
                        retObject = objArray;
                    }
                    
                    if (DATE_TYPE_STRING.equals(typeStr)) {
                        if (dArray==null){
                            dArray = new Date[jArray.length()];
                        }
                        
                        synchronized (mdf_) {
                            dArray[i] = mdf_.parse(jObject.optString(DATE_VALUE_STRING));
                        }
                        
                        retObject = dArray;
                    }
                    
                    if (LOCATION_TYPE_STRING.equals(typeStr)) {
                        if (lArray==null){
                            lArray = new Location[jArray.length()];
                        }
                        
                        lArray[i] = getDeSerializedLocation(jObject);
                        
                        retObject = lArray;
                    }
                    
                    if (IBMDATAFILE_TYPE_STRING.equals(typeStr)) {
                        if (fileArray == null) {
                            fileArray = new IBMDataFile[jArray.length()];
                        }

                        fileArray[i] = getDeSerializedIBMDataFile(jObject);

                        retObject = fileArray;
                    }
                }
                
                return retObject;
            }
        } catch (JSONException e) {
            // Caught failures are only logged. Control then falls through to the final return,
            // which yields the input or whatever result had been built before the failure.
            Log.d(TAG, e.getMessage());
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        } catch (IBMDataException e) {
            Log.d(TAG, e.getMessage());
        } catch (IBMDataFileException e) {
            Log.d(TAG, e.getMessage());
        }
        
        return retObject;
    }

    /**
     * Rebuilds only a reference from className and objectId through
     * DataServiceObjectInternal.getSkeletalIBMDataObject. A missing key reaches it as the empty
     * string.
     */
    private static IBMDataObject getDeSerializedIBMDataObject(Object object) throws IBMDataException {

        String className = ((JSONObject) object).optString(IBMDATAOBJECT_CLASSNAME_STRING);

        String objectId = ((JSONObject) object).optString(IBMDATAOBJECT_ID_STRING);

        return DataServiceObjectInternal.getSkeletalIBMDataObject(className, objectId);
    }
    
    /**
     * Looks the identifier up in the file system of the data client manager. That manager is built
     * from the Context returned by PelmeRixConfig.getInstance(), so file references depend on that
     * configuration.
     */
    private static IBMDataFile getDeSerializedIBMDataFile(Object object) throws IBMDataException, IBMDataFileException{    
        String id = ((JSONObject) object).optString(IBMDATAFILE_IDENTIFIER);
        PelmeRixConfig config = PelmeRixConfig.getInstance();
        Context ctx = config.getContext();

        IBMDataClientManager clMgr = IBMDataClient.getManager(ctx);
        IBMDataFileSystem fileSystem = clMgr.getFileSystem();
        IBMDataFile ibmFile = fileSystem.fileWithIdentifier(id);

        return ibmFile;
    }

    
    
    /**
     * Requires a coordinates array; getJSONArray throws JSONException without it. Index 0 is
     * latitude and index 1 is longitude, and optDouble gives NaN for a missing index. The provider
     * name is null because the JSON does not record one.
     */
    private static Location getDeSerializedLocation(Object object) throws JSONException, ParseException {
        JSONArray jArray = ((JSONObject) object).getJSONArray(LOCATION_COORD);
        Location l = new Location((String) null);
        l.setLatitude(jArray.optDouble(0));
        l.setLongitude(jArray.optDouble(1));
        
        // optJSONObject returns null when time is missing, so this method needs a time object
        // shaped like the output of getSerializedDate.
        JSONObject timeJSONObj = ((JSONObject) object).optJSONObject(LOCATION_TIME);
        String dateString = timeJSONObj.optString(DATE_VALUE_STRING);
        synchronized (mdf_) {
            l.setTime(mdf_.parse(dateString).getTime());
        }

        // Optional fields are read as strings; optString returns "" when a key is absent, so each
        // setter runs only when its key is present. For example, "course":90.5 reads as "90.5" and
        // sets the bearing to 90.5f. A non-numeric value throws NumberFormatException, which none
        // of the catch blocks in getJSONDeSerializableObject handle.
        String bearing = ((JSONObject) object).optString(LOCATION_BEARING);
        if (bearing.length() > 0) {
            l.setBearing(Float.parseFloat(bearing));
        }

        String accuracy = ((JSONObject) object).optString(LOCATION_ACCURACY);
        if (accuracy.length() > 0) {
            l.setAccuracy(Float.parseFloat(accuracy));
        }

        String speed = ((JSONObject) object).optString(LOCATION_SPEED);
        if (speed.length() > 0) {
            l.setSpeed(Float.parseFloat(speed));
        }

        String altitude = ((JSONObject) object).optString(LOCATION_ALTTITUDE);
        if (altitude.length() > 0) {
            l.setAltitude(Double.parseDouble(altitude));
        }
        
        return l;
    }

    /**
     * Returns a value that can go straight into a JSONObject or JSONArray, or null when the input
     * is not supported or serialization fails. The argument must be non-null, because
     * checkAndReturnAllowedType calls getClass on it.
     */
    protected static Object getJSONSerializableObject( 
            Object object ) {

        Class<?> objectClassType = checkAndReturnAllowedType(object);

        if (objectClassType == null) {
            return null;
        }

        Object retObject = null;

        try { 

            // Array-ness is tested on the object itself, because for arrays objectClassType
            // already holds the component type; for example, int[] arrives here with int.class.
            boolean isArray = object.getClass().isArray();
            
            if(isArray){
                
                retObject = serializeArray(object, objectClassType);
                
            } else {

                retObject = serializeObject(object, objectClassType);
            }


        } catch (JSONException e) {
            
            // Errors are logged and null is returned, the same result callers get for an
            // unsupported type.
            Log.d(TAG, e.getMessage());
            
        } catch (IBMDataException e) {
            
            Log.d(TAG, e.getMessage());
        }
        
        return retObject;
    }
    
    /**
     * Returns the class to dispatch on: the exact class for simple types, the component type for
     * arrays, ArrayList.class or Map.class for collections whose contents pass,
     * IBMDataObject.class for data objects, the object's own class for other complex types, and
     * null when the object cannot be serialized.
     */
    private static Class<?> checkAndReturnAllowedType(Object object){
    
        Class<?> objectClassType = object.getClass();
        
        if(isSimpleType(objectClassType)){
            return objectClassType;
        } 

        if(objectClassType.isArray()){
            // For example, Date[] yields Date.class, while int[][] yields int[].class, which
            // isAllowedInMapOrList rejects, so nested arrays are refused.
            objectClassType = objectClassType.getComponentType();
            if (isAllowedInMapOrList(objectClassType)){
                return objectClassType;
            } else {
                return null;
            }
        }
        
        if(isComplexType(objectClassType)){
            
            if (object instanceof ArrayList <?>){
                ArrayList <?> arrayList = (ArrayList <?>)object;
                Iterator <?> it = arrayList.iterator(); 
                boolean isArrayListSerializable = true;
                // Every element is visited even after a failure. An empty list passes and later
                // serializes to an empty JSONArray.
                while(it.hasNext()){
                    
                    Object obj = it.next();
                    if (obj == null || ! isAllowedInMapOrList(obj.getClass())){
                        isArrayListSerializable = false;
                    }
                }
                if (isArrayListSerializable){
                    return ArrayList.class;
                } else {
                    return null;
                }

            } else if(Map.class.isAssignableFrom(object.getClass())){
                
                boolean isMapSerializable = true;
                // only maps with String keys and allowed value types supported.
                Map <?, ?> map = (Map <?,?>)object;
                java.util.Set<?> s = map.entrySet();
                Iterator <?> it = s.iterator(); 
                while(it.hasNext()){
                    Map.Entry <?,?> entry = (Map.Entry<?, ?>) it.next();
                    Object key = entry.getKey();

                    // A key passes only if its class is assignable from String, which in practice
                    // means a String key. This is what makes the (String) cast in
                    // serializeObject's Map branch hold.
                    if(key == null || !key.getClass().isAssignableFrom(String.class)){
                        isMapSerializable = false;
                    }
                    
                    Object value = entry.getValue();
                    if(value == null || ! isAllowedInMapOrList(value.getClass())){
                        isMapSerializable = false;
                    }
                }
                
                if(isMapSerializable){
                    return Map.class;
                } else {
                    return null;
                }

            } else if (object instanceof IBMDataObject){
            // special case IBMDataObjects.
                return IBMDataObject.class; 
                
            } else {
            // some complex type like JSONObject.
                return objectClassType;
            }
        } else {
        // complex type not found
            return null;
        }
    }
    
    /**
     * The branch order sets precedence: simple types are returned as they are before any other
     * check. Map values are serialized recursively using each value's runtime class. Any class
     * that reaches the final else causes an IBMDataException.
     */
    private static Object serializeObject(Object object, Class<?> objectClassType) 
            throws IBMDataException, JSONException{

        if(mSimpleTypes.contains(objectClassType)){
            return object;
            
        } else if(Date.class.isAssignableFrom(objectClassType)){
            return getSerializedDate(object);
            
        } else if(Location.class.isAssignableFrom(objectClassType)){
            return getSerializedLocation(object);
            
        } else if(Map.class.isAssignableFrom(objectClassType)){
            @SuppressWarnings("rawtypes")
            JSONObject jObj = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                Object value = entry.getValue();
                // For example, a map with an Integer value 3 under "n" and a Date under "d"
                // becomes {"n":3,"d":{"__type":"Date","iso":...}}.
                jObj.put((String) entry.getKey(), serializeObject(value, value.getClass()));
            }
            return jObj;
            
        }else if(JSONObject.class.isAssignableFrom(objectClassType) || JSONArray.class.isAssignableFrom(objectClassType)){
            return object;
            
        } else if(ArrayList.class.isAssignableFrom(objectClassType)){
        
            JSONArray jsonArray = new JSONArray();
            
            ArrayList <?> al = (ArrayList<?>) object;
            
            // Each element is dispatched by its runtime class, and anything else, such as an
            // Integer or a String, is stored as it is. Null elements cannot reach this loop,
            // because checkAndReturnAllowedType rejects lists that contain them.
            for(int i=0; i<al.size(); i++){
                Object arrayListObj = al.get(i); 
                if(Date.class.isAssignableFrom(arrayListObj.getClass())){
                
                    jsonArray.put(getSerializedDate(arrayListObj));
                
                } else if(Location.class.isAssignableFrom(arrayListObj.getClass())){

                    jsonArray.put(getSerializedLocation(arrayListObj));
                
                } else if(IBMDataObject.class.isAssignableFrom(arrayListObj.getClass())){
                
                    jsonArray.put(getSerializedIBMDataObject(arrayListObj));
                } else if(IBMDataFile.class.isAssignableFrom(arrayListObj.getClass())){
                
                    jsonArray.put(getSerializedIBMFileObject(arrayListObj));
                } else
                    jsonArray.put(arrayListObj);
            }
            
            return jsonArray;
            
        } else if(IBMDataObject.class.isAssignableFrom(objectClassType)){
            
            return getSerializedIBMDataObject(object);
        
        } else if(IBMDataFile.class.isAssignableFrom(objectClassType)){
        
            return getSerializedIBMFileObject(object);
        } 
        else {

            // getJSONSerializableObject catches this exception, logs it and returns null.
            throw new IBMDataException("Unable to serialize object to JSON");
        }
    }
    
    /**
     * Produces {"__type":"Pointer<IBMDataObject>","className":...,"objectId":...}. putOpt skips
     * null values, so an object without an id gets no objectId key, and the reader then sees "".
     */
    private static Object getSerializedIBMDataObject(Object object) throws JSONException{

        JSONObject jObject = new JSONObject();
        IBMDataObject ibmDataObj = (IBMDataObject)object;
        
        jObject.putOpt(TYPE_STRING, IBMDATAOBJECT_TYPE_STRING);
        jObject.putOpt(IBMDATAOBJECT_CLASSNAME_STRING, ibmDataObj.getClassName());
        jObject.putOpt(IBMDATAOBJECT_ID_STRING, ibmDataObj.getInternal().getObjectId());
        
        return jObject;
    }
    
    /**
     * Produces {"__type":"Pointer<IBMDataFile>","identifier":...}; a null identifier is left out
     * by putOpt.
     */
    private static Object getSerializedIBMFileObject(Object object) throws JSONException {

        JSONObject jObject = new JSONObject();
        IBMDataFile ibmDataObj = (IBMDataFile) object;

        jObject.putOpt(TYPE_STRING, IBMDATAFILE_TYPE_STRING);
        String id = ibmDataObj.getIdentifier();
        jObject.putOpt(IBMDATAFILE_IDENTIFIER, id);

        return jObject;
    }
    
	/**
	 * Produces a Location-tagged object with coordinates [latitude, longitude], a nested date
	 * under time, and each optional field that the Location reports having.
	 */
	private static Object getSerializedLocation(Object object) throws JSONException {

        JSONObject jObject = new JSONObject();
        jObject.putOpt(TYPE_STRING, LOCATION_TYPE_STRING);
        Location l = (Location)object;
        JSONArray jArray = new JSONArray();
        jArray.put(l.getLatitude());
        jArray.put(l.getLongitude());
        
        jObject.putOpt(LOCATION_COORD, jArray);
        
        // The time in milliseconds is wrapped in a Date so it is written with the same tagged
        // format and shared formatter as any other date.
        Date d = new Date(l.getTime());
        jObject.putOpt(LOCATION_TIME, getSerializedDate(d));
        
        // Each optional field is written only when the Location has it, which matches the
        // empty-string checks in getDeSerializedLocation.
        if(l.hasAccuracy()){
            jObject.putOpt(LOCATION_ACCURACY, l.getAccuracy());
        }
        
        if(l.hasBearing()){
            jObject.putOpt(LOCATION_BEARING, l.getBearing());
        }
        
        if(l.hasSpeed()){
            jObject.putOpt(LOCATION_SPEED, l.getSpeed());
        }

        if(l.hasAltitude()){
            jObject.putOpt(LOCATION_ALTTITUDE, l.getAltitude());
        }
        
        return jObject;
    }
    
    /**
     * Produces {"__type":"Date","iso":formatted}, formatted by the shared mdf_ in the device's
     * default locale.
     */
    private static Object getSerializedDate(Object object) throws JSONException {
        
        JSONObject jObject = new JSONObject();
        Date d = (Date)object;
        
        jObject.putOpt(TYPE_STRING, DATE_TYPE_STRING);
        synchronized (mdf_) {
            jObject.putOpt(DATE_VALUE_STRING, mdf_.format(d));
        }
        
        return jObject;
    }

    /**
     * Dispatches on the canonical name of the component type, such as "int" for int[] or
     * "java.lang.Integer" for Integer[], so an Integer[] never matches the Number branch. The
     * reference types at the end are matched with isAssignableFrom instead.
     */
    private static Object serializeArray(Object object, Class<?> objectClassType) 
            throws JSONException,IBMDataException {
    
        JSONArray jArray = new JSONArray();
        // Used only by the two byte branches, which return this wrapper object instead of a
        // JSONArray.
        JSONObject jObject = new JSONObject();
        String clsName = objectClassType.getCanonicalName();        

        if(String.class.getCanonicalName().equals(clsName)){
            for (final String s : (String[])object) {
                jArray.put(s);
            }
            return jArray;
        }
        
        if(Number.class.getCanonicalName().equals(clsName)){
            int i=0;
            for (final Number n : (Number[])object) {
                // Indexed puts fill the array in order from index 0, giving the same result as
                // appending.
                jArray.put(i++,n);
            }
            return jArray;
        }

    	if(byte.class.getCanonicalName().equals(clsName)){

            byte [] barray= (byte[])object;
            // For example, the bytes {1,2,3} become
            // {"binaryObject":{"__type":"Bytes","base64":"AQID"}}.
            jObject = serializeByteArray(jObject, barray);
            return jObject;
        }
    	
    	if(Byte.class.getCanonicalName().equals(clsName)){
            
            // Each Byte is unboxed, so a null element throws NullPointerException. That exception
            // is not among those caught by getJSONSerializableObject.
            byte [] barray= toPrimitiveByteArray((Byte[])object);
            jObject = serializeByteArray(jObject, barray);
            return jObject;
        }

    	if(char.class.getCanonicalName().equals(clsName)){
            for (final char c : (char[])object) {
                // Each char becomes a one-letter string, so {'a','b'} becomes ["a","b"].
                jArray.put(String.valueOf(c));
            }
            return jArray;
        }

        if(Character.class.getCanonicalName().equals(clsName)){
            for (final Character c : (Character[])object) {
                jArray.put(String.valueOf(c));
            }
            return jArray;
        }
    	
    	if(float.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final float f : (float[])object) {
                // Each float is widened to double by JSONArray's put(int, double).
                jArray.put(i++,f);
            }
            return jArray;
        }
    	if(Float.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Float f : (Float[])object) {
                // The cast unboxes each element, so a null element throws NullPointerException.
                // The same applies to the Short, Integer, Long and Boolean branches below.
                jArray.put(i++,(float)f);
            }
            return jArray;
        }

        if(Double.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Double d : (Double[])object) {
                jArray.put(i++,d);
            }
            return jArray;
        }

        if(double.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final double d : (double[])object) {
                jArray.put(i++,d);
            }
            return jArray;
        }
        
    	if(short.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final short s : (short[])object) {
                jArray.put(i++,s);
            }
            return jArray;
        }
        
    	if(Short.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Short s : (Short[])object) {
                // Each Short is unboxed and widened to int for JSONArray's put(int, int).
                jArray.put(i++,(int)s);
            }
            return jArray;
        }
    	
    	if(Integer.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Integer ii : (Integer[])object) {
                jArray.put(i++,(int)ii);
            }
            return jArray;
        }
        
    	if(int.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final int s : (int[])object) {
                jArray.put(i++,s);
            }
            return jArray;
        }

    	if(Long.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Long l : (Long[])object) {
                jArray.put(i++,(long)l);
            }
            return jArray;
        }

        if(long.class.getCanonicalName().equals(clsName)){
            int i=0;
            for (final long l : (long[])object) {
                jArray.put(i++,l);
            }
            return jArray;
        }

    	if(Boolean.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final Boolean b : (Boolean[])object) {
                jArray.put(i++,(boolean)b);
            }
            return jArray;
        }

    	if(boolean.class.getCanonicalName().equals(clsName)){
    		int i=0;
            for (final boolean b : (boolean[])object) {
                jArray.put(i++,b);
            }
            return jArray;
        }       

    	// Each element becomes its own tagged date object, so Date[] and Date subclass arrays
    	// round-trip through the JSONArray branch of getJSONDeSerializableObject.
    	if(Date.class.isAssignableFrom(objectClassType)){
            for (final Date d : (Date[])object) {
                jArray.put(getSerializedDate(d));
            }
            return jArray;
    	}
    	
    	if(objectClassType.isAssignableFrom(Location.class)){
            for (final Location l : (Location[])object) {
                jArray.put(getSerializedLocation(l));
            }
            return jArray;
    	}

    	if(IBMDataObject.class.isAssignableFrom(objectClassType)){
            for (final IBMDataObject ibmDataObj : (IBMDataObject[])object) {
                jArray.put(getSerializedIBMDataObject(ibmDataObj));
            }
            return jArray;
    	}
    	
    	if(IBMDataFile.class.isAssignableFrom(objectClassType)){
            for (final IBMDataFile ibmDataFile : (IBMDataFile[])object) {
                jArray.put(getSerializedIBMFileObject(ibmDataFile));
            }
            return jArray;
        }

        
    	// getJSONSerializableObject catches this exception, logs it and returns null.
    	throw new IBMDataException("LogError: Unable to serialize Object to JSON: " + object);
    }
    
	/**
	 * Stores the base64 text in an inner object tagged Bytes under binaryObject and returns the
	 * same outer object it was given. URL_SAFE encoding uses '-' and '_' in place of '+' and '/'.
	 */
	private static JSONObject serializeByteArray(JSONObject jObject, byte[] barray) 
    		throws JSONException{
    
        JSONObject innerJSONObject = new JSONObject();
        
        innerJSONObject.put("__type",BYTE_ARRAY_TYPE_STRING);
        innerJSONObject.put("base64", Base64.encodeToString(barray, Base64.URL_SAFE));
        
        jObject.put(BINARY_OBJECT_STRING, innerJSONObject);
        
        return jObject;
    }
    
    /**
     * Collects the non-static fields declared directly on the runtime class, keyed by name in the
     * order getDeclaredFields returns them. Inherited fields are not included.
     */
    private static LinkedHashMap<String,Field> getDeclaredFields(Object object) {
        LinkedHashMap <String,Field> classFieldInfo = new LinkedHashMap <String,Field>();
        
        Class<?> cls = object.getClass();
        
        Field[] classFields;
        
        try { 
           classFields = cls.getDeclaredFields();
           
           for( Field field : classFields ) { 

        	   // skip static fields
               if ((field.getModifiers() &  Modifier.STATIC) == 0){

                   if (!field.isAccessible()) { 
    
                       try {
    
                           // If setAccessible fails, the failure is logged and the field is still
                           // added to the map.
                           field.setAccessible(true); 
                       
                       } catch (Exception e) { 
    
                           Log.d(TAG ,"getDeclaredFields->Exception: "+e);
                       } 
                   }
                   
                   classFieldInfo.put(field.getName(), field); 
               }
            } 
       } catch(Exception e) { 
           // If reflection fails as a whole, the map is returned with whatever fields were
           // collected before the failure.
           Log.d(TAG ,"getDeclaredFieldsForClass->Exception: " + e );
       }
        return classFieldInfo;
    }
	
	/**
	 * Unboxes each element into a new primitive array of the same length, so a null element throws
	 * NullPointerException.
	 */
	private static byte[] toPrimitiveByteArray(Byte[] wrappedArray)
    {
        byte[] array = new byte[wrappedArray.length];
        for (int i = 0; i < wrappedArray.length; i++)
        {
            array[i] = wrappedArray[i];
        }
        return array;
    }

}
