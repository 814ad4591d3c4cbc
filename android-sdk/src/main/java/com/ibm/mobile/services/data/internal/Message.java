/*
 * Converts messages between org.json objects and an immutable in-memory form made of a uuid, a
 * status, a header, an optional version, a payload and a stack of headers. fromJSON reads every
 * field with the lenient opt getters, so a missing or mistyped field becomes null or 0, and it
 * rejects input only when the "header" object is absent. toJSON writes the fields back, leaving
 * out those that are null, with the nested Header, Closure and Version types each serializing
 * themselves. The two environment getters reach through a header to its closure.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message transferred between a client and a server.
 * <p>
 * A Message contains a uuid, a status, a header, and optionally a version, a payload and a header stack.
 * </p>
 * 
 */
@SuppressWarnings("javadoc")
public final class Message {

  final static class Header {
    private static Header fromJSON(JSONObject json) {
      // A missing "interface" stays null, and a missing "closure" yields a null closure through
      // Closure.fromJSON.
      return new Header(json.optString("interface", null), Closure.fromJSON(json.optJSONObject("closure")));
    }
    private final String mInterface;
    private final Closure mClosure;
    Header(String ifc, Closure closure) {
      mInterface = ifc;
      mClosure = closure;
    }
    Closure getClosure() {
      return mClosure;
    }
    private JSONObject toJSON() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("interface", mInterface);
      // org.json drops a key whose value is null, so a header without a closure is written without
      // a "closure" entry.
      json.put("closure", mClosure == null ? null : mClosure.toJSON());
      return json;
    }
  }

  final static class Closure {
    private static Closure fromJSON(JSONObject json) {
      // The environment is kept as whatever JSON value opt returns, so it may be an object, array,
      // string or number.
      return json == null ? null : new Closure(json.optString("method", null), json.opt("environment"));
    }
    private final String mMethod;
    private final Object mEnvironment;
    Closure(String method, Object env) {
      mMethod = method;
      mEnvironment = env;
    }
    String getMethod() {
      return mMethod;
    }
    Object geEnvironment() {
      return mEnvironment;
    }
    private JSONObject toJSON() throws JSONException {
      JSONObject json = new JSONObject();
      if (mMethod != null) {
        json.put("method", mMethod);
      }
      if (mEnvironment != null) {
        json.put("environment", mEnvironment);
      }
      return json;
    }
  }

  final static class Version {
    private static Version fromJSON(JSONObject json) {
      // A missing or non-numeric major or minor becomes 0.
      return new Version(json.optInt("major"), json.optInt("minor"));
    }
    private final int mMajor;
    private final int mMinor;
    Version(int major, int minor) {
      mMajor = major;
      mMinor = minor;
    }
    private JSONObject toJSON() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("major", mMajor);
      json.put("minor", mMinor);
      return json;
    }
  }

  /**
   * For example, {"status":200,"header":{"interface":"x"}} gives status 200, a null uuid, version
   * and payload, and an empty header stack.
   */
  static Message fromJSON(JSONObject json) throws IBMDataException {
    String uuid = json.optString("uuid", null);
    int status = json.optInt("status");
    JSONObject dict;
    Header header = null;
    dict = json.optJSONObject("header");
    if (dict != null) {
      header = Header.fromJSON(dict);
    }
    Version version = null;
    dict = json.optJSONObject("version");
    if (dict != null) {
      version = Version.fromJSON(dict);
    }
    JSONObject payload = json.optJSONObject("payload");
    List<Header> headerStack = new ArrayList<Header>();
    JSONArray headers = json.optJSONArray("headerstack");
    if (headers != null) {
      // Entries that are not JSON objects are skipped, so the stack can be shorter than the array.
      for (int i = 0; i < headers.length(); i++) {
        dict = headers.optJSONObject(i);
        if (dict != null) {
          headerStack.add(Header.fromJSON(dict));
        }
      }
    }
    // The header check comes only after every other field has been parsed, and it is the single
    // case that makes parsing fail.
    if (header == null) {
      throw new IBMDataException(String.format(Messages.errorObjectInvalidPayload, "Message"));
    }
    // The header stack built here is never null: it is empty when "headerstack" is absent.
    return new Message(uuid, status, version, header, payload, headerStack.toArray(new Header[headerStack.size()]));
  }

  private final String mUUID;
  private final int mStatus;
  private final Version mVersion;
  private final Header mHeader;
  private final JSONObject mPayload;
  private final Header[] mHeaderStack;

  Message(String uuid, int status, Version version, Header header, JSONObject payload, Header[] headerStack) {
    mUUID = uuid;
    mStatus = status;
    mVersion = version;
    mHeader = header;
    mPayload = payload;
    mHeaderStack = headerStack;
  }

  public int getStatus() {
    return mStatus;
  }

  public JSONObject getPayload() {
    return mPayload;
  }

  Header getHeader() {
    return mHeader;
  }

  Header[] getHeaderStack() {
    return mHeaderStack;
  }

  public Object getEnvironmentFromHeader() {
    Object env = null;
    Header header = this.getHeader();
    if (header != null) {
      Closure closure = header.getClosure();
      if (closure != null) {
        env = closure.geEnvironment();
      }
    }
    return env;
  }

  public Object getEnvironmentFromHeaderStack() {
    Object env = null;
    Header[] headerStack = this.getHeaderStack();
    // Only the first entry of the stack is consulted, and a null result covers both an empty stack
    // and a missing closure.
    if (headerStack != null && headerStack.length > 0 && headerStack[0].getClosure() != null) {
      env = headerStack[0].getClosure().geEnvironment();
    }
    return env;
  }

  JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    // The status is always written, even when it is 0, while the other fields appear only when
    // non-null.
    json.put("status", mStatus);
    if (mUUID != null) {
      json.put("uuid", mUUID);
    }
    if (mHeader != null) {
      json.put("header", mHeader.toJSON());
    }
    if (mVersion != null) {
      json.put("version", mVersion.toJSON());
    }
    if (mPayload != null) {
      json.put("payload", mPayload);
    }
    // An empty stack is written as an empty "headerstack" array rather than being omitted.
    if (mHeaderStack != null) {
      JSONArray headerStack = new JSONArray();
      for (Header header : mHeaderStack) {
        headerStack.put(header.toJSON());
      }
      json.put("headerstack", headerStack);
    }
    return json;
  }

  @Override
  public String toString() {
    // Never throws: when serialization fails, the exception text is returned in place of the JSON.
    try {
      return toJSON().toString();
    } catch (JSONException error) {
      return error.toString();
    }
  }

}
