/*
 * Switches the preference page between its automatic and manual option areas: "Manual" shows only
 * the manual area and any other value shows only the automatic one, so both areas must already
 * exist.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

class UseDefaultChangeListener implements IPropertyChangeListener {

	CostaPreferencePage preferences = null;

	public UseDefaultChangeListener(CostaPreferencePage p){
		preferences = p;
	}

	public void propertyChange(PropertyChangeEvent event) {

		if("Manual".equals(event.getNewValue())){
			preferences.getCompAuto().setVisible(false);
			preferences.getCompManual().setVisible(true);
		}else{
			preferences.getCompAuto().setVisible(true);
			preferences.getCompManual().setVisible(false);
		}
	}
}
