/*
 * Plugin activator that stores the latest constructed instance in a static field for getPlugin,
 * and resolves a plugin-relative path to an image descriptor against that bundle's root entry.
 */
package com.ibm.mobile.adjuster.samples.importframework;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class ImportFrameworkPlugin extends AbstractUIPlugin {
	private static ImportFrameworkPlugin plugin;
	
	/**
	 * The constructor.
	 */
	public ImportFrameworkPlugin() {
		super();
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static ImportFrameworkPlugin getPlugin() {
		return plugin;
	}
	
	public ImageDescriptor getImageDescriptor(String path) {
		Bundle bundle;
		
		try {
			// Splits at the first slash, so "a.b/icons/x.gif" gives plugin id "a.b" and image path
			// "icons/x.gif"; with no slash, substring(0, -1) throws and the missing-image
			// descriptor is returned.
			int separator = path.indexOf( "/" );
			String pluginId = path.substring( 0, separator );
			String imagePath = path.substring( separator + 1 );
			
			bundle = Platform.getBundle( pluginId );
			URL base = bundle.getEntry( "/" );
			URL imageUrl = new URL( base, imagePath );
			return ImageDescriptor.createFromURL( imageUrl );
			
		} catch ( Exception e ) {
		}
	
		return ImageDescriptor.getMissingImageDescriptor();
	}

}
