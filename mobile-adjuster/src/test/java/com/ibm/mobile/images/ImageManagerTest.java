/*
 * Starts the image-manager web application in Jetty and an adjuster workspace that talks to it,
 * then drives one image through the adjuster service. The image goes into the local repository for
 * claim C5, is uploaded, lands in the server's image folder and is downloaded again. Both copies
 * are compared byte for byte with what was written. The test ends by stopping the server and
 * checking that the service reports it cannot connect.
 */
package com.ibm.mobile.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.service.AdjusterService;
import com.ibm.mobile.adjuster.service.AdjusterWorkspace;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjuster's images go up to and come back from the image-manager web service (mobile-adjuster-web's war, with
 * Axis, in Jetty) through the client stub and its JSR-172 runtime.
 */
public class ImageManagerTest {

	static Server imageManager;
	static File serverImages;
	static File workspace;

	@BeforeClass
	public static void startImageManagerAndAdjuster() throws Exception {
		File htdocs = new File("target/image-manager/htdocs").getAbsoluteFile();
		serverImages = new File(htdocs, "MobAdjImages");
		serverImages.mkdirs();
		// The property ends with a separator, and serverImages sits under the same htdocs folder,
		// so the test can read what the server stored.
		System.setProperty("PUBLIC_HTTP_DIR", htdocs.getPath() + File.separator);
		// Port 0 on the loopback address lets the system pick a free port; the real port is read
		// back from getURI.
		imageManager = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		imageManager.setHandler(new WebAppContext(System.getProperty("image.manager.war"), "/"));
		imageManager.start();
		// Standalone mode, with IMG_SERVERPORT set to the port Jetty actually bound.
		workspace = AdjusterWorkspace.start("adjuster-images", "IS_STANDALONE", "true",
				"IMG_SERVERPORT", String.valueOf(imageManager.getURI().getPort()));
	}

	@Test
	public void imageIsUploadedListedAndDownloaded() throws Exception {
		AdjusterService service = AdjusterService.getInstance();
		assertEquals("Image Repository is online!", service.testImageManagerConnection());

		// Bytes 0 to 255, each value once, so any truncation, reordering or re-encoding of the
		// image fails the array comparisons.
		byte[] image = new byte[256];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		File photo = new File(workspace, "photo.jpg");
		Files.write(photo.toPath(), image);
		// The returned name, not the file path, identifies the image in every later call and in
		// the claim.
		String name = service.copyImageToRepository(photo.getPath(), "C5");
		ClaimInfo claim = new ClaimInfo("C5", "jkadjust", "JW29UE01", new Date(), "JK Auto Luxury Sedan 2.5");
		claim.setHasImage(true);
		claim.setImageName(name);
		service.submitClaim(claim);

		assertTrue(service.uploadImage(name));
		// The server stores the upload under its claim id: C5 gives MobAdjImages/C5.jpg.
		assertArrayEquals(image, Files.readAllBytes(new File(serverImages, "C5.jpg").toPath()));
		Vector claims = service.getClaimsWithImages(false, true);
		assertEquals(1, claims.size());
		assertTrue(((ClaimInfo) claims.get(0)).hasRemoteImage());

		// The local copy is deleted so that downloadImage has to recreate it from the server.
		File local = new File(service.getImageFromRepository(name));
		local.delete();
		assertTrue(service.downloadImage(name));
		assertArrayEquals(image, Files.readAllBytes(local.toPath()));

		// Stopping the shared server comes last because nothing after it may need the image
		// manager.
		imageManager.stop();
		assertEquals("Cannot connect to Image Manager", service.testImageManagerConnection());
		assertFalse(service.uploadImage(name));
	}
}
