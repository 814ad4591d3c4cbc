/*
 * Runs ImportFrameworkPlugin inside an OSGi platform that SampleGalleryExample.startPlatform
 * starts once for the whole class, in a temporary storage folder. It checks that the shared
 * plug-in instance is the activator of its bundle, and how image descriptor lookup handles known
 * and unknown paths. It also checks the wizard that ImportInterchangeActionDelegate builds from an
 * "extensionId,wizardId" string. Every test uses the same running framework.
 */
package com.ibm.mobile.adjuster.samples.importframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

import com.ibm.etools.project.interchange.generic.CustomProjectInterchangeImportWizard;

public class ImportFrameworkPluginTest {

	/**
	 * As a class rule, the folder is created before startPlatform runs and deleted after
	 * stopPlatform, so each run starts with empty framework storage.
	 */
	@ClassRule
	public static TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Set before any test runs and stopped only after all of them have finished.
	 */
	private static Framework framework;

	@BeforeClass
	public static void startPlatform() throws Exception {
		framework = SampleGalleryExample.startPlatform( storage.getRoot() );
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		framework.stop();
		// Waits up to ten seconds so the framework is down before the class rule removes its
		// storage.
		framework.waitForStop( 10000 );
	}

	@Test
	public void jobs() {
		// The platform created the plug-in from its bundle, and the shared instance is that activator.
		ImportFrameworkPlugin plugin = ImportFrameworkPlugin.getPlugin();
		assertSame( Platform.getBundle( "com.ibm.mobile.adjuster.samples.importframework" ), plugin.getBundle() );

		URL page = Platform.getBundle( "org.eclipse.jface" ).getEntry( "icons/full/page.png" );
		assertNotNull( page );
		// The path begins with the symbolic name of the bundle that holds the image; the result is
		// expected to equal a descriptor made directly from that bundle entry.
		assertEquals( ImageDescriptor.createFromURL( page ), plugin.getImageDescriptor( "org.eclipse.jface/icons/full/page.png" ) );

		ImportInterchangeActionDelegate action = new ImportInterchangeActionDelegate();
		// The text before the comma becomes the wizard extension id and the text after it becomes
		// the wizard id.
		action.setInitializationString( "sample.import,interchange.wizard" );
		CustomProjectInterchangeImportWizard wizard = (CustomProjectInterchangeImportWizard) action.getWizard();
		assertEquals( "sample.import", wizard.getWizardExtensionId() );
		assertEquals( "interchange.wizard", wizard.getWizardId() );
	}

	@Test
	public void missingImages() {
		ImageDescriptor missing = ImageDescriptor.getMissingImageDescriptor();
		// An unknown bundle name and a path with no bundle prefix both give the shared
		// missing-image descriptor rather than null.
		assertSame( missing, ImportFrameworkPlugin.getPlugin().getImageDescriptor( "no.such.plugin/icons/page.png" ) );
		assertSame( missing, ImportFrameworkPlugin.getPlugin().getImageDescriptor( "page.png" ) );
	}

	@Test
	public void noWizardWithoutBothIds() {
		ImportInterchangeActionDelegate action = new ImportInterchangeActionDelegate();
		// Before any initialization string is set, the action gives no wizard.
		assertNull( action.getWizard() );
		try {
			// A string without a comma throws StringIndexOutOfBoundsException and leaves the
			// action still without a wizard.
			action.setInitializationString( "no comma" );
			fail( "a string without a comma was taken" );
		} catch ( StringIndexOutOfBoundsException expected ) {
		}
		assertNull( action.getWizard() );

		// A wizard that can't be created is reported and gives no wizard.
		action.setInitializationString( ",interchange.wizard" );
		assertNull( action.getWizard() );
	}
}
