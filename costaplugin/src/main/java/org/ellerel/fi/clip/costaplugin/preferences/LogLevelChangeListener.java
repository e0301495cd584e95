/*
 * Parses each new log level value as an integer and drops the result, so a non-numeric value
 * raises NumberFormatException.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

class LogLevelChangeListener implements IPropertyChangeListener {

	public LogLevelChangeListener(){
	}

	public void propertyChange(PropertyChangeEvent event) {
		Integer.parseInt((String)event.getNewValue());
	}
}
