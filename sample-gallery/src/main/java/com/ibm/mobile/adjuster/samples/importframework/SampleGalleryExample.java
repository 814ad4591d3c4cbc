package com.ibm.mobile.adjuster.samples.importframework;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import com.ibm.etools.project.interchange.generic.CustomProjectInterchangeImportWizard;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the IDE's part for the sample-gallery import plug-in: starts an Equinox platform with the plug-ins on the
 * class path, this one among them (the framework creates its activator, ImportFrameworkPlugin), asks the plug-in for
 * image descriptors, then gives the gallery action each initialization string ("extensionId,wizardId") and prints
 * the wizard it hands back.
 */
public class SampleGalleryExample {

	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	/**
	 * Starts a framework whose bundles load the classes of the class path (one class space, as the IDE's plug-ins
	 * share theirs), installs every bundle found on the class path, and starts the runtime and this plug-in.
	 */
	public static Framework startPlatform(File storage) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put( Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath() );
		config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
		config.put( Constants.FRAMEWORK_BOOTDELEGATION, "*" );
		config.put( Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK );
		Framework framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework( config );
		framework.start();

		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> started = new ArrayList<Bundle>();
			Enumeration<URL> manifests = SampleGalleryExample.class.getClassLoader().getResources( MANIFEST );
			while ( manifests.hasMoreElements() ) {
				URL manifest = manifests.nextElement();
				String name;
				try ( InputStream in = manifest.openStream() ) {
					name = new Manifest( in ).getMainAttributes().getValue( Constants.BUNDLE_SYMBOLICNAME );
				}
				if ( name == null ) continue;
				name = name.split( ";" )[0].trim();
				if ( name.equals( context.getBundle().getSymbolicName() ) ) continue;
				// jar:file:/a.jar!/META-INF/MANIFEST.MF or file:/classes/META-INF/MANIFEST.MF
				String root = manifest.toString().substring( 0, manifest.toString().length() - MANIFEST.length() );
				if ( root.startsWith( "jar:" ) ) root = root.substring( 4, root.length() - 2 );
				Bundle bundle = context.installBundle( "reference:" + root );
				if ( name.equals( "org.eclipse.core.runtime" ) ) started.add( 0, bundle );
				if ( ImportFrameworkPlugin.class.getName().equals( bundle.getHeaders().get( Constants.BUNDLE_ACTIVATOR ) ) ) {
					started.add( bundle );
				}
			}
			for ( Bundle bundle : started ) {
				bundle.start();
			}
		} catch ( Exception e ) {
			framework.stop();
			framework.waitForStop( 10000 );
			throw e;
		}
		return framework;
	}

	public static void main(String[] args) throws Exception {
		String[] initializationStrings = args.length > 0 ? args
				: new String[] { "com.ibm.mobile.adjuster.samples.import,com.ibm.etools.project.interchange.import", "no comma" };
		Framework framework = startPlatform( new File( System.getProperty( "java.io.tmpdir" ), "sample-gallery-platform" ) );
		try {
			ImportFrameworkPlugin plugin = ImportFrameworkPlugin.getPlugin();
			System.out.println( "Plug-in " + plugin.getBundle().getSymbolicName() + ": " + plugin );
			for ( String path : new String[] { "org.eclipse.jface/icons/full/page.png", "no.such.plugin/icons/page.png", "page.png" } ) {
				System.out.println( "Image descriptor for " + path + ": " + plugin.getImageDescriptor( path ) );
			}

			for ( String initializationString : initializationStrings ) {
				ImportInterchangeActionDelegate action = new ImportInterchangeActionDelegate();
				try {
					action.setInitializationString( initializationString );
				} catch ( RuntimeException e ) {
					System.out.println( "Initialization string \"" + initializationString + "\" refused: " + e );
				}
				CustomProjectInterchangeImportWizard wizard = (CustomProjectInterchangeImportWizard) action.getWizard();
				System.out.println( "Wizard for \"" + initializationString + "\": " + ( wizard == null ? "none" : wizard.getWindowTitle()
						+ " (extension " + wizard.getWizardExtensionId() + ", wizard " + wizard.getWizardId() + ")" ) );
			}
		} finally {
			framework.stop();
			framework.waitForStop( 10000 );
		}
	}
}
