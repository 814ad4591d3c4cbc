/*
 * Collects text and file parts into an Apache HttpMime MultipartEntityBuilder and builds the
 * multipart/form-data entity once, on the first call to getContentType or writeTo. Both calls then
 * use that same entity, so the boundary in the header matches the one in the written body.
 */
package com.ibm.mobile.services.data.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Builds a multipart/form-data request body of text and file parts.
 */
final class CLMultipartBuilder {

	private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	private HttpEntity mEntity;

	void addPart(String name, String value) {
		mBuilder.addTextBody(name, value, ContentType.create("text/plain", "UTF-8"));
	}

	void addPart(String name, String fileName, InputStream content) {
		mBuilder.addBinaryBody(name, content, ContentType.DEFAULT_BINARY, fileName);
	}

	/**
	 * @return The Content-Type header of the body, with its boundary.
	 */
	Header getContentType() {
		return entity().getContentType();
	}

	void writeTo(OutputStream out) throws IOException {
		entity().writeTo(out);
	}

	private HttpEntity entity() {
		// Parts added after this first build are not in the body.
		if (mEntity == null) {
			mEntity = mBuilder.build();
		}
		return mEntity;
	}
}
