/*
 * Checks the settings table in one round trip. A saved value overrides the default, and saveProps
 * writes the table. loadProps(false) puts the saved value back over an unsaved change, and
 * loadProps(true) returns to the bundle's defaults without touching the file.
 */
package com.ibm.mobile.adjuster.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The adjuster's settings: the bundle's defaults, overridden by the workspace's saved.properties.
 */
public class MobileConstantsTest {

	@Test
	public void settingIsChangedSavedReloadedAndResetToDefaults() throws Exception {
		File workspace = AdjusterWorkspace.start("adjuster-settings", "IMG_SERVERPORT", "9999");
		assertEquals("9999", MobileConstants.get(MobileConstants.IMG_SERVERPORT));
		// Only IMG_SERVERPORT and the two folders are in saved.properties, so 8082 comes from
		// default.properties.
		assertEquals("8082", MobileConstants.get(MobileConstants.MQE_SERVERPORT));

		MobileConstants.set(MobileConstants.IMG_SERVERADDR, "127.0.0.1");
		MobileConstants.saveProps();
		MobileConstants.set(MobileConstants.IMG_SERVERADDR, "unsaved");
		MobileConstants.loadProps(false);
		assertEquals("127.0.0.1", MobileConstants.get(MobileConstants.IMG_SERVERADDR));
		assertEquals("9999", MobileConstants.get(MobileConstants.IMG_SERVERPORT));

		// With reset true the saved file is skipped, so localhost and 9080 are the bundle
		// defaults. The file itself still holds 127.0.0.1.
		MobileConstants.loadProps(true);
		assertEquals("localhost", MobileConstants.get(MobileConstants.IMG_SERVERADDR));
		assertEquals("9080", MobileConstants.get(MobileConstants.IMG_SERVERPORT));
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(workspace, "saved.properties"))) {
			saved.load(in);
		}
		assertEquals("127.0.0.1", saved.getProperty(MobileConstants.IMG_SERVERADDR));
	}
}
