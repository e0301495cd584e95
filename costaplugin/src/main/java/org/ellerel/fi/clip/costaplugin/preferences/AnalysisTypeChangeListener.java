/*
 * Enables or disables the preference page's editors whenever the analysis type combo changes: the
 * method and class name fields are enabled only for "ncalls", and the GC model combo only for
 * "heap".
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;

class AnalysisTypeChangeListener implements IPropertyChangeListener {

	FieldEditor methodField = null;
	FieldEditor clazzField = null;
	ComboFieldEditor gcEditor = null;
	CostaPreferencePage preferences = null;
	Composite parent = null;

	public AnalysisTypeChangeListener(FieldEditor methodField, FieldEditor clazzField, ComboFieldEditor gcEditor, CostaPreferencePage p, Composite parent){
		this.methodField=methodField;
		this.clazzField=clazzField;
		this.gcEditor = gcEditor;
		this.preferences = p;
		this.parent = parent;
	}

	/**
	 * The event's new value is the stored combo value, not its label; the page's
	 * createFieldEditors applies the same rules to the stored value when the page opens.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if("ncalls".equals(event.getNewValue())){
			methodField.setEnabled(true, parent);
			clazzField.setEnabled(true, parent);
		}else{
			methodField.setEnabled(false, parent);
			clazzField.setEnabled(false, parent);
		}
		if("heap".equals(event.getNewValue())){
			gcEditor.setEnabled(true, parent);
		}else{
			gcEditor.setEnabled(false, parent);
		}
	}
}
