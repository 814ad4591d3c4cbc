/*
 * Acts as a second client of the same user by calling the back end's servlets over plain HTTP. The
 * constructor connects and keeps the clientId the server returns, and every later request sends
 * that id. Changes go out as form, query-string or multipart requests. keyValues and files read
 * lists back and keep only the entries whose deleted field is 0. Every call goes through request;
 * an error status surfaces as the IOException that HttpURLConnection throws when the response is
 * read.
 */
package mobile.services.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another device of the same user, for the example and the tests: it uses the back end's file and key-value services
 * itself, so that the app sees changes made elsewhere.
 */
public class OtherDevice {

	/**
	 * The storage type named in the connect request.
	 */
	public static final String STORAGE = "IBMCloudStorage";

	private final String baasUrl;
	/**
	 * Taken from the connect response and sent with every later request.
	 */
	private final String clientId;

	public OtherDevice(String baasUrl, String applicationId, String user) throws IOException, JSONException {
		this.baasUrl = baasUrl;
		// The connect answer is a JSON object. If its clientId field is missing, construction
		// fails with a JSONException.
		clientId = new JSONObject(request("POST", "/ServletIBMCloudConnection/connect", "storagetype=" + STORAGE + "&userid=" + user
				+ "&appid=" + applicationId + "&params={}", null)).getString("clientId");
	}

	private String params(JSONObject params) throws IOException {
		// Only the JSON is URL-encoded. For example, {"path":"a.txt"} becomes
		// %7B%22path%22%3A%22a.txt%22%7D.
		return "clientid=" + clientId + "&params=" + URLEncoder.encode(params.toString(), "UTF-8");
	}

	public void setKeyValue(String key, Object value) throws IOException, JSONException {
		request("POST", "/ServletIBMCloudKeyValue", params(new JSONObject().put("key", key).put("value", value)), null);
	}

	public void deleteKeyValue(String key) throws IOException, JSONException {
		// A DELETE carries no body here, so the parameters go in the query string.
		request("DELETE", "/ServletIBMCloudKeyValue?" + params(new JSONObject().put("key", key)), null, null);
	}

	/**
	 * @return the user's key-values in the cloud, deleted ones left out
	 */
	public Map<String, Object> keyValues() throws IOException, JSONException {
		// The map is keyed by each item's key field and holds its value field.
		return live(new JSONArray(request("GET", "/ServletIBMCloudKeyValue?type=keyvalues&clientid=" + clientId, null, null)), "key",
				"value");
	}

	public void upload(String path, String contents) throws IOException, JSONException {
		// Three parts: the client id, the params JSON (path and a text/plain content type), and
		// the file bytes, sent with the path as the file name.
		HttpEntity multipart = MultipartEntityBuilder.create().addTextBody("clientid", clientId)
				.addTextBody("params", new JSONObject().put("path", path).put("contenttype", "text/plain").toString())
				.addBinaryBody("file", contents.getBytes(StandardCharsets.UTF_8), ContentType.DEFAULT_BINARY, path).build();
		request("POST", "/ServletIBMCloudStorage", null, multipart);
	}

	public void delete(String path) throws IOException, JSONException {
		request("DELETE", "/ServletIBMCloudStorage?" + params(new JSONObject().put("path", path)), null, null);
	}

	/**
	 * @return the metadata of the user's files in the cloud, deleted ones left out, by path
	 */
	public Map<String, Object> files() throws IOException, JSONException {
		// Passing null as the value makes live keep each whole metadata object.
		return live(new JSONArray(request("GET", "/ServletIBMCloudStorage?type=metadatas&clientid=" + clientId, null, null)), "path",
				null);
	}

	/**
	 * Every item needs a numeric deleted field, or getLong throws. A later item overwrites an
	 * earlier one with the same key. For example,
	 * [{"key":"a","value":1,"deleted":0},{"key":"b","value":2,"deleted":1}] gives {a=1}.
	 */
	private static Map<String, Object> live(JSONArray items, String key, String value) throws JSONException {
		Map<String, Object> found = new HashMap<String, Object>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getLong("deleted") == 0) {
				found.put(item.getString(key), value == null ? item : item.get(value));
			}
		}
		return found;
	}

	private String request(String method, String path, String form, HttpEntity multipart) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baasUrl + path).openConnection();
		connection.setRequestMethod(method);
		// Output is enabled only when there is a body. Without one, the request sends just the
		// method and URL.
		if (form != null || multipart != null) {
			connection.setDoOutput(true);
			if (multipart != null) {
				// The multipart entity supplies its own Content-Type, which carries the part
				// boundary the server needs in order to split the body.
				connection.setRequestProperty("Content-Type", multipart.getContentType().getValue());
			}
			try (OutputStream out = connection.getOutputStream()) {
				if (multipart != null) {
					multipart.writeTo(out);
				} else {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		// Reads the whole response and decodes it as UTF-8 for the JSON parsers above.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		}
	}
}
