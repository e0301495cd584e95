package org.ellerel.fi.clip.costaplugin.analyzer;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.ellerel.fi.clip.costaplugin.bo.MarkerInfo;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

/**
 * This class is in charge of the execution of a costa command
 */
public class CostaAnalyzer {

	public static final String FINISH_YES = "yes";
	public static final String FINISH_NO = "no";
	public static final String FINISH_UNKNOWN = "unknown";

	private static final String TERMINATES_INDICATOR = "Terminates?: ";
	private static final String FAIL_INDICATOR = "Analysis failed";
	private static final String MARKER_INDICATOR = "Marker: ";

	// The tags used to detect the @costaContext, @costaAnalyze and
	// @costaCheck tags into the javadoc
	public static final String JAVADOC_COSTA_CONTEXT_TAG = "@costaContext ";
	public static final String JAVADOC_COSTA_ANALYZE_TAG = "@costaAnalyze ";
	public static final String JAVADOC_COSTA_CHECK_UB = "@costaCheck ";



	// The different types of analysis that can be used into the plug-in
	public static final String NINST_TYPE = "ninst";
	public static final String HEAP_TYPE = "heap";
	public static final String CALLS_TYPE = "ncalls";
	public static final String PEAK_TYPE = "peak";
	public static final String TERMINATION_TYPE = "termin";
	public static final String MMR_TYPE = "mmr";


	public static final String UB_OK = "UB_OK";
	public static final String UB_KO = "UB_KO";


	// The values used for the analysis
	private Class clazz;

	private String classpath;

	// The result of the execution
	private String result;

	// The method text to show into the editor (bounds)
	private String markerText;

	private String UBmarkerText;

	private String analysisType;

	private String errorInfoText;

	private MethodInfo methodInfo;

	private String ubResult;

	private boolean ubCheck = false;




	private boolean analysisOk = false;

	private CostaShellCommand command;

	/**
	 * Default contructor
	 * @param classpath
	 * @param clazz
	 * @param method
	 */
	public CostaAnalyzer(String classpath, Class clazz, MethodInfo method, String analysisType) {
		this.classpath = classpath;
		this.clazz = clazz;
		this.methodInfo = method;
		this.analysisType = analysisType;
	}

	/**
	 * This method executes the costa command and loads its results
	 * @throws CostaException
	 */
	public void runAnalysis() throws CostaException {
		// A new command is built on each run. Its asymptotic and termination flags are set while
		// its text is built, and loadMarkerText reads them, so the marker text can only be loaded
		// after runCommand.
		command = new CostaShellCommand(classpath,  clazz, methodInfo);
		command.runCommand();
		if (command.getStdOut() != null){
			result = command.getStdOut();
			ConsoleUtils.print(command.stdOut);
			try {
				// The marker text is parsed before the upper bound check. Any exception from
				// either moves to the failure path, and analysisOk then stays false.
				loadMarkerText(result);
				// The check section is only parsed when the method carries a non-empty check
				// expression.
				if (methodInfo.getUbCheck()!=null && !"".equals(methodInfo.getUbCheck())){
					loadUBText(result);
					ubCheck = true;
				}
				analysisOk = true;
			} catch (Exception e) {
				// There is an error during the analysis so get the errorInfo
				try {
					// When the output has no "Analysis failed" section, the exception thrown here
					// is caught just below and replaced by the generic format message.
					if (!loadFailDescription(result)){
						throw new CostaException(errorInfoText);
					} else {
						analysisOk = false;
					}
				} catch (Exception e1){
					analysisOk = false;
					throw new CostaException("Unkhown result format");
				}
				throw new CostaException(errorInfoText);
			}
		}
	}

	/**
	 * @return Gets all the error analysis result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @return the analyzed class
	 */
	public Class getClazz() {
		return clazz;
	}

	/**
	 * @return the classpath
	 */
	public String getClasspath() {
		return classpath;
	}

	/**
	 * @param classpath the classpath to set
	 */
	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	/**
	 * @return return only the useful text to be used in the marker
	 */
	public String getMarkerText() {
		return markerText;
	}

	public String getErrorInfoText() {
		return errorInfoText;
	}

	public String getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(String analysisType) {
		this.analysisType = analysisType;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	public String getUBmarkerText() {
		return UBmarkerText;
	}

	public String getUbResult() {
		return ubResult;
	}

	/**
	 * Load the upper bound Check result
	 * @param message message with the analysis result
	 * @throws CostaException
	 */
	private void loadUBText(String message) throws CostaException {
		if (message == null) {
			throw new CostaException("The command don't have a valid result");
		}
		StringBuffer resultBuffer = new StringBuffer();
		// The check section runs from "Check for upper bound" to the next blank line, or to the end
		// of the output when it is the last part.
		int positionUB = message.indexOf("Check for upper bound");
		if (positionUB != -1) {
			int positionFinalUB = message.indexOf("\n\n",positionUB);
			if (positionFinalUB == -1) {
				positionFinalUB = message.length();
			}
			String ubText = message.substring(positionUB, positionFinalUB);
			resultBuffer.append(ubText.replace("'", "\'"));
		}
		UBmarkerText = resultBuffer.toString();
		// Any "FAILED" in the section gives UB_KO. A missing section leaves an empty text, which
		// gives UB_OK.
		if (UBmarkerText.contains("FAILED")){
			ubResult = UB_KO;
		} else {
			ubResult = UB_OK;
		}
	}

	/**
	 * Get only the bounds and the finishing information if any
	 * @param message message with the analysis result
	 * @throws CostaException
	 */
	private void loadMarkerText(String message) throws CostaException {
		if (message == null) {
			throw new CostaException("The command don't have a valid result");
		}
		StringBuffer resultBuffer = new StringBuffer();
		// Get only the upper bound value with the signature
		boolean extraLine = true;
		String text = "The Upper Bound for";
		if (command.hasAsymptotic()){
			text = "The Asymptotic Upper Bound for";
		} else if (command.isTerminationAn()) {
			extraLine = false;
			text = "Method '";
		}
		int position =  message.indexOf(text);
		if (position != -1) {
			StringTokenizer tokenizer = new StringTokenizer(message.substring(position, result.length()), "\n");
			// nextElement throws when the header is the last line, and runAnalysis treats that as
			// a parse failure.
			resultBuffer.append(tokenizer.nextElement());
			resultBuffer.append("\n");
			if (extraLine) {
				resultBuffer.append("<<");
				resultBuffer.append(tokenizer.nextElement());
				resultBuffer.append(">>");
			}

		} else {
			throw new CostaException("Cannot get the analysis description, analysis may be wrong");
		}
		// Get only if the method terminates or not
		position = message.indexOf("Terminates");
		if (position != -1) {
			StringTokenizer tokenizer =  new StringTokenizer(message.substring(position, result.length()), "\n");
			resultBuffer.append("\n").append(tokenizer.nextElement());

		}
		markerText = resultBuffer.toString();
	}

	/**
	 * Get the Indicator of the method analysis
	 * @param message message with the analysis result
	 * @throws CostaException
	 */
	public static String getMethodFinish(String message) throws CostaException {
		if (message == null) {
			throw new CostaException("Invalid method analysis response");
		}
		// Returns an empty string when the output has no termination line. A first word other than
		// yes, no or unknown is rejected.
		int index = message.indexOf(TERMINATES_INDICATOR);
		if (index != -1) {
			// Space is also a delimiter, so only the first word after the indicator is compared.
			StringTokenizer tokenizer = new StringTokenizer(message.substring(index + TERMINATES_INDICATOR.length()), "\n ");
			String terminates = tokenizer.nextToken();
			if ("yes".equals(terminates)) {
				return FINISH_YES;
			} else if ("no".equals(terminates)) {
				return FINISH_NO;
			} else if ("unknown".equals(terminates)) {
				return FINISH_UNKNOWN;
			} else {
				throw new CostaException("Unknown analysis result");
			}
		}
		return "";
	}

	/**
	 * Load the fail Description
	 * @param message message with the analysis result
	 * @throws CostaException
	 */
	private boolean loadFailDescription(String message) throws CostaException {
		if (message == null) {
			return false;
		}
		int index = message.indexOf(FAIL_INDICATOR);
		if (index != -1) {
			// The description keeps everything from the indicator to the end of the output.
			errorInfoText = message.substring(index);
			return true;
		}
		return false;
	}

    public boolean hasUbCheck() {
        return ubCheck;
    }

	/**
	 * Reads the intermediate information of the last analysis, one line an item:
	 * "Marker: class method line kind type text", where the text is the rest of the line
	 * @return the items in the order of the result, empty when there is no result
	 */
	public ArrayList<MarkerInfo> getMarkersInfo() {
		ArrayList<MarkerInfo> markers = new ArrayList<MarkerInfo>();
		if (result == null) {
			return markers;
		}
		String[] lines = result.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(MARKER_INDICATOR)) {
				String[] fields = lines[i].substring(MARKER_INDICATOR.length()).split(" ", 6);
				markers.add(new MarkerInfo(fields[0], fields[1], Integer.parseInt(fields[2]),
						fields[3], fields[4], fields[5]));
			}
		}
		return markers;
	}
}
