/*
 * Drives AdjusterService against a standalone adjuster (IS_STANDALONE true), so no sync or claims
 * server is started. The tests cover the seeded data, writing and changing a claim, how its value
 * comes from the damage, and copying photos into the image repository. All tests share one service
 * and one database, so each test uses its own claim IDs.
 */
package com.ibm.mobile.adjuster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.adjuster.beans.ClaimInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjuster's jobs on its standalone database, through AdjusterService as the adjuster's UI calls it.
 */
public class AdjusterServiceTest {

	/**
	 * This is the policy item of customer IS89UI12, and also the key that returns its four parts.
	 */
	static final String SEDAN = "JK Auto Luxury Sedan 2.5";
	static AdjusterService service;
	/**
	 * Photos are written here, and the image repository is MobAdjData/images under it.
	 */
	static File workspace;

	@BeforeClass
	public static void startStandalone() throws Exception {
		workspace = AdjusterWorkspace.start("adjuster-standalone", "IS_STANDALONE", "true");
		service = AdjusterService.getInstance();
	}

	@Test
	public void standaloneDatabaseIsSeededAndClaimsAreWrittenAndSubmitted() {
		// The password "any" is accepted on the standalone database.
		assertTrue(service.validateLogin("jkadjust", "any"));
		assertEquals(2, service.countCustomers());
		assertEquals(4, service.countParts());
		assertEquals(0, service.countMessages());
		assertEquals(0, service.getMessages().size());
		assertEquals(2, service.getCustomers().size());
		assertEquals(SEDAN, service.getCustomer("IS89UI12").getPolicyItem());
		assertEquals(4, service.getParts(SEDAN).size());
		// damage 500 less the customer's deductible 400
		assertEquals(100, service.getClaim("4309810_jki").getValue());
		assertEquals(ClaimInfo.COMPLETED, service.getClaim("4309810_jki").getStatus());
		int claims = service.countClaims();

		// The value is damage less 250: 1000 gives 750, and after the change below 600 gives 350.
		// The listed part at $75 does not change the value.
		ClaimInfo claim = new ClaimInfo("C1", "jkadjust", "JW29UE01", new Date(), SEDAN, 1000, "BM843JK8($75);", "",
				ClaimInfo.NOTSUBMITTED, false, "Hail", 0);
		service.submitClaim(claim);
		// A standalone submit marks the claim PROCESSING at once, with no reply to wait for.
		assertEquals(ClaimInfo.PROCESSING, service.getClaim("C1").getStatus());
		assertEquals(claims + 1, service.getAllClaims().size());
		assertEquals(1, service.getClaimsForCustomer("JW29UE01").size());
		assertEquals(750, service.getClaim("C1").getValue());

		claim.setDamage(600);
		claim.setNotes("Hail, front only");
		assertTrue(service.modifyClaim(claim));
		assertEquals("Hail, front only", service.getClaim("C1").getNotes());
		assertEquals(350, service.getClaim("C1").getValue());
		// Back at NOTSUBMITTED, C1 is the only urgent claim, because the seeded claim is
		// COMPLETED.
		assertTrue(service.updateClaimStatus("C1", ClaimInfo.NOTSUBMITTED));
		Vector urgent = service.getUrgentClaimsForAdjuster("jkadjust");
		assertEquals(1, urgent.size());
		assertEquals("C1", ((ClaimInfo) urgent.get(0)).getClaimID());

		// submitting it again updates the stored claim
		claim.setDamage(800);
		service.submitClaim(claim);
		assertEquals(claims + 1, service.countClaims());
		assertEquals(ClaimInfo.PROCESSING, service.getClaim("C1").getStatus());
		// The resubmitted damage of 800 replaced the earlier 600 in the stored row.
		assertEquals(800, service.getClaim("C1").getDamage());
	}

	@Test
	public void claimValueDoesNotGoBelowZero() {
		service.submitClaim(new ClaimInfo("C2", "jkadjust", "IS89UI12", new Date(), SEDAN, 300, "", "", ClaimInfo.NOTSUBMITTED,
				false, "", 0));
		// The value is asserted as 0 rather than a negative amount for this low damage.
		assertEquals(0, service.getClaim("C2").getValue());
	}

	@Test
	public void imageIsCopiedIntoRepositoryUnderClaimIdAndFoundAgain() throws Exception {
		File photo = new File(workspace, "photo.of.car.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		assertTrue(service.verifySupportedFile(photo.getPath()));
		// The stored name is the claim ID plus the photo's extension, so photo.of.car.jpg becomes
		// C3.jpg.
		String name = service.copyImageToRepository(photo.getPath(), "C3");
		assertEquals("C3.jpg", name);
		File stored = new File(service.getImageFromRepository(name));
		assertEquals(new File(workspace, "MobAdjData/images/C3.jpg"), stored);
		assertEquals(3, Files.readAllBytes(stored.toPath()).length);

		ClaimInfo claim = new ClaimInfo("C3", "jkadjust", "IS89UI12", new Date(), SEDAN);
		claim.setHasImage(true);
		claim.setImageName(name);
		service.submitClaim(claim);
		assertTrue(service.getClaim("C3").hasLocalImage());
		// Only C3 sets an image among the claims these tests write, so exactly one claim is
		// listed.
		Vector withImages = service.getClaimsWithImages(true, false);
		assertEquals(1, withImages.size());
		assertTrue(((ClaimInfo) withImages.get(0)).hasLocalImage());
	}

	@Test
	public void unsupportedOrUnnamedImagesAndClaimIdsOutsideRepositoryAreRefused() throws Exception {
		File png = new File(workspace, "photo.png");
		Files.write(png.toPath(), new byte[] { 1 });
		// A .png file is refused, and so is a name with no extension at all.
		assertFalse(service.verifySupportedFile(png.getPath()));
		assertFalse(service.verifySupportedFile("photo"));
		assertNull(service.copyImageToRepository(new File(workspace, "photo").getPath(), "C4"));
		File jpg = new File(workspace, "photo.gif");
		Files.write(jpg.toPath(), new byte[] { 1 });
		// A claim ID that climbs out of the folder gets null. The next line checks that no file
		// appeared one level above the images folder.
		assertNull(service.copyImageToRepository(jpg.getPath(), "../C4"));
		assertFalse(new File(workspace, "MobAdjData/C4.gif").exists());
		// Image names that climb out of the repository are refused for download and upload too.
		assertFalse(service.downloadImage("../C4.gif"));
		assertFalse(service.uploadImage("../C4.gif"));
	}
}
