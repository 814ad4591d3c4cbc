/*
 * IOException that carries an HTTP status code, raised by check when a connection's response code
 * is anything but 200 or 204. The message text is built from that code.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.internal.utils.Messages;

import java.io.IOException;
import java.net.HttpURLConnection;

/** I/O Exception based on unsuccessful http response code */
final class HttpFailure extends IOException {

    private static final long serialVersionUID = 1L;
    private final HttpURLConnection mConnection;
    private final int statusCode;

    HttpFailure(HttpURLConnection connection, int statusCode) {
        mConnection = connection;
        this.statusCode = statusCode;
    }


    @Override
    public String getMessage () {
        // The text comes from the format template and the status code, since no message is passed
        // to the superclass.
        return String.format(Messages.httpResponseCode,statusCode);
    }

    static void check(HttpURLConnection c) throws IOException {
        // Detect failure by status code
       int statusCode = c.getResponseCode();
       boolean statusOk = statusCode == HttpURLConnection.HTTP_OK;
       boolean StatusNoContent =statusCode== HttpURLConnection.HTTP_NO_CONTENT;
       // Only 200 and 204 pass, so other success or redirect codes such as 201 or 302 still throw.
       if (statusOk || StatusNoContent) {
           // ...return valid responses without further status check
           return;
        }
       throw new HttpFailure(c,statusCode);
    } // check
    
}
