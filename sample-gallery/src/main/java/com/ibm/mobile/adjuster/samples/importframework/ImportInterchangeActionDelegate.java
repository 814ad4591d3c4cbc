/*
 * Gallery action that builds a Project Interchange import wizard; setInitializationString must run
 * first to supply the two ids getWizard passes to the wizard factory.
 */
package com.ibm.mobile.adjuster.samples.importframework;

import com.ibm.etools.project.interchange.generic.CustomProjectInterchangeImportWizard;
import com.ibm.samplegallery.GalleryWizardAction;

import org.eclipse.jface.wizard.IWizard;

public class ImportInterchangeActionDelegate extends GalleryWizardAction {
	private String wizardExtensionId = null;
	private String wizardId = null;

	
	/**
	 * Splits at the first comma: "ext,wiz" sets extension id "ext" and wizard id "wiz"; with no
	 * comma, substring(0, -1) throws.
	 */
	public void setInitializationString(String initializationString ) {
		int idx = initializationString.indexOf( "," );
		wizardExtensionId = initializationString.substring( 0, idx );
		wizardId = initializationString.substring( idx + 1 );
	}


	/**
	 * Provides the Project Interchange import wizard
	 */
	public IWizard getWizard() {
		CustomProjectInterchangeImportWizard ret = null;		
		// Until both ids are set, no wizard is built and null is returned.
		if ( wizardExtensionId == null || wizardId == null ) return ret;

		try {
			ret = CustomProjectInterchangeImportWizard.createInstance( wizardExtensionId, wizardId );
		}
		catch ( Exception ex ) {
			// Log it; null is returned
			System.out.println( new StringBuffer( "Exception in ImportInterchangeActionDelegate :" ).append( ex ).toString());
		}
		
		return ret;
	}

}
