/*
 * Declares the image service's four remote calls: a connection check returning a string, a list of
 * claims that have images, and upload or download of an image's bytes by file name.
 */
package com.ibm.mobile.images;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.JAXRPCException;

public interface ManagerService extends Remote {

	  public String testRepositoryConnection()
	    throws RemoteException, JAXRPCException;

	  public ArrayOf_xsd_string listServerClaimsWithImages()
	    throws RemoteException, JAXRPCException;

	  public void uploadImage(byte[] _imageData, String _fileName)
	    throws RemoteException, JAXRPCException;

	  public byte[] downloadImage(String _fileName)
	    throws RemoteException, JAXRPCException;
}
