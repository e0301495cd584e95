package org.ellerel.fi.clip.costaplugin.markers;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

public class MethodMarker {

	public static final String NINS_MARKER_ID = "CostaPlugin.markers.NinsCostaMarker";
	public static final String HEAP_MARKER_ID = "CostaPlugin.markers.HeapCostaMarker";
	public static final String NCALLS_MARKER_ID = "CostaPlugin.markers.NCallsCostaMarker";
	public static final String PEAK_HEAP_MARKER_ID = "CostaPlugin.markers.PeakHeapCostaMarker";

	public static final String UB_OK_MARKER_ID = "org.eclipse.core.resources.bookmark";
	public static final String UB_FAIL_MARKER_ID = "org.eclipse.core.resources.problemmarker";

	public MethodMarker() {
	}

	/**
	 * Writes one marker for a method, first deleting any marker on the resource already located at
	 * that method so each method keeps a single marker. An unrecognised type leaves marker null,
	 * and the resulting exception is caught below and only printed to the console.
	 */
	public static void addMarker(IResource resource, int line, String message, String method, String type) throws CostaException{
		try {
			verifyMarker(resource, method);
			IMarker marker = null;
			if("ninst".equals(type)){
				marker = resource.createMarker(NINS_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Number of Inst: "+message);
			}
			else if("heap".equals(type)){
				marker = resource.createMarker(HEAP_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Heap Consumption: "+message);
			}
			else if("ncalls".equals(type)){
				marker = resource.createMarker(NCALLS_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Number of calls: "+message);
			}
			else if("peak".equals(type)){
				marker = resource.createMarker(PEAK_HEAP_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Peak Heap Consumption: "+message);
			}
			else if("mmr".equals(type)){
				marker = resource.createMarker(NINS_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Minimal Memory Requirement: "+message);
			}
			else if("termin".equals(type)){
				marker = resource.createMarker(NINS_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, "Termination: "+message);
			}
			// Severity follows hasMethodFinish: "yes" or an empty answer gives info, any other
			// answer gives a warning.
			String isFinish = CostaAnalyzer.hasMethodFinish(message);
	 		if("yes".equals(isFinish) || "".equals(isFinish)){
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			}else{
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			}
			
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			// LOCATION holds the method name; verifyMarker matches on it to replace the marker on
			// the next run.
			marker.setAttribute(IMarker.LOCATION, method);
		} catch (Exception e) {
			ConsoleUtils.print("Cannot create the marker...", e);
		}
	}
	
	/**
	 * UB markers use the platform bookmark and problem marker types. Their location is "UB_" plus
	 * the method, so a plain marker for method m does not remove the UB marker for m.
	 */
	public static void addUBMarker(IResource resource, int line, String message, String method, String type) throws CostaException{
		try {
			verifyUBMarker(resource, method);
			IMarker marker = null;
			if("UB_OK".equals(type)){
				marker = resource.createMarker(UB_OK_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			} else if("UB_KO".equals(type)){
				marker = resource.createMarker(UB_FAIL_MARKER_ID);
				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			}
			// Any type other than UB_OK or UB_KO leaves marker null; the exception is caught and
			// printed.
			marker.setAttribute(IMarker.LINE_NUMBER, line);
			marker.setAttribute(IMarker.LOCATION, "UB_" + method);
		} catch (Exception e) {
			ConsoleUtils.print("Cannot create the UB marker...", e);
		}
	}
	
	/**
	 * Looks at markers of every type on the resource and its descendants, and deletes those whose
	 * LOCATION equals the given location.
	 */
	public static void verifyMarker(IResource resource, String location) throws CostaException{
		try {
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for(int i = 0; i< markers.length; i++){
				Iterator it = markers[i].getAttributes().keySet().iterator();
				while(it.hasNext()){
					String key = (String)it.next();
					if(IMarker.LOCATION.equals(key)){
						String value = (String)markers[i].getAttributes().get(key);
						if(value.equals(location)){
							markers[i].delete();
							// Leaves only the attribute loop; the outer loop goes on to the next
							// marker.
							break;
						}
					}
				}
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot verify the marker...", e);
		}
	}
	
	public static void verifyUBMarker(IResource resource, String location) throws CostaException{
		try {
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for (int i = 0; i < markers.length; i++) {
				Iterator it = markers[i].getAttributes().keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (IMarker.LOCATION.equals(key)) {
						String value = (String) markers[i].getAttributes().get(key);
						// UB markers store their location with the "UB_" prefix
						if (value.equals("UB_" + location)) {
							markers[i].delete();
							break;
						}
					}
				}
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot verify the marker...", e);
		}
	}
	
	/**
	 * A null type makes findMarkers return every marker type, so this also deletes bookmarks and
	 * problem markers that other tools placed on the resource or its children.
	 */
	public static void removeMarkers(IResource resource) throws CostaException{
		try {
			IMarker[] markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
			for(int i = 0; i< markers.length; i++){
				markers[i].delete();
			}
		} catch (CoreException e) {
			ConsoleUtils.print("Cannot remove the marker...", e);
		}
	}
}
