package org.ellerel.fi.clip.costaplugin.bo;

import java.util.ArrayList;

import org.ellerel.fi.clip.costaplugin.analyzer.CostaServer;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.preferences.PreferenceConstants;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

/**
 *Component that manages all Preferences types available
 *This class obtains all preferences of the Java Component
 */
public class PreferencesManager {


	/**
	 * Command to execute the Java component in command line
	 */
	private final static String COSTA_OPTIONS_COMMAND = "costa -options";
	
	/**
	 * Instance of the component
	 */
	private static PreferencesManager manager;
	
	private PreferenceOption costModels;

	private PreferenceOption gcModels;

	private PreferenceOption asymptoticOptions;

	private ArrayList<PreferenceOption> manualOptions;

	private PreferencesManager()
	{		
		loadOptions();		
	}
	
	/**
	 * Preferences Manager is a Sigleton Class. This method obtains the single
	 * instance of the class
	 * @return PreferencesManager
	 */
	public static PreferencesManager getInstance()
	{
		// Created on the first call, which also runs the external options command through
		// CostaServer, and again on each call until that command has given the options.
		if(manager == null || manager.getManualOptions() == null)
			manager = new PreferencesManager();
		return manager;
	}
	
	/**
	 * Getter method for costModels
	 * @return PreferenceOption
	 */
	public PreferenceOption getCostModels() {
		return costModels;
	}
	/**
	 * Getter method for getGCModels
	 * @return
	 */
	public PreferenceOption getGCModels() {
		return gcModels;
	}

	/**
	 * Getter method for Asymptotic Options
	 * @return PreferenceOption with asymptotic options
	 */
	public PreferenceOption getAsymptoticOptions() {
		return asymptoticOptions;
	}

	/**
	 * Getter method for Manual Options
	 * @return ArrayList with PreferenceOption
	 */
	public ArrayList<PreferenceOption> getManualOptions() {
		return manualOptions;
	}
	
	/**
	 * Method to parse manual options
	 * @param options String that represetns the option to parse
	 */
	private void loadManualOptions(String options)
	{
		
		// Command output is split on the Manual: marker. Only pieces starting with option are
		// parsed, and cost_model is skipped because costModels is built from PreferenceConstants
		// instead.
		String[] stringOptions = options.split("Manual:");
		manualOptions = new ArrayList<PreferenceOption>();
		
		for(int i=0;i<stringOptions.length;i++)
			if (stringOptions[i].startsWith("option") && !stringOptions[i].contains("cost_model")) 
			{
				PreferenceOption preference = new PreferenceOption();
				// parseOption throws IllegalStateException on a malformed piece, and nothing here
				// catches it. One bad entry therefore stops loading and the construction of the
				// manager.
				preference.parseOption(stringOptions[i]);			
				manualOptions.add(preference);						
			}			
	}

	/**
	 * Method that loads all preferences. Cost and garbage collector models
	 * come from PreferenceConstants; the manual options are obtained
	 * by executing the options command of the Java Component
	 */
	private void loadOptions() {
		
		// Cost and GC models are set before the command runs, so they are available even when it
		// fails.
		costModels = new PreferenceOption();
		costModels.setDescription("&Select the Cost Model");
		costModels.setOptions(PreferenceConstants.ANALYSIS_TYPES);
		costModels.setOption("cost_model");
		
		gcModels = new PreferenceOption();
		gcModels.setDescription("&Select the Garbage Collector Model");
		gcModels.setOptions(PreferenceConstants.GC_TYPES);
		gcModels.setOption("gc_model");		
		
		String options;
		try {
			// If the command throws CostaException, the error is printed and manualOptions stays
			// null, so callers of getManualOptions must allow for null.
			options = CostaServer.getInstance().executeCommand(COSTA_OPTIONS_COMMAND);
			loadManualOptions(options);
		} catch (CostaException e) {
			ConsoleUtils.print("Cannot load the costa options", e);
		}
	}
}
