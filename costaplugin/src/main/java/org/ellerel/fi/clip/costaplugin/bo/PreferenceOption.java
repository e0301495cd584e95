package org.ellerel.fi.clip.costaplugin.bo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with information about Preferences to set in configuration
 * preference. This class parses the options coming from Java Componet
 * @see PreferencesManager
 */
public class PreferenceOption {

	/**
	 * Option to execute the analysis
	 */
	private String option;
	
	/**
	 * Description of the option
	 */
	private String description;
	
	/**
	 * Option's parameters
	 */
	private String[][] options;
	
	/**
	 * Default Value
	 */
	private String defaultValue;

	/**
	 * Getter method for option
	 * @return option
	 */
	public String getOption() {
		return option;
	}

	/**
	 * Setter method for option
	 * @param option
	 */
	public void setOption(String option) {
		this.option = option;
	}

	/**
	 * Getter method for description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Setter method for description
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Getter method for options
	 * @return options
	 */
	public String[][] getOptions() {
		return options;
	}

	/**
	 * Setter method for options
	 * @param options
	 */
	public void setOptions(String[][] options) {
		this.options = options;
	}
	
	/**
	 * Getter method for default value
	 * @return String default value
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Setter method for default value
	 * @param defaultValue
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Method to parse an option string
	 * coming from Java Component
	 * @param option String with option
	 */
	public void parseOption(String option) {
		
		// Newlines are folded to spaces first because '.' in the pattern does not match line
		// terminators.
		option = option.replace('\n', ' ').trim();
		// Expected shape: option(Name,Default,[a,b,c],'Description') followed by one more
		// character, which the final unescaped dot matches.
		Pattern regexp = Pattern
				.compile("option\\((.*),(.*),\\[(.*)\\],\\'(.*)\\'\\).");
		Matcher matcher = regexp.matcher(option);
		if(!matcher.find())
		{
			throw new IllegalStateException("No coincide con el patron");
		}
		// Only a full match fills the fields. A string that matches only in part throws nothing
		// and leaves the fields as they were.
		if (matcher.matches()) {
			if (matcher.groupCount() != 4)
				throw new IllegalStateException("No coincide con el patron");

			setOption(matcher.group(1).trim());

			// Default Value of the option
			setDefaultValue(matcher.group(2).trim());

			String[] optionsParsed = matcher.group(3).split(",");
			// Each row is replaced below by a pair {label, value} holding the same text. For
			// example, [a, b] gives {{"a","a"},{"b","b"}}, and [] gives one row of empty strings.
			String[][] options = new String[optionsParsed.length][optionsParsed.length];
			for (int i = 0; i < optionsParsed.length; i++)
				options[i] = new String[] { optionsParsed[i].trim(),
						optionsParsed[i].trim() };
			setOptions(options);
			// The leading & gives the label a mnemonic, as the fixed descriptions in
			// PreferencesManager do.
			setDescription('&' + matcher.group(4));
		}
	}

	/** 
	 * Prints the string representation of the option
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(option);
		buffer.append("\n");
		buffer.append(description);
		buffer.append("\n");
		buffer.append(defaultValue);
		buffer.append("\n");
		
		// Each row prints with a trailing comma inside brackets, for example [a,a,][b,b,].
		for (int i = 0; i < options.length; i++) {
			buffer.append("[");
			for (int j = 0; j < options[i].length; j++)
				buffer.append(options[i][j] + ",");
			
			buffer.append("]");
		}
		buffer.append("\n");

		return buffer.toString();
	}
}
