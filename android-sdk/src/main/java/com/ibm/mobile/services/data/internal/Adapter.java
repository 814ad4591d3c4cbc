/*
 * Converts values of T to and from byte streams, reporting failures in either direction as
 * IBMDataException.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import java.io.InputStream;
import java.io.OutputStream;

public interface Adapter<T> {

    T incoming(InputStream in) throws IBMDataException;
    void outgoing(OutputStream out, T content) throws IBMDataException;
}
