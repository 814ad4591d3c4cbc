package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONObject;

/**
 * Adapts Message objects to byte streams and vice versa.
 * <p>
 * Serializes Message objects into JSON byte streams. Also
 * deserializes the byte streams back into Message objects.
 * </p>
 * 
 */
public final class MessageAdapter implements Adapter<Message> {

  // represents logging tag
  private static final String TAG = "MessageAdapter";

  /**
   * Reads an incoming Message object from an InputStream. The InputStream is closed even on error.
   * 
   * @param is The input stream.
   * @return A Message object, or null if the stream is null.
   * @throws IBMDataException If the incoming data is invalid.
   */
  public Message incoming(InputStream is) throws IBMDataException {
    if (is == null) {
      return null;
    }
    try {
      try {
        String line = "";
        StringBuilder json = new StringBuilder();

        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        JSONObject incomingJson = null;
        while ((line = rd.readLine()) != null) {
          json.append(line);
        }

        Log.d(TAG, String.format("Incoming JSON: %s", json));

        String jsonStr = json.toString().trim();

        if (jsonStr.length() <= 0) {
          incomingJson = new JSONObject();
        } else {
          incomingJson = new JSONObject(jsonStr);
        }

        return Message.fromJSON(incomingJson);
      } finally {
        is.close();
      }
    } catch (IBMDataException error) {
      throw error;
    } catch (Exception error) {
      throw new IBMDataException(error);
    }
  }

  /**
   * Writes an outgoing data object to an OutputStream.
   * 
   * @param os The output stream.
   * @param msg The outgoing data object.
   * @throws IBMDataException If the outgoing data object is invalid.
   */
  public void outgoing(OutputStream os, Message msg) throws IBMDataException {
    if (os == null) {
      return;
    }
    Writer w = null;
    try {
      try {
        String json = msg.toJSON().toString();
        Log.d(TAG, String.format("Outgoing JSON: %s", json));

        w = new BufferedWriter(new OutputStreamWriter(os));
        w.write(json);
        w.flush();
      } finally {
        if (w != null) {
          w.close();
        }
      }
    } catch (Exception error) {
      throw new IBMDataException(error);
    }
  }

}
