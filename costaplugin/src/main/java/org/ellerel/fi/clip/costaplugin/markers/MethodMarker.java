/*
 * Creates and removes the Eclipse resource markers that show Costa analysis results, and writes
 * JML annotations built from those results into Java source buffers. addMarker and addUBMarker
 * first delete the earlier marker with the same LOCATION through verifyMarker or verifyUBMarker
 * and then create a new one, while removeMarkers clears them in bulk. printJMLAssertions groups
 * MarkerInfo entries by class and line, turns each group into a comment block with formatJMLMarker
 * and its helpers, inserts the blocks in sorted location order and saves the unit. Block ends are
 * found by scanning the raw text with readUntilBalanced.
 */
package org.ellerel.fi.clip.costaplugin.markers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;
import org.ellerel.fi.clip.costaplugin.bo.CostaMethod;
import org.ellerel.fi.clip.costaplugin.bo.MarkerInfo;
import org.ellerel.fi.clip.costaplugin.bo.MarkerLocation;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.utils.ClasspathUtils;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * This class creates the markers for a particular JML source code
 *         This class will create the markers of a method also.
 */
public class MethodMarker {

	/** The start of the id of every Costa marker type */
	public static final String MARKER_ID_PREFIX = "CostaPlugin.markers.";

	/** Id of the NINS Marker to register for a class */
	public static final String NINS_MARKER_ID = "CostaPlugin.markers.NinsCostaMarker";

	/** Id of the Heap Marker to register for a class */
	public static final String HEAP_MARKER_ID = "CostaPlugin.markers.HeapCostaMarker";

	/** The id of the JML Marker for ncalls */
	public static final String NCALLS_MARKER_ID = "CostaPlugin.markers.NCallsCostaMarker";

	/** The id of the JML Marker for peak heap */
	public static final String PEAK_HEAP_MARKER_ID = "CostaPlugin.markers.PeakHeapCostaMarker";

	/** The id of the JML info marker */
	public static final String INFO_MARKER_ID = "CostaPlugin.markers.InformationCostaMarker";

	/** The id of the JML warning marker */
	public static final String WARN_MARKER_ID = "CostaPlugin.markers.WarningCostaMarker";

	/** The id of the user bookmark */
	public static final String UB_OK_MARKER_ID = "org.eclipse.core.resources.bookmark";

	/** The id of the problem marker used when the user bound fails */
	public static final String UB_FAIL_MARKER_ID = "org.eclipse.core.resources.problemmarker";

	/**
	 * createLoopMarkers compares MarkerInfo.getType() with this value; a match gives an info
	 * marker and any other type gives a warning marker.
	 */
	public final static String MARKER_OK = "OK";

	public final static String MARKER_WARNING = "WARNING";

	/**
	 * Maps a JML kind to the message prefix used by createLoopMarkers; kinds missing from the map
	 * are skipped there, and "warn" adds no prefix, so the message is the bare text.
	 */
	public static final HashMap<String, String> JML_PREFIXES = new HashMap<String, String>();

	static {
		JML_PREFIXES.put("loop_invariant", "Loop Invariant: ");
		JML_PREFIXES.put("decreases", "Decreasing: ");
		JML_PREFIXES.put("warn", "");
	}

	/**
	 * Replaces the marker for location with one for the new result; any exception is printed to
	 * the console and not passed on. The marker type comes from the analysis kind, with the MMR
	 * and termination kinds reusing the NINS type, unless the method-finish value overrides it.
	 * The message is the kind's label plus the raw message.
	 */
	public static void addMarker(IResource resource, int line, String message, String location,
			String analysisType) throws CostaException {
		try {
			verifyMarker(resource, location);
			IMarker marker = null;
			String terminates = CostaAnalyzer.getMethodFinish(message);
			// Any finish value other than "yes" or empty gives a warning-type marker whatever the
			// kind, and the kind branches then only set the message; for example a finish value of
			// "no" with HEAP_TYPE gives WARN_MARKER_ID, "Heap Consumption: ..." and warning
			// severity.
			if (!"yes".equals(terminates) && !"".equals(terminates)) {
				marker = resource.createMarker(WARN_MARKER_ID);
			}
			if (CostaAnalyzer.NINST_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(NINS_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Number of Inst: " + message);
			} else if (CostaAnalyzer.HEAP_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(HEAP_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Heap Consumption: " + message);
			} else if (CostaAnalyzer.CALLS_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(NCALLS_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Number of calls: " + message);
			} else if (CostaAnalyzer.PEAK_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(PEAK_HEAP_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Peak Heap Consumption: " + message);
			} else if (CostaAnalyzer.MMR_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(NINS_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Minimal Memory Requirement: " + message);
			} else if (CostaAnalyzer.TERMINATION_TYPE.equals(analysisType)) {
				if (marker == null) {
					marker = resource.createMarker(NINS_MARKER_ID);
				}
				marker.setAttribute(IMarker.MESSAGE, "Termination: " + message);
			}
			// If analysisType matches no kind and no warning marker was created, marker is still
			// null here, and the exception is reported to the console.
			if (!"yes".equals(terminates) && !"".equals(terminates)) {
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			} else {
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			}
			// LOCATION is the key verifyMarker matches on, so the next result for the same
			// location replaces this marker.
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			marker.setAttribute(IMarker.LOCATION, location);
		} catch (Exception e) {
			ConsoleUtils.print("Cannot create the marker...", e);
		}
	}

	/**
	 * Replaces the upper bound marker for location: UB_OK gives a platform bookmark with info
	 * severity and UB_KO gives a problem marker with warning severity. With any other result
	 * marker stays null and the exception is printed to the console.
	 */
	public static void addUBMarker(IResource resource, int line, String message, String location,
			String ubResult) throws CostaException {
		try {
			verifyUBMarker(resource, location);
			IMarker marker = null;
			if (CostaAnalyzer.UB_OK.equals(ubResult)) {
				marker = resource.createMarker(UB_OK_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			} else if (CostaAnalyzer.UB_KO.equals(ubResult)) {
				marker = resource.createMarker(UB_FAIL_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			}
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			// These platform types do not start with MARKER_ID_PREFIX, so the "UB_" prefix is what
			// lets verifyUBMarker and removeMarkers recognise them.
			marker.setAttribute(IMarker.LOCATION, "UB_" + location);
		} catch (Exception e) {
			ConsoleUtils.print("Cannot create the UB marker...", e);
		}
	}

	/**
	 * Deletes every Costa marker, on the resource or below it, whose LOCATION equals location, so a
	 * new result replaces the earlier one instead of stacking.
	 */
	public static void verifyMarker(IResource resource, String location) throws CostaException {
		try {
			// A null type with subtypes included returns markers of every type on the resource and
			// all its descendants.
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for (int i = 0; i < markers.length; i++) {
				// Only Costa marker types are considered here; bookmarks and problems are left to
				// verifyUBMarker.
				if (!markers[i].getType().startsWith(MARKER_ID_PREFIX)) {
					continue;
				}
				// Scans the attribute keys for LOCATION; the break stops the scan as soon as the
				// marker is deleted.
				Iterator<String> iterator = markers[i].getAttributes().keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (!IMarker.LOCATION.equals(key)) {
						continue;
					}
					String value = (String) markers[i].getAttributes().get(key);
					if (value.equals(location)) {
						markers[i].delete();
						break;
					}
				}
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot verify the marker...", e);
		}
	}

	/**
	 * Unlike verifyMarker there is no type filter, so any marker whose LOCATION equals "UB_" +
	 * location is deleted, whatever its type.
	 */
	public static void verifyUBMarker(IResource resource, String location)
			throws CostaException {
		try {
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for (int i = 0; i < markers.length; i++) {
				Iterator<String> iterator = markers[i].getAttributes().keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (!IMarker.LOCATION.equals(key)) {
						continue;
					}
					String value = (String) markers[i].getAttributes().get(key);
					// UB markers store their location with the "UB_" prefix
					if (value.equals("UB_" + location)) {
						markers[i].delete();
						break;
					}
				}
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot verify the marker...", e);
		}
	}

	/**
	 * Deletes the Costa markers on the resource and its members: those of the Costa types, and the
	 * upper bound bookmarks and problems, whose LOCATION has the "UB_" prefix.
	 */
	public static void removeMarkers(IResource resource) throws CostaException {
		try {
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for (int i = 0; i < markers.length; i++) {
				if (markers[i].getType().startsWith(MARKER_ID_PREFIX)
						|| markers[i].getAttribute(IMarker.LOCATION, "").startsWith("UB_")) {
					markers[i].delete();
				}
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot remove the marker...", e);
		}
	}

	/**
	 * For each entry whose JML kind is in JML_PREFIXES, finds its class file in the project and
	 * adds an info or warning marker at the entry's line. A failure is printed and the loop goes
	 * on with the next entry.
	 */
	public static void createLoopMarkers(IJavaProject jproject, ArrayList<MarkerInfo> markers) {
		for (int i = 0; i < markers.size(); i++) {
			try {
				MarkerInfo m = markers.get(i);
				String msg = JML_PREFIXES.get(m.getJml());
				if (msg == null) {
					continue;
				}
				// findElement resolves a path relative to a source folder, so getClazz() must be
				// in path form, with ".java" appended here.
				Path p = new Path(m.getClazz() + ".java");
				p.makeRelativeTo(jproject.getPath());
				IJavaElement resource = jproject.findElement(p);
				IMarker marker = null;
				if (MARKER_OK.equals(m.getType())) {
					marker = resource.getResource().createMarker(INFO_MARKER_ID);
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				} else {
					marker = resource.getResource().createMarker(WARN_MARKER_ID);
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
				}
				marker.setAttribute(IMarker.MESSAGE, msg + markers.get(i).getText());
				marker.setAttribute(IMarker.LINE_NUMBER, markers.get(i).getLine());

				// The LOCATION format is class name, underscore, method.
				marker.setAttribute(IMarker.LOCATION, markers.get(i).getClazz() + "_"
						+ markers.get(i).getMethod());

			} catch (JavaModelException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the JML assertions held in markers into the project's source files. It first moves
	 * some entries to other lines and groups the entries by class and line. It then sorts the
	 * locations and inserts one comment block per location, shifting each target line by the lines
	 * inserted earlier in the same class, and saves each file after every insertion.
	 */
	public static void printJMLAssertions(IJavaProject jproject, ArrayList<MarkerInfo> markers) {
		HashMap<MarkerLocation, ArrayList<MarkerInfo>> map = 
			new HashMap<MarkerLocation, ArrayList<MarkerInfo>>();
		
		for (int i = 0; i < markers.size(); i++) {
			MarkerInfo m = markers.get(i);
			int line = m.getLine();
			// These entries move to the line holding the closing brace of the block that starts at
			// their line, as found by locateBlockEndMarker.
			if ("set".equals(m.getJml()) || "recassert".equals(m.getJml())) {
				line = locateBlockEndMarker(m, jproject);
				m.setLine(line);
			}
			// A contract moves to the line of its method's declaration; getMethodLineNumber
			// returns 0 on failure.
			if ("contract".equals(m.getJml())) {
				line = getMethodLineNumber(jproject, m.getClazz(), m.getMethod());
				m.setLine(line);
			}
			// Entries with the same class and line share one list and end up in one comment block.
			MarkerLocation key = new MarkerLocation(m.getClazz(), line);
			ArrayList<MarkerInfo> mark = map.get(key);
			if (mark == null) {
				mark = new ArrayList<MarkerInfo>();
			}
			mark.add(m);
			map.put(key, mark);
		}
		Iterator<MarkerLocation> it = map.keySet().iterator();
		MarkerLocation[] lMarkers = new MarkerLocation[map.size()];
		int pos = 0;
		while (it.hasNext()) {
			lMarkers[pos] = it.next();
			pos++;
		}
		
		// Arrays.sort uses MarkerLocation's natural ordering; the linesAdded reset below expects
		// the locations of each class to be adjacent.
		Arrays.sort(lMarkers);
		// Counts the lines already inserted into the file for earlier locations. Adding it to a
		// marker's original line keeps pointing at the same source line, but only while insertions
		// are made from top to bottom. It starts again at the first location of each class.
		int linesAdded = 0; 
		for (int i = 0; i < lMarkers.length; i++) {
			if (i > 0 && !lMarkers[i].getClazz().equals(lMarkers[i - 1].getClazz())) {
				linesAdded = 0;
			}
			ArrayList<MarkerInfo> marks = map.get(lMarkers[i]);
			// A group whose texts are all "", "()" or "[]" produces no block at all.
			boolean empty = true;
			for (int j = 0; j < marks.size(); j++) {
				if (!("".equals(marks.get(j).getText()) || "()".equals(marks.get(j).getText()) 
					|| "[]".equals(marks.get(j).getText()))) {
					empty = false;
					break;
				}
			}
			if (empty) {
				continue;
			}
			StringBuffer jml = new StringBuffer();
			jml.append("\t\t/*@");
			MarkerInfo invokeAssert = null; 
			int jmlLines = 2;
			for (int k = 0; k < marks.size(); k++) {
				if ("".equals(marks.get(k).getText()) || "()".equals(marks.get(k).getText()) 
					|| "[]".equals(marks.get(k).getText())) {
					continue;
				}
				String s = formatJMLMarker(marks.get(k));
				// The invocation assertion goes on the opening line itself, using the third
				// $-separated field of its formatted text. Only the last such entry in a group is
				// kept for printInvokeAssert.
				if ("invocAssert".equals(marks.get(k).getJml())) {
					String[] info = s.split("\\$"); 
					jml.append("invocAssert " + info[2]); 
					invokeAssert = marks.get(k);
				} else {
					jml.append("\n" + s);
					jmlLines += getNumberOfLines(s) + 1;
				}
			}
			jml.append("\n\t\t  @*/");
			// Every entry in the group shares the key's class and, after the setLine calls above,
			// its line.
			MarkerInfo m = marks.get(0);
			Path p = new Path(m.getClazz() + ".java");
			try {
				p.makeRelativeTo(jproject.getPath());
				IJavaElement resource = jproject.findElement(p);
				IJavaElement javaFile = JavaCore.create(resource.getResource(), jproject);
				ICompilationUnit cUnit = (ICompilationUnit) javaFile;
				// The buffer already holds the blocks inserted for earlier locations, which is why
				// linesAdded is added to the line below.
				String source = cUnit.getBuffer().getContents();
				if (invokeAssert == null) {
					int lastPosition = 0;
					for (int k = 0; k < (m.getLine()+linesAdded-1); k++) {
						lastPosition = source.indexOf('\n', lastPosition) + 1;
					}
					lastPosition = lastPosition - 1; 
					cUnit.getBuffer().replace(lastPosition, 0, "\n" + jml.toString());
					linesAdded += jmlLines;
				} else {
					// The 0-based index passed here is the target line, and the return value is
					// the number of lines the insertion added, either 0 or 1.
					int lines = printInvokeAssert(cUnit.getBuffer(), m.getLine()+linesAdded-1, jml.toString(), 
							invokeAssert);
					linesAdded += lines;
				}
				// Saves the edited buffer to the file, forcing the save, then reconciles, commits
				// and discards a working copy of the unit.
				ICompilationUnit workingCopy = cUnit.getWorkingCopy(new NullProgressMonitor());
				cUnit.save(new NullProgressMonitor(), true);
				workingCopy.reconcile(ICompilationUnit.NO_AST, true, null, null);
				workingCopy.commitWorkingCopy(true, null);
				workingCopy.discardWorkingCopy();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Cannot load the file " + lMarkers[i] + " to create the marker");
		    	continue;
			}
		}
		
	}
	
	/**
	 * Inserts a one-line invocation annotation at 0-based line index line and returns how many new
	 * lines this adds. The second $-separated field of the marker text names the called method.
	 * Returns 1 when the annotation goes on its own line above, and 0 when it is placed inside the
	 * line before the call.
	 */
	public static int printInvokeAssert(IBuffer sourceBuffer, int line, String annotation, MarkerInfo marker) {
		String source = sourceBuffer.getContents();
		int lastPosition = 0;
		for (int j = 0; j < line; j++) {
			lastPosition = source.indexOf('\n', lastPosition) + 1;
		}
		int finishIndex = source.indexOf('\n', lastPosition) + 1;
		// The line's text, including its trailing line break.
		String lineContent = source.substring(lastPosition, finishIndex);
		// Everything before the '(' of the second field is the bare method name that is searched
		// for on the line.
		String methodName = marker.getText().split("\\$")[1];
		String origMethod = methodName.substring(0, methodName.indexOf('('));
		if (methodName.contains("<init>")) {
			methodName = marker.getClazz();
		} 
		int position = lineContent.indexOf(methodName, 0);
		// Tabs and line breaks are removed so the annotation fits on a single line.
		annotation = annotation.replace("\t", "");
		annotation = annotation.replace("\n", "");
		System.out.println("Comparando " + origMethod+"  "+lineContent);
		// Own line above: the trimmed line starts with the call, or it is a constructor on a line
		// without "new", or the name is not on the line at all.
		if (lineContent.trim().indexOf(origMethod, 0) == 0) {
			//Possible invoke
			sourceBuffer.replace(lastPosition, 0, "\t\t" + annotation + "\n");
		} else if (origMethod.contains("<init>") && lineContent.trim().indexOf("new", 0) == -1) {
			//Possible invoke
			sourceBuffer.replace(lastPosition, 0, "\t\t" + annotation + "\n");
		} else if (origMethod.contains("<init>") && lineContent.trim().indexOf("new", 0) != -1) {
			// For a constructor call, walks back from "new" to the space before it and inserts " "
			// + annotation there, on the same line.
			position = lineContent.indexOf("new", 0);
			while (position >= 0 && !Character.isSpaceChar(lineContent.charAt(position))) {
				position--;
			}			
			sourceBuffer.replace(lastPosition+position, 0, " " + annotation);
			return 0;
		} else if (lineContent.trim().indexOf(origMethod, 0) == -1) {
			//Invoke not found
			System.out.println("No he encontrado el tema " + origMethod);
			sourceBuffer.replace(lastPosition, 0, "\t\t" + annotation + "\n");
		} else {
			position = lineContent.indexOf(origMethod, 0);
			while (position >= 0 && !Character.isSpaceChar(lineContent.charAt(position))) {
				position--;
			}
			System.out.println("Aqui si que lo tengo " + position);
			sourceBuffer.replace(lastPosition+position, 0, " " + annotation);
			return 0;
		}
		return 1;
	}
	
	/**
	 * Finds the declaration line of the method in clazz whose reflected signature equals
	 * signature, comparing the file's methods in order and taking the first match. Any exception
	 * is printed and gives 0.
	 */
	public static int getMethodLineNumber(IJavaProject jproject, String clazz, String signature) {
		Path p = new Path(clazz + ".java");
		try {
			p.makeRelativeTo(jproject.getPath());
			IJavaElement resource = jproject.findElement(p);
			IJavaElement javaFile = JavaCore.create(resource.getResource(), jproject);
			Class c = ClasspathUtils.getClassFromResource(resource.getResource(), jproject);
			IMethod[] methods = SourceUtils.getMethodsFromJavaFile(javaFile);
			IMethod method = null;
			CostaMethod m = null;
			for (int i = 0; i < methods.length; i++) {
				m = SourceUtils.getMethodReflection(methods[i], c);
				if (m.getSignature().equals(signature)) {
					method = methods[i];
					break;
				}
			}
			return SourceUtils.getMethodLineNumber((ICompilationUnit)javaFile, method);
		} catch (Exception e) {
	    	e.printStackTrace();
	    	return 0;
	    }
	}

	/**
	 * @param m
	 *            marker whose line starts the block
	 * @param jproject
	 *            project containing the marker's class
	 * @return the line of the end of the block
	 */
	public static int locateBlockEndMarker(MarkerInfo m, IJavaProject jproject) {
	    Path p = new Path(m.getClazz() + ".java");
	    try {
	      p.makeRelativeTo(jproject.getPath());
	      IJavaElement resource = jproject.findElement(p);
	      IJavaElement javaFile = JavaCore.create(resource.getResource(), jproject);
	      ICompilationUnit cUnit = (ICompilationUnit) javaFile;
	      String source = cUnit.getBuffer().getContents();
	      int lastPosition = 0;
	      // Skips m.getLine() - 1 line breaks to reach the start of the marker's line.
	      for (int j = 0; j < (m.getLine() - 1); j++) {
	        lastPosition = source.indexOf('\n', lastPosition) + 1;
	      }
	      lastPosition = lastPosition - 1; // Position of the character \n
	      lastPosition = getBlockEnd(lastPosition, source);
	      int line = getLineFromPosition(source, lastPosition);
	      return line + 1;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	System.out.println("Cannot load the file " + m + " to create the marker");
	    	return 0;
	    }
	  }
	/**
	   * @param source
	   *            file source code
	   * @param position
	   *            position in the string
	   * @return the number of line breaks before the position
	   */
	  public static int getLineFromPosition(String source, int position) {
	    // The count is the 0-based line index of position; for "a\nb\n}" and position 4 it is 2.
	    int counter = 0;
	    for (int i = 0; i < position; i++) {
	      if (source.charAt(i) == '\n') {
	        counter++;
	      }
	    }
	    return counter;
	  }

	  /**
	   * @param position
	   *            in the file where we begin to search for the next block end
	   * @param source
	   *            the source code of the file the get the info from
	   * @return the position in the file where the antry code block ends
	   */
	  public static int getBlockEnd(int position, String source) {
	    // Look for the open parenthesis and close parenthesis and discard the content
	    position = readUntilBalanced(source, position, '(', ')');
	    // The brace search starts at the closing ')', so for "while (i < n) {" it finds the '{'
	    // after the condition and returns the index of the '}' that matches it.
	    position = readUntilBalanced(source, position, '{', '}');
	    return position;
	  }

	  /**
	   * @param s
	   *            the string to find the similar parenthesis
	   * @param position
	   *            where the parsing for similar parenthesis begins
	   * @param init
	   *            the initial character
	   * @param end
	   *            the end character
	   * @return the position in the string where the string the init has the same call
	   */
	  public static int readUntilBalanced(String s, int position, Character init, Character end) {
	    // First look for the opening parenthesis
	    position = s.indexOf(init, position) + 1;
	    // Only init characters are ever pushed onto the stack, so it works as a depth counter that
	    // starts at 1 for the first init found.
	    int length = s.length();
	    Character c;
	    Stack<Character> stack = new Stack<Character>();
	    stack.push(init);
	    boolean inComment = false;
	    // If the text ends before the depth returns to 0, the loop stops at length and length - 1
	    // is returned.
	    while (!stack.isEmpty() && position < length) {
	      c = s.charAt(position);
	      if (inComment == false) {
	        if (c.equals('/')) {
	            Character c2 = s.charAt(position + 1);
	            if (c2.equals('*')) {
	            	inComment = true;
	            }
	        }
	        if (c.equals(init)) {
	          stack.push(init);
	        } else if (c.equals(end)) {
	          stack.pop();
	        } 
	      } else if (c.equals('*')) {
	    	  Character c2 = s.charAt(position + 1);
		      if (c2.equals('/')) {
		    	inComment = false;
		      }
	      }
	      position++;
	    }
	    // For "f(a(b)) {" from position 0: the first '(' is at 1, the '(' at 3 pushes, the ')' at
	    // 5 and 6 pop to empty, the loop exits at 7, and 6 is returned.
	    position = position - 1; // Place the position index over the closing character
	    return position;
	  }
	
	public static String formatJMLMarker(MarkerInfo marker) {
		StringBuffer jml = new StringBuffer(); 
		if ("contract".equals(marker.getJml())) {
			return createMethodContract(marker);
		} else if ("assert".equals(marker.getJml()) || "recassert".equals(marker.getJml())) {
			// The text is a list of lists read as a disjunction: "[[a, b], [c]]" becomes "(a, b],
			// [c]]", then "(a, b) || (c]]", then "(a, b) || (c)".
			String formattedText = marker.getText().replace("[[", "(");
			formattedText = formattedText.replace("], [", ") || (");
			formattedText = formattedText.replace("]]", ")");
			formattedText = formattedText.replace("]", "");
			formattedText = formattedText.replace("[", "");
			formattedText = changeEquals(formattedText);
			jml.append("\t\t  @ " + "assert " + formattedText + ";");
		} else if ("invocAssert".equals(marker.getJml())) {
			String formattedText = marker.getText().replace("[[", "(");
			formattedText = formattedText.replace("], [", ") || (");
			formattedText = formattedText.replace("]]", ")");
			formattedText = formattedText.replace("]", "");
			formattedText = formattedText.replace("[", "");
			formattedText = changeEquals(formattedText);
			jml.append(" invocAssert " + formattedText + ";");
		} else {
			String formattedText = marker.getText().replace("]", "");
			formattedText = formattedText.replace("[", "");
			if ("ghost".equals(marker.getJml())) {
				// '/' becomes '.', turning path-style names into dotted ones.
				formattedText = formattedText.replace('/', '.');
				jml.append("\t\t  @ " + formattedText + ";");
				formattedText = formattedText.replace(',', ';');
				return jml.toString();
			} if ("set".equals(marker.getJml())) {
				// set text skips changeEquals, so its '=' stays an assignment.
				jml.append("\t\t  @ " + formattedText + ";");
				return jml.toString();
			} else {
				if ("assignable".equals(marker.getJml())) {
					// Every '*' becomes "[*]", the JML form for all array elements.
					formattedText = formattedText.replace("*", "[*]");
				} 
				if ("decreases".equals(marker.getJml())) {
					formattedText = removeNat(formattedText);
				} 
				formattedText = changeEquals(formattedText);
				jml.append("\t\t  @ " + marker.getJml() + " " + formattedText + ";");
				return jml.toString();
			}
		}
		return jml.toString();
	}
	
	/**
	 * Rewrites each nat(e) as "( (e) >= 0 ? (e) : 0)". For "nat(n-i)+1", readUntilBalanced returns
	 * 7 for the ')', e is "n-i", and characters 0 to 7 are replaced. The search resumes just after
	 * the replaced start, so a nat( inside e is rewritten in a later pass.
	 */
	public static String removeNat(String entry) {
		StringBuffer b = new StringBuffer(entry);
		int position = b.indexOf("nat(");
		while (position != -1) {
			int positionEnd = MethodMarker.readUntilBalanced(b.toString(), position, '(', ')');
			String expr = "(" + b.substring(position+4, positionEnd) + ")";
			expr = "( " + expr + " >= 0 ? " + expr + " : 0)";
			b.replace(position, positionEnd+1, expr);
			position = b.indexOf("nat(", position + 1);
		}
		return b.toString();
	}

	/**
	 * The text's brackets are removed, it is split on '$' into clauses, and each clause becomes
	 * its own "@ ...;" line between a "public behavior" header and the fixed signals clauses.
	 */
	public static String createMethodContract(MarkerInfo marker) {
		StringBuffer jml = new StringBuffer();
		String formattedText = marker.getText().replace("]", "");
		formattedText = formattedText.replace("[", "");
		formattedText = changeEquals(formattedText);
		String[] annotations = formattedText.split("\\$");
		jml.append("\t\t  @ public behavior");
		for (int i = 0; i < annotations.length; i++) {
			jml.append("\n\t\t  @ " + annotations[i] + ";");
		}
		jml.append("\n\t\t  @ signals (Exception) true;");
		jml.append("\n\t\t  @ signals_only Exception;");
		return jml.toString();
	}
	
	/**
	 * Doubles every '=' not preceded by '<', '>' or '!', so "x=1" becomes "x==1" while "x>=1" is
	 * kept. The pos++ steps onto the inserted '=' so the search skips it. An input that already
	 * holds "==" gets each of its '=' doubled, so single '=' is expected.
	 */
	public static String changeEquals(String expr) {
		StringBuffer s = new StringBuffer(expr);
		int pos = s.indexOf("=");
		while (pos != -1) {
			if (s.charAt(pos-1) != '<' && s.charAt(pos-1) != '>' && s.charAt(pos-1) != '!') {
				s.replace(pos, pos, "=");
				pos++;
			} 
			pos = s.indexOf("=", pos+1);
		}
		return s.toString();
	}
	
	/**
	 * Counts line breaks through split; trailing empty pieces are dropped, so a trailing break is
	 * not counted, and "a\nb" gives 1.
	 */
	public static int getNumberOfLines(String s) {
		String[] ss = s.split("\n");
		return ss.length - 1;
	}
	
	
}
