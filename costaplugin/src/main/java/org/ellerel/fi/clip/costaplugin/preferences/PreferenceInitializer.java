/*
 * Sets the default preference values: each manual option's own default from PreferencesManager,
 * then Automatic interface mode, analysis level "auto", analysis type "ninst" and log level "0".
 * An exception is printed to the console, and defaults set before it stay in place.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.bo.PreferenceOption;
import org.ellerel.fi.clip.costaplugin.bo.PreferencesManager;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		try{

			PreferencesManager prefManager = PreferencesManager.getInstance();
			for(int i=0; i<prefManager.getManualOptions().size(); i++){
				PreferenceOption option = prefManager.getManualOptions().get(i);
				// Uses the same option keys the manual combos of CostaPreferencePage are built
				// from.
				store.setDefault(option.getOption(), option.getDefaultValue());
			}
			store.setDefault(PreferenceConstants.USE_AUTO_PREFERENCES, "Automatic");
			store.setDefault(PreferenceConstants.P_LEVEL_ANALYSIS, "auto");
			store.setDefault(PreferenceConstants.P_ANALYSIS_TYPE, "ninst");
			
			store.setDefault(PreferenceConstants.P_LOG_LEVEL, "0");

		}catch(Exception e){
			ConsoleUtils.print("No se ha cargado el plugin correctamente",e);
		}
	}
}
