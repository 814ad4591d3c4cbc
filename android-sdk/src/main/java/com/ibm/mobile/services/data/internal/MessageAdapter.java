package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.core.internal.IBMLogger;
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
 * 
 * @see Adapter
 * @see Message
 *
 */
public final class MessageAdapter implements Adapter<Message> {

	private static final String TAG = "MessageAdapter";

	/**
	 * Builds a {@link Message Message} out of an {@link InputStream
	 * InputStream}.
	 * 
	 * @return the message built from the {@link InputStream InputStream} or
	 *         null if the stream is null.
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

				IBMLogger.d(TAG, String.format("Incoming JSON: %s", json));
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
	 * Writes a {@link Message Message} as JSON to an {@link OutputStream
	 * OutputStream}. Does nothing if the stream is null.
	 */
	public void outgoing(OutputStream os, Message msg) throws IBMDataException {
		if (os == null) {
			return;
		}
		Writer w = null;
		try {
			try {

				String json = msg.toJSON().toString();
				IBMLogger.d(TAG, String.format("Outgoing JSON: %s", json));
				w = new BufferedWriter(new OutputStreamWriter(os));
				w.write(json);
				w.flush();
			} finally {
				if (null != w) {
					w.close();
				}
			}
		} catch (Exception error) {
			throw new IBMDataException(error);
		}
	}
	
}
