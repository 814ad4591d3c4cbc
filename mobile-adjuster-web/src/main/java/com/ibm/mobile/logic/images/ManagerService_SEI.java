/*
 * Declares the remote operations exposed for ManagerService, which omit
 * listServerClaimsWithoutImages.
 */
package com.ibm.mobile.logic.images;

import java.rmi.Remote;

/**
 * This is the Service Endpoint Interface of the ManagerService webservice.
 */
public interface ManagerService_SEI extends Remote {


	public String testRepositoryConnection();

	public String[] listServerClaimsWithImages();
	
	public void uploadImage(byte[] imgData, String fileName);
	
	public byte[] downloadImage(String fileId);
	
	
}
