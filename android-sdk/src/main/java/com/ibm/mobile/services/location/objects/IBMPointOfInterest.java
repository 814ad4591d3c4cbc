/*
 * Keeps a point of interest's geometry, name and tags as entries under the reserved keys
 * "geometry", "name" and "tags" in the inherited key/value storage. The JSON constructor reads
 * those three keys in, and getJSON writes them back out. The setObject override sends the reserved
 * keys to the typed setters and rejects values of the wrong type, while other keys go straight to
 * the superclass.
 */
package com.ibm.mobile.services.location.objects;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectSpecialization;
import com.ibm.mobile.services.data.geo.IBMGeometry;
import com.ibm.mobile.services.location.internal.IBMLocationMessages;
import com.ibm.mobile.services.location.internal.IBMLocationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link IBMDataObject} representation of a location referred to as a Point of Interest (POI). It is a type of user generated
 * {@link IBMDataObject} that does not have specified semantics.
 * 
 * <p>
 * Information can be added to an {@link IBMPointOfInterest} using the {@link #setObject(String, Object)} method.
 */
@IBMDataObjectSpecialization("IBMPointOfInterest")
public class IBMPointOfInterest extends IBMDataObject {

	/**
	 * Creates a new {@link IBMPointOfInterest} object.
	 */
	public IBMPointOfInterest() {
		super();
	}

	/**
	 * Creates a new {@link IBMPointOfInterest} object with the given geometry.
	 * 
	 * @param geometry
	 *            the {@link IBMGeometry} .
	 * @throws IllegalArgumentException
	 *             if geometry is null.
	 * 
	 */
	public IBMPointOfInterest(IBMGeometry geometry) {
		super();
		// The check runs after super(), so a null geometry throws before anything is stored.
		if (geometry == null) {
			throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentWasNull, "geometry"));
		}
		this.setGeometry(geometry);
	}

	public IBMPointOfInterest(JSONObject jsonObj) {
		super();
		// A "geometry" value that is not a JSON object, such as a string, gives null from
		// optJSONObject and is skipped, leaving the point without a geometry.
		if (jsonObj.has("geometry")) {
			JSONObject geoJSON = jsonObj.optJSONObject("geometry");
			if (geoJSON != null) {
				setGeometry(IBMLocationUtils.getGeometryFromJSON(geoJSON));
			}
		}

		if (jsonObj.has("name")) {
			setName(jsonObj.optString("name"));
		}

		if (jsonObj.has("tags")) {
			// A "tags" value that is not an array gives null here, and setTags turns that null
			// into an empty array.
			setTags(jsonObj.optJSONArray("tags"));
		}
	}

	public JSONObject getJSON() {
		JSONObject jsonObj = new JSONObject();

		try {
			IBMGeometry geometry = getGeometry();
			// Android's org.json removes a key when put receives null, so a point without a
			// geometry yields JSON with no "geometry" key; a JSONException is logged and makes the
			// method return null.
			jsonObj.put("tags", getTags()).put("geometry", geometry != null ? geometry.toGeoJSON() : null).put("name", getName());
		} catch (JSONException e) {
			IBMLocationUtils.error(String.format(IBMLocationMessages.errorBuildingJSON, this.getClass().getSimpleName()), e);
			return null;
		}

		return jsonObj;
	}

	public IBMGeometry getGeometry() {
		Object object = getObject("geometry");
		return (object != null ? (IBMGeometry) object : null);
	}

	public void setGeometry(IBMGeometry geometry) {
		super.setObject("geometry", geometry);
	}

	public JSONArray getTags() {
		Object object = getObject("tags");
		// Any value under "tags" that is not a JSONArray yields a new empty array that is not
		// stored, so addTag writes the array back with setTags.
		if ((object != null) && JSONArray.class.isAssignableFrom(object.getClass())) {
			return (JSONArray) object;
		}
		return new JSONArray();
	}

	public void addTag(String tag) {
		JSONArray tags = getTags();
		if (tag != null) {
			tags.put(tag);
			this.setTags(tags);
		}
	}

	/**
	 * Rebuilds the array without any entry equal to tag, so removing "a" from ["a","b","a"] leaves
	 * ["b"] and returns "a"; removing an absent "c" returns null. Entries are read with optString,
	 * so a non-string entry such as 5 is copied back as the string "5".
	 */
	public String removeTag(String tag) {
		JSONArray tags = getTags();
		boolean foundTag = false;
		if ((tags != null) && (tag != null)) {
			JSONArray newTags = new JSONArray();
			for (int i = 0; i < tags.length(); i++) {
				String curType = tags.optString(i);
				if (!tag.equals(curType)) {
					newTags.put(curType);
				} else {
					foundTag = true;
				}
			}
			this.setTags(newTags);
		}
		return (foundTag ? tag : null);
	}

	public void setTags(JSONArray tags) {
		super.setObject("tags", (tags != null ? tags : new JSONArray()));
	}

	public void setName(String name) {
		super.setObject("name", (name != null ? name : ""));
	}

	public String getName() {
		String name = (String) getObject("name");
		return (name != null ? name : "");
	}

	@Override
	public void setObject(String key, Object obj) {
		// A null or wrongly typed value for a reserved key fails isInstance and throws, so
		// setObject("name", null) throws while setName(null) stores an empty string.
		if ("name".equals(key)) {
			if (String.class.isInstance(obj)) {
				this.setName((String) obj);
			} else {
				throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentReservedKey, key,
						String.class.getSimpleName()));
			}
		} else if ("geometry".equals(key)) {
			if (IBMGeometry.class.isInstance(obj)) {
				this.setGeometry((IBMGeometry) obj);
			} else {
				throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentReservedKey, key,
						IBMGeometry.class.getSimpleName()));
			}
		} else if ("tags".equals(key)) {
			if (JSONArray.class.isInstance(obj)) {
				this.setTags((JSONArray) obj);
			} else {
				throw new IllegalArgumentException(String.format(IBMLocationMessages.illegalArgumentReservedKey, key,
						JSONArray.class.getSimpleName()));
			}

		} else {
			super.setObject(key, obj);
		}
	}
}
