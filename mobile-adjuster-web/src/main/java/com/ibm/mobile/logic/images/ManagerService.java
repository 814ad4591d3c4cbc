/*
 * Stores and serves image files in one repository folder under MobileConstants.IMG_FILE_DIR_BASE.
 * Before upload writes bytes or download reads them, each caller-supplied name passes through
 * resolveInRepository, which canonicalizes the path and rejects anything outside that folder.
 * Errors are never thrown to callers. They are only printed to standard output or error, after
 * which upload returns silently and download returns an empty array.
 */
package com.ibm.mobile.logic.images;

import com.ibm.mobile.agent.service.MobileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManagerService {
	
	/**
	 * Every path the class builds starts from this folder, which may not exist until the first
	 * upload creates it.
	 */
	private String imageRepositoryFileDir = MobileConstants.IMG_FILE_DIR_BASE + File.separator +
			"MobAdjImages";
	
	public ManagerService() {
		log("Constructing ManagerService with image repository at " + imageRepositoryFileDir);
	}
	/**
	 * Overwrites any existing file of the same name. If mkdirs fails, the write is still
	 * attempted, and the FileNotFoundException branch logs the failure.
	 */
	public void uploadImage(byte[] imgData, String fileName){
		String filePath = imageRepositoryFileDir + File.separator + fileName;
		log("Uploading new image to " + filePath);
		File imgFile = resolveInRepository(fileName);
		if (imgFile == null) {
			logError("Image file name does not denote a file in the image repository: " + fileName);
			return;
		}
		
		// If the specified Image Repository folder does not exist, parse the specified path
		//  and create the structure as necessary.
		File imgDir = new File(imageRepositoryFileDir);
		if (!imgDir.exists()) {
			log("Image Repository folder " + imgDir.getPath() + " does not exist. Going to create it...");
			if (imgDir.mkdirs()) {
				log("Image Repository folder created successfully");
			} else {
				log("Failed to create Image Repository folder");
			}
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(imgFile);
			try {
				fos.write(imgData);
			} finally {
				fos.close();
			}
		} catch(FileNotFoundException fnfe) {
			logError("Failed to create new image file in file system: " + filePath);
	    	logError(fnfe.toString());
		} catch (IOException ioe) {
			logError("Failed to write data to new image file: " + filePath);
			logError(ioe.toString());
		}
	}
	public byte[] downloadImage(String fileId) {
		String filePath = imageRepositoryFileDir + File.separator + fileId;
		log("Downloading image from " + filePath);
		FileInputStream fis = null;
		File f = resolveInRepository(fileId);
		if (f == null) {
			logError("Image file name does not denote a file in the image repository: " + fileId);
			return new byte[0];
		}
		// A missing file reports length 0, so it reaches the FileInputStream constructor and
		// returns an empty array through the FileNotFoundException branch.
		long size = f.length();
		if (size > Integer.MAX_VALUE) {
			log("Image file too large to download in one byte array: size in bytes is " + size);
			return new byte[0];
		} else {
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException fnfe) {
				logError("FileNotFoundException trying to load image file on server " +
						"to send down to client");
		    	logError(fnfe.toString());
				return new byte[0];
			}
			byte[] bytes = new byte[(int) size];
			int offset = 0;
			int numRead = 0;
			try {
				// A single read may return fewer bytes than requested, so the loop advances offset
				// until the buffer is full or read returns -1 at end of stream.
				while (offset < bytes.length &&
						((numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0)) {
					offset += numRead;
				}
			} catch (IOException ioe) {
				logError("Exception trying to read data from image file on server");
		    	logError(ioe.toString());
		    	try {
		    		fis.close();
		    	} catch (IOException closeEx) {
		    		logError(closeEx.toString());
		    	}
		    	return new byte[0];
			}
			// If the file shrank during reading, the unfilled tail of the array stays zero and is
			// still returned.
			if (offset < bytes.length) {
				log("Could not completely read file " + fileId);
				logError("Count of bytes written does not equal complete file size - " +
						"resulting byte array may be incomplete");
			}
			try {
				fis.close();
			} catch (IOException ioe) {
				logError("Failed to close FileInputStream for " + filePath);
		    	logError(ioe.toString());
			}
			return bytes;
		}
	}
	public String[] listServerClaimsWithImages(){
		
		// Load repository folder
		File dir = new File(imageRepositoryFileDir);
		
		// Names of all entries in the repository folder (null if it cannot be listed)
		String[] files = dir.list();
		
		return files;
	}
	
	public String[] listServerClaimsWithoutImages(){
		// Not implemented; always returns null
		return null;
	}
	public String testRepositoryConnection() {
		return "Image Repository is online!";
	}
	/**
	 * Returns the canonical target only if it lies under the canonical folder. For example, with
	 * base /r/MobAdjImages, "a.png" gives /r/MobAdjImages/a.png, while "../a.png" becomes /r/a.png
	 * and yields null.
	 */
	private File resolveInRepository(String name) {
		try {
			File base = new File(imageRepositoryFileDir).getCanonicalFile();
			File target = new File(imageRepositoryFileDir + File.separator + name).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as MobAdjImagesX from matching the
			// prefix. It also makes an empty name, which resolves to the folder itself, fail the
			// check.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (target.getPath().startsWith(basePath)) {
				return target;
			}
		} catch (IOException ioe) {
			logError(ioe.toString());
		}
		return null;
	}
	private void log(String s) {
		System.out.println("[ManagerService] " + s);
	}
	private void logError(String s) {
		System.err.println("[ManagerService] " + s);
	}
}
