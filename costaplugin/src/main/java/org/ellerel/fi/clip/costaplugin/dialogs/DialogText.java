/*
 * Holds fixed English label strings for the plugin's dialogs: choices for how loop information is
 * shown, a preferences prompt, and section headings.
 */
package org.ellerel.fi.clip.costaplugin.dialogs;

public class DialogText {

	
	/**
	 * These three labels are the display options for intermediate loop information: none, markers,
	 * or JML annotations.
	 */
	public final static String LOOP_INFO_NOINFO="None";
	public final static String LOOP_INFO_MARKERS="As Markers";
	public final static String LOOP_INFO_JML="As JML annotations";
	
	public final static String SET_PREFERENCES="Please, set the preferences for Analysis Execution";
	
	public final static String SELECT_ALL="Select All Methods";

	public static final String METHODS="Methods:";
	
	public static final String CONTEXT_INFO="Context Information:";
	
	
	public static final String SHOW_LOOPS_INFO="Intermediate Information:";
	
}
