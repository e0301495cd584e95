/*
 * Preference store keys and combo option tables for the Costa settings. Each two-column table is a
 * list of {label, stored value} rows as ComboFieldEditor expects, and the stored values are the
 * strings the listeners, the page and PreferenceInitializer compare with.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

public class PreferenceConstants {
	public static final String P_EXPLICIT_EXCEPTIONS = "enable_method_exception_exit";
	public static final String P_IMPLICIT_EXCEPTIONS = "enable_jvm_exception";
	public static final String P_ANALYZE_STD_LIBRARIES ="go_into_java_api";
	public static final String P_EXTRACTS_LOOPS = "extract_loops";
	public static final String P_FIX_POINT_ANSWER_INFO = "compute_abstract_answers";
	public static final String P_SLICING_COST_IRRELEVANT = "enable_slicing";
	public static final String P_SIGN_ANALYSIS = "enable_sign";
	public static final String P_NULLITY_ANALYSIS = "enable_nullity";
	public static final String P_ESCAPE_ANALYSIS = "escape_analysis";
	public static final String P_PROPAGATE_CONSTANTS = "sabu_propagate_values";
	public static final String P_COST_EXTERNAL_METHODS = "keep_symbolic_cost_of_externals";
	public static final String P_SAVES_UB_ENTRY_METHOD = "save_assertions_ub";
	public static final String P_LOAD_PREVIOUSLY_SAVE_UB = "load_assertions_ub";
	public static final String P_CLASS_ANALYSIS_LEVEL_VARIABLES = "class_analysis";
	public static final String P_FIELD_SENSITIVE_ANALYSIS = "enable_field_sensitive";
	public static final String P_GROUP_NON_RECURSIVE = "enable_group_non_recursive_scc";
	public static final String P_COMPUTE_ASYMPTOTIC_UB = "compute_asymptotic_ub";

	public static final String USE_AUTO_PREFERENCES = "auto";


	public static final String P_ANALYSIS_TYPE = "cost_model";
	public static final String P_GC_TYPE = "gc_model";
	public static final String P_METHOD_NAME = "methodName";
	public static final String P_CLAZZ_NAME = "clazzName";
	/**
	 * Same key string as P_COMPUTE_ASYMPTOTIC_UB, so the two constants read and write one
	 * preference.
	 */
	public static final String P_ASYMPTOTIC_UB = "compute_asymptotic_ub";

	public static final String P_LEVEL_ANALYSIS = "level";
	
	/**
	 * Labels are numeric offsets and the stored values are names; "auto", labelled "0", is the
	 * default set by PreferenceInitializer.
	 */
	public static final String[][] LEVEL_OPTIONS =
	{
		{"4","auto_plus4"},
		{"3","auto_plus3"},
		{"2","auto_plus2"},
		{"1","auto_plus1"},
		{"0","auto"},
		{"-1","auto_minus1"},
		{"-2","auto_minus2"},
		{"-3","auto_minus3"},
	};


	/**
	 * CostaPreferencePage and UseDefaultChangeListener compare against these stored values, so
	 * they must stay "Automatic" and "Manual".
	 */
	public static final String[][] USE_OPTIONS =
	{
		{"Automatic","Automatic"},
		{"Manual","Manual"}
	};

	/**
	 * The stored values include "ncalls" and "heap", the values the analysis type listener checks.
	 */
	public static final String[][] ANALYSIS_TYPES =
	{
		{"Number of intructions","ninst"},
		{"Termination","termin"},
		{"Heap consumption","heap"},
		{"Number of calls to Method","ncalls"}
	};

	public static final String[][] GC_TYPES =
	{
		{"None","none"},
		{"Scope","scope"},
		{"Reachability","ideal_r"},
		{"Liveness","ideal_l"}
	};


	
	
	public static final String[][] ANALYSIS_UB =
	{
		{"No","no"},
		{"Normal","normal"},
		{"Lazy","lazy"}
	};

public static final String[][] BOOLEAN_OPTIONS =
	{
		{"true","true"},
		{"false","false"}
	};
	


	   /**
	    * The log level preference is stored under this key, with values "0" to "3" from
	    * LOG_LEVELS.
	    */
	   public static final String P_LOG_LEVEL = "-v";

		public static final String[][] LOG_LEVELS =
		{
			{"0","0"},
			{"1","1"},
			{"2","2"},
			{"3","3"}
		};
}
