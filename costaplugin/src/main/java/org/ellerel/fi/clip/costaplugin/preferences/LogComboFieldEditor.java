package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo of the verbosity level that also hands each change of its value to the listener set on it.
 */
class LogComboFieldEditor extends CostaDefaultComboFieldEditor {

	public LogComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
		super(name, labelText, entryNamesAndValues, parent);
	}

	public void setChangeLogLevelListener(IPropertyChangeListener listener) {
		setUseAutoChangeListener(listener);
	}
}
