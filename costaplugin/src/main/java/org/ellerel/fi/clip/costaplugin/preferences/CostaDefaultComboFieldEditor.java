package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo of the Automatic or Manual choice of options that also hands each change of its value to
 * the listener set on it. The other combos of the page that have a listener extend it.
 */
class CostaDefaultComboFieldEditor extends ComboFieldEditor {

	IPropertyChangeListener listener = null;

	public CostaDefaultComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
		super(name, labelText, entryNamesAndValues, parent);
	}

	public void setUseAutoChangeListener(IPropertyChangeListener listener) {
		this.listener = listener;
	}

	protected void fireValueChanged(String property, Object oldValue, Object newValue) {
		super.fireValueChanged(property, oldValue, newValue);
		if (listener != null && VALUE.equals(property)) {
			listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}
}
