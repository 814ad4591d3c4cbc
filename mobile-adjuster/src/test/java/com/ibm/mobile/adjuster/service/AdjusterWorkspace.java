package com.ibm.mobile.adjuster.service;

import com.ibm.mobile.server.main.PlatformMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;

/**
 * A fresh adjuster workspace under target/ with its saved.properties, and the platform started over it: call once
 * per test JVM (surefire forks one a test class), before MobileConstants or AdjusterService is touched.
 */
public class AdjusterWorkspace {

	/**
	 * Settings are key, value pairs; DB2E_FILEDIR and IMG_FILEDIR are put in the workspace.
	 */
	public static File start(String name, String... settings) throws Exception {
		File workspace = new File("target/" + name).getAbsoluteFile();
		if (workspace.exists()) {
			Files.walk(workspace.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		workspace.mkdirs();
		Properties saved = new Properties();
		saved.setProperty("DB2E_FILEDIR", new File(workspace, "MobAdjData").getPath());
		saved.setProperty("IMG_FILEDIR", new File(workspace, "MobAdjData/images").getPath());
		for (int i = 0; i < settings.length; i += 2) {
			saved.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(new File(workspace, "saved.properties"))) {
			saved.store(out, null);
		}
		PlatformMain.startPlatform(workspace);
		return workspace;
	}
}
