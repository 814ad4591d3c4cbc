/*
 * Converts values between Java objects and org.json structures in both directions. Serialization
 * enters at getJSONSerializableObject: checkAndReturnAllowedType decides whether a value is
 * supported and which class to dispatch on, then serializeArray or serializeObject builds the
 * JSON, and most non-primitive values become JSONObjects tagged with a "__type" marker.
 * Deserialization enters at getJSONDeSerializableObject, which reads that marker on a JSONObject,
 * or on each element of a JSONArray, and rebuilds dates, locations, byte arrays, data object and
 * file references, and geometries. The only shared state is the two static type sets, which the
 * static initializer fills and every later call only reads.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMDataClient;
import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.geo.IBMGeometry;
import com.ibm.mobile.services.data.geo.IBMLineString;
import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPolygon;
import com.ibm.mobile.services.data.internal.utils.Messages;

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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaasJSONSerialization {
	
	private static final String TAG = MBaasJSONSerialization.class.getSimpleName();

	/**
	 * Marker key. Serialized dates, locations, byte arrays, data object and file references, and
	 * geometries carry it, and deserialization chooses its branch from its value.
	 */
	private static final String TYPE_STRING = "__type";
	/**
	 * Key of the formatted date string, both in a standalone Date object and in the nested time
	 * object of a Location.
	 */
	private static final String DATE_VALUE_STRING = "iso";
	// Location specific strings
	private static final String LOCATION_COORD = "coordinates";
	private static final String LOCATION_TIME = "time";
	private static final String LOCATION_ACCURACY = "horizontalAccuracy";
	/**
	 * Bearing is written and read under this key, so both directions must keep using the same
	 * constant.
	 */
	private static final String LOCATION_BEARING = "course";
	private static final String LOCATION_SPEED = "speed";
	private static final String LOCATION_ALTTITUDE = "altitude";

	/**
	 * Marker for a reference to a data object; only its class name and object id travel, under the
	 * two keys below.
	 */
	private static final String IBMDATAOBJECT_TYPE_STRING = "Pointer<IBMDataObject>";
	private static final String IBMDATAOBJECT_ID_STRING ="objectId";
	private static final String IBMDATAOBJECT_CLASSNAME_STRING ="className";

	private static final String IBMGEOMETRY_TYPE_STRING = "Geometry";

	private static final String IBMDATAFILE_TYPE_STRING = "Pointer<IBMDataFile>";
	/**
	 * Key of the file reference; deserialization resolves the file through the file system by this
	 * value.
	 */
	private static final String IBMDATAFILE_IDENTIFIER ="identifier"; 

	/**
	 * Byte arrays are not written as JSON arrays but as {"__type":"Bytes","base64":"..."} objects.
	 */
	private static final String BYTE_ARRAY_TYPE_STRING = "Bytes";
	private static final String BINARY_OBJECT_STRING = "binaryObject";
	private static final String BASE64_STRING = "base64";
	
	private static final String DATE_TYPE_STRING = "Date";
	private static final String LOCATION_TYPE_STRING = "Location";

	/**
	 * Used by getSerializedDate to write dates and by getDeSerializedLocation to read a Location's
	 * time, so both sides share one layout.
	 */
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ";


	/**
	 * Matched by exact class only, so boxed and primitive classes are both listed; the primitive
	 * ones are needed because array component types such as int.class are checked against this
	 * set.
	 */
	@SuppressWarnings("rawtypes")
	private static final Set<Class> mSimpleTypes = new HashSet<Class>();
	/**
	 * Also matched by exact class in isComplexType, which then adds a Map/IBMDataFile subtype
	 * check and a one-level superclass check.
	 */
	@SuppressWarnings("rawtypes")
	private static final Set<Class> mComplexTypes;


	static {
		// Add supported simple data types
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
		mSimpleTypes.add(Number.class);
		mSimpleTypes.add(Character.class);
		mSimpleTypes.add(char.class);
		mSimpleTypes.add(Boolean.class);
		mSimpleTypes.add(boolean.class);
		mSimpleTypes.add(String.class);
		// The JSON null sentinel counts as simple, so serializeObject returns it unchanged instead
		// of rejecting it.
		mSimpleTypes.add(JSONObject.NULL.getClass()); 

		// Add supported complex data types that are part of SDK

		mComplexTypes = new HashSet<Class>();
		mComplexTypes.add(Date.class);
		mComplexTypes.add(Location.class);
		// Exact entries only; HashMap and other Map implementations are accepted by the
		// isAssignableFrom check in isComplexType, not by this entry.
		mComplexTypes.add(Map.class);
		mComplexTypes.add(ArrayList.class);
		mComplexTypes.add(JSONObject.class);
		mComplexTypes.add(JSONArray.class);

		mComplexTypes.add(IBMDataObject.class);
		mComplexTypes.add(IBMDataFile.class);
		mComplexTypes.add(IBMPolygon.class);
		mComplexTypes.add(IBMPoint.class);
		mComplexTypes.add(IBMLineString.class);

	}

	/**
	 * Exact-class lookup: a subclass of Number other than the listed wrappers is not simple.
	 */
	private static boolean isSimpleType(Class<?> cls)
	{
		return mSimpleTypes.contains(cls);
	}

	/**
	 * Three checks in order: exact membership, any Map or IBMDataFile subtype, then the direct
	 * superclass. A class two levels below a listed type, for example a subclass of a subclass of
	 * Date, returns false.
	 */
	private static boolean isComplexType(Class<?> cls)
	{
		// Check if set contains the base class
		boolean isComplex = mComplexTypes.contains(cls);
		if (isComplex)
		{
			return isComplex;
		}
		// Next Check if the class type is a Map or a file, if so return true 
		if (Map.class.isAssignableFrom(cls) || IBMDataFile.class.isAssignableFrom(cls)) {
			return true;
		}
		// Now that we failed to determine if the object is complex and not an instance of Map
		// look at the direct super-class of the class.
		Class<?> clazz = cls.getSuperclass();
		return mComplexTypes.contains(clazz);
	}

	/**
	 * Narrower rule for elements of arrays, lists and map values: simple types by exact class,
	 * plus Date, Location, IBMDataObject and IBMDataFile including subclasses. Nested maps, lists,
	 * JSON values and geometries are rejected as elements.
	 */
	private static boolean isAllowedInMapOrList(Class<?> cls) {
		return mSimpleTypes.contains(cls) ||
				Date.class.isAssignableFrom(cls) || 
				Location.class.isAssignableFrom(cls) ||
				IBMDataObject.class.isAssignableFrom(cls) ||
				IBMDataFile.class.isAssignableFrom(cls); 

	}




	/**
	 * Returns the input unchanged unless it is a tagged JSONObject or a JSONArray of tagged
	 * objects. Null input returns null with an error logged. The listed checked exceptions are
	 * caught and logged, and the method then returns whatever retObject held at that point: the
	 * input or a partly filled typed array.
	 */
	public static Object getJSONDeSerializableObject (Object object) {
		if (object == null ) {
			IBMLogger.e(TAG, "Deserializable object is null");
			return null;
		}
	
		Object retObject = object;
		// check if this object is an instance of JSONObject or JSONArray
		try {
		if (object instanceof JSONObject)
		{
			JSONObject jObject =  (JSONObject) object;
			// When the marker is absent, no branch below matches, and the object is returned
			// unchanged.
			String typeStr = jObject.optString(TYPE_STRING);	
			if (BYTE_ARRAY_TYPE_STRING.equals(typeStr)) 	
			{
				String byteArrayString = jObject.getString(BASE64_STRING);

				// Base64.DEFAULT matches the flag used by serializeByteArray, so byte arrays
				// round-trip.
				byte[] b = Base64.decode(byteArrayString, Base64.DEFAULT);
				retObject = b;
			}
			else if (DATE_TYPE_STRING.equals(typeStr)) {

				String dateString = ((JSONObject) object).optString(DATE_VALUE_STRING);

				// transformTime already falls through the other three parsers internally, so these
				// nested attempts repeat them. If all of them fail, ms stays 0 and the result is
				// new Date(0) rather than an exception.
				long ms = 0;
				try {
					ms = transformTime(dateString);
				} catch (Exception e) {
					try {
						ms = transformTimeAndroid(dateString);
					} catch (Exception e2) {
						try {
							ms = transformTimeAndroid2(dateString);
						} catch (Exception e1) {
							try {
								ms = transformTimeStrip(dateString);
							} catch (Exception e3) {
								IBMLogger.e(TAG, "Failed to parse Date object", e3);
								ms = 0;
							}
						}
					}
				}
				
				retObject = new Date(ms);
			}
			else if (LOCATION_TYPE_STRING.equals(typeStr)) {
				Location l = getDeSerializedLocation(object);
				retObject = l;
			}
			else if (IBMDATAOBJECT_TYPE_STRING.equals(typeStr))
			{
				retObject = getDeSerializedIBMDataObject(object);				
			} 
			// The marker strings differ, so at most one branch matches even though these are
			// separate if statements rather than else-ifs.
			if (IBMDATAFILE_TYPE_STRING.equals(typeStr)) {
				retObject = getDeSerializedIBMDataFile(object);				
			}  
			if (IBMGEOMETRY_TYPE_STRING.equals(typeStr)) {
				// Yields null when the geometry type is unknown or missing, so the caller then
				// receives null instead of the input.
				retObject = getDeSerializedIBMGeometry(object);
			}

		}
		else if (object instanceof JSONArray)
		{
			// Each typed result array is allocated at the full input length on the first element
			// with its marker. Elements are stored at the same index i they had in the JSON array.
			JSONArray jArray = (JSONArray) object;
			JSONObject jObject = null;
			String typeStr = null;
			IBMDataObject []objArray = null;
			IBMDataFile []fileArray = null;
			Date []dArray = null;
			Location [] lArray = null;
			for (int i=0; i<jArray.length(); i++) {				
				jObject = jArray.optJSONObject(i);
				// optJSONObject returns null for a non-object element such as a number or string,
				// so an array of plain values comes back unchanged. A later non-object element
				// stops the loop with what was built so far.
				if (jObject == null) {
					// Return the current array
					return retObject;
				}
				typeStr = jObject.optString(TYPE_STRING);
				if (IBMDATAOBJECT_TYPE_STRING.equals(typeStr)) {
					if (objArray == null) {
						objArray = new IBMDataObject[jArray.length()];
					}
					objArray[i] = getDeSerializedIBMDataObject(jObject);
					retObject = (Object)objArray;
				} 
				if (DATE_TYPE_STRING.equals(typeStr)) {
					if (dArray == null) {
						dArray = new Date[jArray.length()];
					}
					try {
						// Array dates use only transformTime and its internal fallbacks. A failure
						// is rethrown as a ParseException whose error offset is the element index,
						// and the catch below logs it.
						dArray[i] = new Date(transformTime(jObject.optString(DATE_VALUE_STRING)));
					} catch (Exception e) {
						throw new ParseException(String.valueOf(e.getMessage()), i);
					}
					retObject = (Object)dArray;
				}
				if (LOCATION_TYPE_STRING.equals(typeStr)) {
					if (lArray == null) {
						lArray = new Location[jArray.length()];
					}
					lArray[i] = getDeSerializedLocation(jObject);
					retObject = (Object)lArray;
				}
				if (IBMDATAFILE_TYPE_STRING.equals(typeStr)) { 
					if (fileArray == null) {
						fileArray = new IBMDataFile[jArray.length()];
					}
					fileArray[i] = getDeSerializedIBMDataFile(jObject);
					retObject = (Object)fileArray;
				}
				
			}			
			
		}
		} catch (JSONException e) {
			// Logged at debug level only; the caller cannot tell a failed conversion from an
			// untouched input except by the returned type.
			IBMLogger.d(TAG, e.getMessage());
		} catch (ParseException e) {
			IBMLogger.d(TAG, e.getMessage());
		} catch (IBMDataException e) {
			IBMLogger.d(TAG, e.getMessage());
		}catch (IBMDataFileException e) {
			IBMLogger.d(TAG, e.getMessage());
		}

		return retObject;
	}

	
	/**
	 * Missing keys give empty strings through optString; the result is a skeleton that carries
	 * only identity, not field values.
	 */
	private static IBMDataObject getDeSerializedIBMDataObject (Object object) throws IBMDataException {		
		String className = ((JSONObject)object).optString(IBMDATAOBJECT_CLASSNAME_STRING);
		String objectId = ((JSONObject)object).optString(IBMDATAOBJECT_ID_STRING);
		
		return DataServiceObjectInternal.getSkeletalIBMDataObject(className, objectId);
	}

	
	/**
	 * Resolves the identifier through the Context held by the IBMBluemixConfig singleton, then the
	 * data client manager's file system.
	 */
	private static IBMDataFile getDeSerializedIBMDataFile (Object object) throws IBMDataException, IBMDataFileException {	
		String id = ((JSONObject)object).optString(IBMDATAFILE_IDENTIFIER);

		IBMBluemixConfig config = IBMBluemixConfig.getInstance();

		Context ctx = config.getContext();
		IBMDataClientManager clientManager = IBMDataClient.getManager(ctx);
		IBMDataFileSystem fileSystem = clientManager.getFileSystem();

		IBMDataFile ibmFile = fileSystem.fileWithIdentifier(id);
	
		return ibmFile;
	}

	/**
	 * Reverses getSerializedLocation. The coordinates array holds [latitude, longitude] and must
	 * exist, or getJSONArray throws JSONException. The time is read from the nested Date object's
	 * "iso" string with ISO_FORMAT, and a parse failure raises ParseException to the caller.
	 */
	private static Location getDeSerializedLocation (Object object) throws JSONException, ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_FORMAT, Locale.getDefault());

		JSONArray jArray = ((JSONObject)object).getJSONArray(LOCATION_COORD);
		// A null provider is passed because the JSON carries no provider name.
		Location l = new Location((String)null);
		// optDouble yields NaN when an index is absent.
		l.setLatitude(jArray.optDouble(0));
		l.setLongitude(jArray.optDouble(1));

		JSONObject  timeJSONObj = ((JSONObject)object).optJSONObject(LOCATION_TIME); 
		String dateString = timeJSONObj.optString(DATE_VALUE_STRING);
		// Create a date object for the date string 
		l.setTime(dateFormat.parse(dateString).getTime());

		String bearing = ((JSONObject)object).optString(LOCATION_BEARING);
		// optString turns the numbers written by getSerializedLocation into text, for example
		// accuracy 5.0 becomes "5.0", which parseFloat reads back. Absent keys give an empty
		// string and the setter is skipped.
		if (bearing.length() > 0) {
			l.setBearing(Float.parseFloat(bearing));
		}
		String accuracy = ((JSONObject)object).optString(LOCATION_ACCURACY);
		if (accuracy.length() > 0) {
			l.setAccuracy(Float.parseFloat(accuracy));
		}
		String speed  = ((JSONObject)object).optString(LOCATION_SPEED);
		if (speed.length() > 0) { 
			l.setSpeed(Float.parseFloat(speed));
		}
		String altitude  = ((JSONObject)object).optString(LOCATION_ALTTITUDE);
		if (altitude.length() > 0) {
			l.setAltitude(Double.parseDouble(altitude));
		}

		return l;
	}
	
	/**
	 * Chooses the class from the GeoJSON "type" member. Any other type is logged and returns null,
	 * and a missing "type" raises JSONException, which is also logged and returns null.
	 */
	private static IBMGeometry getDeSerializedIBMGeometry (Object object) {	
		JSONObject geoJSON = (JSONObject)object;
		try {
			String type = geoJSON.getString("type");
			if (type.equals("Polygon")) {
				return new IBMPolygon(geoJSON);
			}
			if (type.equals("Point")) {
				return new IBMPoint(geoJSON);
			}
			if (type.equals("LineString")) {
				return new IBMLineString(geoJSON);
			}
			IBMLogger.e(TAG, String.format(Messages.errorInvalidGeometry, type)); 
			return null;
		} catch (JSONException e) {
			IBMLogger.e(TAG, e.getMessage());
			return null;
		}	
	}

	/**
	 * Entry point for serialization. It returns null both when the value's type is not supported
	 * and when serialization throws JSONException or IBMDataException, so null covers every
	 * failure.
	 */
	protected static Object getJSONSerializableObject (Object object){

		// Retrieve the object's class type. If not serializable return null
		Class<?> objectClassType = checkAndReturnAllowedType(object);
		if (objectClassType == null)
		{
			return null;
		}

		Object retObject = null;

		try {

			// Tested on the object itself because for arrays objectClassType is already the
			// component type.
			boolean isArray = object.getClass().isArray();
			if (isArray)
			{	
				retObject = serializeArray(object, objectClassType);	
			}
			// Object is not an array 
			else
			{  			
				retObject = serializeObject(object, objectClassType);					  
			}
		} catch (JSONException e) {			
			IBMLogger.d(TAG, e.getMessage());
		} catch (IBMDataException e) {			
			IBMLogger.d(TAG, e.getMessage());
		}

		return retObject;
	}

	/**
	 * Returns the class to dispatch on, or null if unsupported. That is the object's own class for
	 * simple and other complex types, the component type for arrays, and ArrayList.class,
	 * Map.class or IBMDataObject.class for lists, maps and data objects, so serializeObject picks
	 * the matching branch.
	 */
	private static Class<?> checkAndReturnAllowedType(Object object) {

		Class<?> objectClassType = object.getClass();

		if (isSimpleType(objectClassType)) {
			return objectClassType;
		}
		else if (objectClassType.isArray())
		{
			// Check if the component type of array allowed 
			objectClassType = objectClassType.getComponentType();
			// For example, int[] gives int.class and is allowed, while Map[] is rejected because
			// Map is not allowed as an element.
			if (isAllowedInMapOrList(objectClassType)) {
				return objectClassType;
			}
			else {
				return null;
			}
		}
		// Not a simple type
		else if (isComplexType(objectClassType)) {   
			// Every element is checked without stopping early. One null or disallowed element
			// rejects the whole list, and an empty list is accepted.
			if (object instanceof ArrayList)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Object> arrayList = (ArrayList) object;
				Iterator<Object> it = arrayList.iterator(); 
				boolean isArrayListSerializable = true; 

				while (it.hasNext()) {
					Object obj = it.next();
					if (obj == null || isAllowedInMapOrList(obj.getClass()) == false)
					{
						isArrayListSerializable = false;
					}
				}
				if (isArrayListSerializable) {
					return ArrayList.class;
				} else {
					return null;
				}
			}
			else if (Map.class.isAssignableFrom(object.getClass())) {
				boolean isMapSerializable = true;
				// First check to see if the Key is of type String and the Value is int the list of acceptable values

				Set<Map.Entry<Object, Object>> entrySet = ((Map<Object, Object>)object).entrySet();
				for (Map.Entry<Object, Object> entry : entrySet)
				{
					Object key = entry.getKey();
					if (key == null || !key.getClass().isAssignableFrom(String.class))
					{
						isMapSerializable = false;
					}
					Object value = entry.getValue();
					if (value == null || isAllowedInMapOrList(value.getClass()) == false) {
						isMapSerializable = false;
					}

				}
				if (isMapSerializable) {
					return Map.class;
				} else {
					return null;
				}
			}

			else if (object instanceof IBMDataObject) {
				return IBMDataObject.class;
			}
			else { 
				return objectClassType;
			}
		}
		return null;
	}


	/**
	 * Branch order matters: simple types pass through untouched, and the first assignable branch
	 * wins. A class that reaches the end with no match throws IBMDataException, which
	 * getJSONSerializableObject turns into null.
	 */
	private static Object serializeObject(Object object, Class<?> objectClassType) throws IBMDataException, JSONException {
		if (mSimpleTypes.contains(objectClassType)) {
			return object;
		}
		else if (Date.class.isAssignableFrom(objectClassType)) {
			return getSerializedDate(object);
		}
		else if (Location.class.isAssignableFrom(objectClassType)) {
			return getSerializedLocation(object);
		}
		else if (Map.class.isAssignableFrom(objectClassType)) {
			@SuppressWarnings("unchecked")
			Map<String, ? extends Object> map = (Map<String, ? extends Object>) object;
			JSONObject jObj = new JSONObject();
			for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
				Object value = entry.getValue();
				// Recurses with the value's own class, so a Date value becomes a tagged Date
				// object and a simple value is copied through.
				jObj.put(entry.getKey(), serializeObject(value, value.getClass()));
			}
			return jObj;
		}
		else if (JSONObject.class.isAssignableFrom(objectClassType)) {
			return object;
		}
		else if (JSONArray.class.isAssignableFrom(objectClassType)) {
			return object;
		}
		else if (ArrayList.class.isAssignableFrom(objectClassType)) {
			JSONArray jsonArray = new JSONArray();
			@SuppressWarnings("unchecked")
			ArrayList<Object> al = (ArrayList<Object>)object;
			for (int i=0; i<al.size(); i++) {
				Object arrayListObj = al.get(i);
				// Elements are non-null here because checkAndReturnAllowedType rejects lists
				// containing null.
				if (Date.class.isAssignableFrom(arrayListObj.getClass())) {
					jsonArray.put(getSerializedDate(arrayListObj));
				} else if(Location.class.isAssignableFrom(arrayListObj.getClass())) {
					jsonArray.put(getSerializedLocation(arrayListObj));
				} else if(IBMDataObject.class.isAssignableFrom(arrayListObj.getClass())) {
					jsonArray.put(getSerializedIBMDataObject(arrayListObj));     				 
				} else if (IBMDataFile.class.isAssignableFrom(arrayListObj.getClass())) {
					jsonArray.put(getSerializedIBMFileObject(arrayListObj));				
				} else {
					// Simple elements go in as they are.
					jsonArray.put(arrayListObj);
				}

			} 
			return jsonArray;
		}
		else if (IBMDataObject.class.isAssignableFrom(objectClassType)) {
			return getSerializedIBMDataObject(object);
		}	
		else if (IBMDataFile.class.isAssignableFrom(objectClassType)) {
			return getSerializedIBMFileObject(object);
		}
		else if (IBMGeometry.class.isAssignableFrom(objectClassType)) {
			return getSerializedIBMGeometryObject(object);
		}
		else {
			throw new IBMDataException("Unable to serialize object to JSON");
		}
		
	}


	/**
	 * Adds the marker next to the GeoJSON "type" member, so deserialization first routes on
	 * "__type" and then picks the geometry class from "type".
	 */
	private static Object getSerializedIBMGeometryObject(Object object) throws JSONException {
		// Add the Type Object
		IBMGeometry geometry = (IBMGeometry)object;
		JSONObject jObject = geometry.toGeoJSON();
 
		jObject.putOpt(TYPE_STRING, IBMGEOMETRY_TYPE_STRING);
		return (Object) jObject;
	}

	/**
	 * Writes a reference made of marker, class name and object id, which
	 * getDeSerializedIBMDataObject reads back into a skeleton. putOpt leaves out a key whose value
	 * is null.
	 */
	private static Object getSerializedIBMDataObject(Object object) throws JSONException {
		JSONObject jObject = new JSONObject();
		IBMDataObject ibmDataObj = (IBMDataObject)object;

		jObject.putOpt(TYPE_STRING, IBMDATAOBJECT_TYPE_STRING);
		jObject.putOpt(IBMDATAOBJECT_CLASSNAME_STRING, ibmDataObj.getClassName());					 					
		jObject.putOpt(IBMDATAOBJECT_ID_STRING, ibmDataObj.getInternal().getObjectId());					 					
		return (Object) jObject;
	}

	/**
	 * Writes only the file's identifier; getDeSerializedIBMDataFile looks the file up again by it.
	 */
	private static Object getSerializedIBMFileObject(Object object)	throws JSONException {
		JSONObject jObject = new JSONObject();
		IBMDataFile ibmFile = (IBMDataFile)object;		

		jObject.putOpt(TYPE_STRING, IBMDATAFILE_TYPE_STRING);
		String id =ibmFile.getIdentifier();
		jObject.putOpt(IBMDATAFILE_IDENTIFIER, id);
		return (Object) jObject;
	}

	/**
	 * Latitude and longitude go into one array, the time into a nested Date object, and accuracy,
	 * bearing, speed and altitude only when the Location reports having them.
	 * getDeSerializedLocation reads the same layout back.
	 */
	private static Object getSerializedLocation(Object object) throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.putOpt(TYPE_STRING, LOCATION_TYPE_STRING);

		Location l = (Location) object;
		JSONArray jArray = new JSONArray();
		jArray.put(l.getLatitude()); 
		jArray.put(l.getLongitude());
		jObject.putOpt(LOCATION_COORD, jArray);
		
		Date d = new Date(l.getTime());
		// The nested object carries its own Date marker, but the Location reader uses only its
		// "iso" value.
		jObject.putOpt(LOCATION_TIME, getSerializedDate(d));
		
		if (l.hasAccuracy()) {
			jObject.putOpt(LOCATION_ACCURACY, l.getAccuracy()); 
		}
		if (l.hasBearing()) {
			jObject.putOpt(LOCATION_BEARING, l.getBearing());
		}
		if (l.hasSpeed()) {
			jObject.putOpt(LOCATION_SPEED, l.getSpeed());
		}
		if (l.hasAltitude()) {
			jObject.putOpt(LOCATION_ALTTITUDE, l.getAltitude());
		}
		return (Object) jObject;
	}
 
	/**
	 * A new SimpleDateFormat per call avoids sharing that class's mutable, non-thread-safe state
	 * between callers.
	 */
	private static Object getSerializedDate(Object object) throws JSONException {
		JSONObject jObject = new JSONObject();
		SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_FORMAT, Locale.getDefault());
		Date d = (Date)object;
		jObject.putOpt(TYPE_STRING, DATE_TYPE_STRING);
		// UTC makes the text independent of the device's zone; the formatter would otherwise use
		// the default zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
		jObject.putOpt(DATE_VALUE_STRING, dateFormat.format(d));
		return (Object) jObject;
	}

	/**
	 * Dispatches on the canonical name of the component type, for example "int" for int[] and
	 * "java.lang.Integer" for Integer[], so primitive and boxed arrays each get their own branch.
	 * Byte arrays become a tagged base64 object, and char values become one-character strings, for
	 * example {'a','b'} gives ["a","b"].
	 */
	private static Object serializeArray(Object object, Class<?> objectClassType) throws JSONException, IBMDataException {

		JSONArray jArray = new JSONArray();		
		JSONObject jObject = new JSONObject();

		String clsName = objectClassType.getCanonicalName();

		// String class name for String []
		if (String.class.getCanonicalName().equals(clsName)) {
			for (String s : (String[])object) {
				jArray.put(s);
			}
			// return the JSON array 
			return jArray;
		}
		// Number class name for Number []
		else if (Number.class.getCanonicalName().equals(clsName)) {
			int i = 0;
			for (Number n : (Number[])object) {
				jArray.put(i++, (Number)n);
			}
			return jArray;
		}
		// byte class name
		else if (byte.class.getCanonicalName().equals(clsName)) {			
			byte[] barray = (byte[]) object;

			jObject = serializeByteArray(jObject, barray);
			return jObject;
		}
		// Byte class name
		else if (Byte.class.getCanonicalName().equals(clsName)) {			
			// Boxed bytes are unboxed first so both byte array forms share one encoding.
			byte[] barray =  toPrimitiveByteArray((Byte[]) object);

			jObject = serializeByteArray(jObject, barray);
			return jObject;
		}
		// char
		else if (char.class.getCanonicalName().equals(clsName))
		{
			char[] charArray = (char[]) object;
			for (char c : charArray) {
				jArray.put(String.valueOf(c));
			}
			return jArray;
		}
		// Character class name
		else if (Character.class.getCanonicalName().equals(clsName))
		{
			Character[] charArray = (Character[]) object;
			for (Character c : charArray) {
				jArray.put(String.valueOf(c));
			}
			return jArray;
		}
		// float
		else if (float.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (float f : (float[])object) {
				jArray.put(i++, f);
			}
			return jArray;
		}
		// Float
		else if (Float.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (Float f : (Float[])object) {
				jArray.put(i++, f.floatValue());
			}
			return jArray;
		}
		// Double
		else if (Double.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (Double d : (Double[])object) {
				jArray.put(i++, d);
			}
			return jArray;
		}
		// double
		else if (double.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (double d : (double[])object) {
				jArray.put(i++, d);
			}
			return jArray;
		}

		// short
		else if (short.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (short s : (short[])object) {
				jArray.put(i++, s);
			}
			return jArray;

		}
		// Short
		else if (Short.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (Short s : (Short[])object) {
				jArray.put(i++, s.shortValue());
			}
			return jArray;

		}
		// integer
		else if (Integer.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (int ii : (Integer[])object) {
				jArray.put(i++, ii);
			}
			return jArray;
		}
		// int
		else if (int.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (int ii : (int[])object) {
				jArray.put(i++, ii);
			}
			return jArray;
		}
		// Long
		else if (Long.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (long l : (Long[])object) {
				jArray.put(i++, l);
			}
			return jArray;
		}
		// long
		else if (long.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (long l : (long[])object) {
				jArray.put(i++, l);
			}
			return jArray;
		}
		// Boolean
		else if (Boolean.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (boolean b : (Boolean[])object) {
				jArray.put(i++, b);
			}
			return jArray;
		}
		// boolean 
		else if (boolean.class.getCanonicalName().equals(clsName))
		{
			int i=0; 
			for (boolean b : (boolean[])object) {
				jArray.put(i++, b);
			}
			return jArray;
		}
		// Date
		else if (Date.class.isAssignableFrom(objectClassType))
		{
			for (Date d : (Date[])object) {
				jArray.put(getSerializedDate(d));
			}
			return jArray;
		}
		// Location
		else if (objectClassType.isAssignableFrom(Location.class))
		{
			for (Location l : (Location[]) object) {
				jArray.put(getSerializedLocation(l));
			}
			return jArray;
		}
		else if (IBMDataObject.class.isAssignableFrom(objectClassType)) {
			for (IBMDataObject ibmDataObj : (IBMDataObject[]) object) {
				jArray.put(getSerializedIBMDataObject(ibmDataObj));
			}
			return jArray;
		} 
		else if (IBMDataFile.class.isAssignableFrom(objectClassType)) {
			for (IBMDataFile ibmDataFile : (IBMDataFile[]) object) {
				jArray.put(getSerializedIBMFileObject(ibmDataFile));
			}
			return jArray;
		}
		else {
			throw new IBMDataException("IBMLoggerError: Unable to serialize Object to JSON: "+object);
		}
	}

	/**
	 * Builds and returns a new object with the marker and the base64 text; Base64.DEFAULT must
	 * stay in step with the decode in getJSONDeSerializableObject.
	 */
	private static JSONObject serializeByteArray(JSONObject jObject,
			byte[] barray) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(TYPE_STRING, BYTE_ARRAY_TYPE_STRING);
		jsonObject.put(BASE64_STRING, Base64.encodeToString(barray, Base64.DEFAULT));
		return jsonObject;
	}

	// Returns all declared fields for a class 

	private static LinkedHashMap<String, Field> getDeclaredFields(Object object) {

		// The insertion-ordered map keeps fields in the order getDeclaredFields reports them.
		LinkedHashMap<String,  Field> classFieldInfo = new LinkedHashMap<String, Field>();

		Field[] fields ;
		Class<?> cls = object.getClass();

		try{
			// Get declared fields not including the parents
			fields = cls.getDeclaredFields();		

			// Iterate through the fields
			for (Field field : fields) {

				// Ignore any static fields
				if ((field.getModifiers() & Modifier.STATIC) != 0) 
					continue;

				// Enable the ability to set a values
				if (!field.isAccessible()) { 
					// A failure to make a field accessible is logged, and the field is still added
					// to the map.
					try { 
						field.setAccessible(true ); 
					}  
					catch (Exception e) {
						IBMLogger.d(TAG, "getDeclaredFields->Exception: "+e);
					}
				} 
				classFieldInfo.put(field.getName(), field);
			}
		} catch (Exception e) {
			// Any other reflection failure is logged and returns the fields collected so far.
			IBMLogger.d(TAG, "getDeclaredFieldsForClass->Exception: "+e);
		}
		return classFieldInfo;
	}
	
	/**
	 * Unboxes element by element into a new primitive array of the same length.
	 */
	private static byte[] toPrimitiveByteArray(Byte[] wrappedArray){
		byte[] array = new byte[wrappedArray.length];
		for(int i = 0; i < wrappedArray.length; i++){
			array[i] = wrappedArray[i];
		}
		return array;
	}

	
	/**
	 * First attempt: three-digit milliseconds and a literal 'Z', read as UTC. On failure it hands
	 * off to transformTimeAndroid, which in turn falls back further, so an exception escapes only
	 * after all four formats fail.
	 */
	private static long transformTime(String time) throws Exception {

		long retVal = 0;
		String JSON_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		try {
			SimpleDateFormat format = new SimpleDateFormat(JSON_ISO_FORMAT);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			retVal = format.parse(time).getTime();
		} catch (Exception e) {
			retVal = transformTimeAndroid(time);
		}
		return retVal; 
	}

	private static long transformTimeAndroid(String time) throws Exception {
		
		long retVal = 0;

		String localTime = time;

		// Convert the time string that ends with Z to standard format 
		// EX: 2001-07-04T12:08:56.235Z to 2001-07-04T12:08:56.235+00:00
		String ANDROID_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ";
		try {
			if (localTime.endsWith("Z")) {
				// replace swaps every 'Z', but date digits and the literal 'T' contain none, so
				// only the suffix changes.
				localTime = localTime.replace("Z", "+00:00");
			}


			SimpleDateFormat format = new SimpleDateFormat(ANDROID_ISO_FORMAT);
			// Without a zone set the formatter uses the default zone, but the parsed offset in the
			// text determines the instant.
			retVal = format.parse(localTime).getTime();
		} catch (Exception e) {
			retVal = transformTimeAndroid2(localTime);
		}
		return retVal; 
	}

	// Try again with an ISO variation using an XXX time zone pattern
	private static long transformTimeAndroid2(String time) throws Exception {

		long retVal = 0;
		String localTime = time;
		// Convert the time string that ends with Z to standard format
		// EX: 2001-07-04T12:08:56.235Z to 2001-07-04T12:08:56.235+00:00
		String ANDROID_ISO_FORMAT2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX";
		try {
			if (localTime.endsWith("Z")) {
				localTime = localTime.replace("Z", "+00:00");
			}
			

			// The pattern is built inside the try, so if either constructing it or parsing with it
			// throws, the catch falls back to transformTimeStrip.
			SimpleDateFormat format = new SimpleDateFormat(ANDROID_ISO_FORMAT2);
			retVal = format.parse(localTime).getTime();
		} catch (Exception e) {

			retVal = transformTimeStrip(localTime);
		}
		return retVal; 
	}



	// One more try: drop everything from the last '.' and append ".000+0000",
	// so the fraction and any time zone suffix are replaced by zero milliseconds in UTC.
	private static long transformTimeStrip(String time) throws Exception {
		String localTime = time;

		long retVal = 0;
		String STRIP_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		try {
			// For example "2001-07-04T12:08:56.235+00:00" becomes "2001-07-04T12:08:56.000+0000",
			// losing the milliseconds. Without a '.', the string is parsed as given.
			int end = localTime.lastIndexOf('.');
			if (end > 0)
			{
				localTime = localTime.substring(0, end) +".000+0000";
			}

			SimpleDateFormat format = new SimpleDateFormat(STRIP_ISO_FORMAT);
			retVal = format.parse(localTime).getTime();
			
		} catch (Exception e) {			
			// Rethrown so the caller sees the failure; in getJSONDeSerializableObject it ends in
			// the epoch Date fallback.
			throw e;
		}
		return retVal;
	}



}
