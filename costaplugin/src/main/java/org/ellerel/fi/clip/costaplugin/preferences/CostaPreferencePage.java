/*
 * Builds the Costa preference page on the plugin's preference store. createFieldEditors lays out a
 * row for the interface mode and log level, a row for the analysis type, GC model, method and
 * class name and asymptotic upper bound, and then the automatic and manual option areas. Change
 * listeners attached to the combos enable editors and switch which option area is shown, and the
 * page sets the same states from the stored values when it opens. Empty composites act as grid
 * spacers.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.bo.PreferenceOption;
import org.ellerel.fi.clip.costaplugin.bo.PreferencesManager;

public class CostaPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Holds the analysis level combo; UseDefaultChangeListener shows it for "Automatic".
	 */
	Composite compAuto = null;
	/**
	 * Holds one combo per manual option; UseDefaultChangeListener shows it for "Manual".
	 */
	Composite compManual = null;

	public CostaPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setTitle("Costa Analysis Preferences");
	}

	public void createFieldEditors() {
		Composite compUse = new Composite(getFieldEditorParent(), SWT.LEFT);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		compUse.setLayoutData(data);

		// spacer
		new Composite(getFieldEditorParent(), SWT.LEFT);

		Composite compType = new Composite(getFieldEditorParent(), SWT.LEFT);
		GridLayout gridType = new GridLayout(6, false);
		compType.setLayout(gridType);
		PreferencesManager prefManager = PreferencesManager.getInstance();
		CostaAnalysisTypeComboFieldEditor analysisType = new CostaAnalysisTypeComboFieldEditor(prefManager.getCostModels().getOption(), 
				prefManager.getCostModels().getDescription(), 
				prefManager.getCostModels().getOptions(), compType);

		ComboFieldEditor gcEditor = new ComboFieldEditor(prefManager.getGCModels().getOption(), prefManager.getGCModels().getDescription(), prefManager.getGCModels().getOptions(), compType);

		StringFieldEditor methodField = new StringFieldEditor(PreferenceConstants.P_METHOD_NAME, "&Method Name", compType);
		StringFieldEditor clazzField = new StringFieldEditor(PreferenceConstants.P_CLAZZ_NAME, "&Class Name", compType);
		AnalysisTypeChangeListener analysisListener = new AnalysisTypeChangeListener(methodField, clazzField, gcEditor, this, compType); 
		analysisType.setAnalysisTypeChangeListener(analysisListener);
		// The listener only fires on a change, so the opening state has to be set here from the
		// stored analysis type.
		if(!"ncalls".equals(getPreferenceStore().getString(PreferenceConstants.P_ANALYSIS_TYPE))){
			methodField.setEnabled(false, compType);
			clazzField.setEnabled(false, compType);
		}
		if(!"heap".equals(getPreferenceStore().getString(PreferenceConstants.P_ANALYSIS_TYPE))){
			gcEditor.setEnabled(false, compType);
		}

		LogComboFieldEditor logCombo = new LogComboFieldEditor(PreferenceConstants.P_LOG_LEVEL, "&Select the verbosity level (Standard output)", PreferenceConstants.LOG_LEVELS, compUse);
		LogLevelChangeListener logListener = new LogLevelChangeListener();
		logCombo.setChangeLogLevelListener(logListener);		

		CostaDefaultComboFieldEditor combo = new CostaDefaultComboFieldEditor(PreferenceConstants.USE_AUTO_PREFERENCES, "&Select the user interface", PreferenceConstants.USE_OPTIONS, compUse);
		UseDefaultChangeListener useAutoChangeListener = new UseDefaultChangeListener(this);
		combo.setUseAutoChangeListener(useAutoChangeListener);

		addField(analysisType);
		addField(gcEditor);
		addField(methodField);
		addField(clazzField);
		addField(combo);
		addField(logCombo);
		// This key is the same string as P_COMPUTE_ASYMPTOTIC_UB, so both constants name one
		// preference.
		ComboFieldEditor ubCombo = new ComboFieldEditor(PreferenceConstants.P_ASYMPTOTIC_UB, "&Compute the asymptotic upper bound", PreferenceConstants.ANALYSIS_UB, compType);
		addField(ubCombo);

		new Composite(getFieldEditorParent(), SWT.LEFT);
		compAuto = generateAutoOptions();
		new Composite(getFieldEditorParent(), SWT.LEFT);
		compManual = generateManualOptions();

		new Composite(getFieldEditorParent(), SWT.LEFT);

		// "Automatic" hides the manual area and "Manual" hides the automatic one; any other stored
		// value leaves both visible.
		if("Automatic".equals(getPreferenceStore().getString(PreferenceConstants.USE_AUTO_PREFERENCES))){
			getCompManual().setVisible(false);
		}
		if("Manual".equals(getPreferenceStore().getString(PreferenceConstants.USE_AUTO_PREFERENCES))){
			getCompAuto().setVisible(false);
		}
	}

	public void init(IWorkbench workbench) {
	}

	public Composite getCompAuto() {
		return compAuto;
	}

	public Composite getCompManual() {
		return compManual;
	}

	public void setCompAuto(Composite compAuto) {
		this.compAuto = compAuto;
	}

	public void setCompManual(Composite compManual) {
		this.compManual = compManual;
	}

	/**
	 * A single combo for the analysis level; addField makes the page load and store it with the
	 * other editors.
	 */
	public Composite generateAutoOptions(){
		Composite compAuto = new Composite(getFieldEditorParent(), SWT.LEFT);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		compAuto.setLayoutData(data);
		ComboFieldEditor level = new ComboFieldEditor(PreferenceConstants.P_LEVEL_ANALYSIS, "&Select the analysis level", PreferenceConstants.LEVEL_OPTIONS, compAuto);
		this.addField(level);
		return compAuto;
	}

	/**
	 * Adds one combo per manual option from PreferencesManager, each keyed and labelled by that
	 * option.
	 */
	public Composite generateManualOptions(){
		Composite compManual = new Composite(getFieldEditorParent(), SWT.LEFT | 1);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		compManual.setLayoutData(data);
		PreferencesManager prefManager = PreferencesManager.getInstance();
		for(int i=0; i<prefManager.getManualOptions().size(); i++){
			PreferenceOption option = prefManager.getManualOptions().get(i);
			this.addField(new ComboFieldEditor(option.getOption(), option.getDescription(), option.getOptions(), compManual));
		}
		return compManual;
	}

	/**
	 * Redraws and lays out the parent and both option areas, skipping an area that has not been
	 * created yet.
	 */
	public void redraw(){
		super.getFieldEditorParent().redraw();
		if(getCompManual()!=null){
			getCompManual().redraw();
			getCompManual().layout();
		}
		if(getCompAuto()!=null){
			getCompAuto().redraw();
			getCompAuto().layout();
		}
		super.getFieldEditorParent().layout();
	}
}
