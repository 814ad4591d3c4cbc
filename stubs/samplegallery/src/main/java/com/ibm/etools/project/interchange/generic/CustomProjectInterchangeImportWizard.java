/*
 * Stand-in for the Project Interchange import wizard of an IBM IDE that is not to be had: a JFace wizard made for
 * one wizard extension and wizard id, with no pages of its own. It implements IWizard itself, as JFace's Wizard
 * asks for a display when it is created.
 */
package com.ibm.etools.project.interchange.generic;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

public class CustomProjectInterchangeImportWizard implements IWizard {
	private final String wizardExtensionId;
	private final String wizardId;
	private IWizardContainer container;

	private CustomProjectInterchangeImportWizard(String wizardExtensionId, String wizardId) {
		this.wizardExtensionId = wizardExtensionId;
		this.wizardId = wizardId;
	}

	/**
	 * The import wizard of the given wizard extension and wizard id; an empty id names no wizard.
	 */
	public static CustomProjectInterchangeImportWizard createInstance(String wizardExtensionId, String wizardId) {
		if ( wizardExtensionId.isEmpty() || wizardId.isEmpty() ) {
			throw new IllegalArgumentException( "No import wizard \"" + wizardId + "\" in extension \"" + wizardExtensionId + "\"" );
		}
		return new CustomProjectInterchangeImportWizard( wizardExtensionId, wizardId );
	}

	public String getWizardExtensionId() {
		return wizardExtensionId;
	}

	public String getWizardId() {
		return wizardId;
	}

	public void addPages() {
	}

	public boolean canFinish() {
		return true;
	}

	public void createPageControls(Composite pageContainer) {
	}

	public void dispose() {
	}

	public IWizardContainer getContainer() {
		return container;
	}

	public Image getDefaultPageImage() {
		return null;
	}

	public IDialogSettings getDialogSettings() {
		return null;
	}

	public IWizardPage getNextPage(IWizardPage page) {
		return null;
	}

	public IWizardPage getPage(String pageName) {
		return null;
	}

	public int getPageCount() {
		return 0;
	}

	public IWizardPage[] getPages() {
		return new IWizardPage[0];
	}

	public IWizardPage getPreviousPage(IWizardPage page) {
		return null;
	}

	public IWizardPage getStartingPage() {
		return null;
	}

	public RGB getTitleBarColor() {
		return null;
	}

	public String getWindowTitle() {
		return "Project Interchange Import";
	}

	public boolean isHelpAvailable() {
		return false;
	}

	public boolean needsPreviousAndNextButtons() {
		return false;
	}

	public boolean needsProgressMonitor() {
		return false;
	}

	public boolean performCancel() {
		return true;
	}

	public boolean performFinish() {
		return true;
	}

	public void setContainer(IWizardContainer wizardContainer) {
		container = wizardContainer;
	}
}
