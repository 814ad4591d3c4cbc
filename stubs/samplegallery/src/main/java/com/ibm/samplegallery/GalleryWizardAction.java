/*
 * Stand-in for the Sample Gallery's wizard action, a part of an IBM IDE that is not to be had: a sample's action
 * is given its initialization string from the gallery's extension and hands back the wizard that the gallery opens.
 */
package com.ibm.samplegallery;

import org.eclipse.jface.wizard.IWizard;

public abstract class GalleryWizardAction {

	/** The wizard that the gallery opens for this sample. */
	public abstract IWizard getWizard();

	/** The initialization string that the sample's gallery extension gives the action. */
	public abstract void setInitializationString(String initializationString);
}
