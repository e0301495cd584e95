package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo of the cost model that also hands each change of its value to the listener set on it.
 */
class CostaAnalysisTypeComboFieldEditor extends CostaDefaultComboFieldEditor {

	public CostaAnalysisTypeComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
		super(name, labelText, entryNamesAndValues, parent);
	}

	public void setAnalysisTypeChangeListener(IPropertyChangeListener listener) {
		setUseAutoChangeListener(listener);
	}
}
