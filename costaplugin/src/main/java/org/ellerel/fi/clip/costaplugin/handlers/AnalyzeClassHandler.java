package org.ellerel.fi.clip.costaplugin.handlers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;
import org.ellerel.fi.clip.costaplugin.analyzer.MethodInfo;
import org.ellerel.fi.clip.costaplugin.bo.MarkerInfo;
import org.ellerel.fi.clip.costaplugin.console.ConsoleManager;
import org.ellerel.fi.clip.costaplugin.dialogs.ContextDialog;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.markers.MethodMarker;
import org.ellerel.fi.clip.costaplugin.utils.ClasspathUtils;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * Our sample handler extends AbstractHandler, an IHandler base class. 
 */
public class AnalyzeClassHandler extends AbstractHandler {
	
	/**
	 * The constructor.
	 */
	public AnalyzeClassHandler(){
	}
	
	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 * @param event The ExecutionEvent
	 * @return Returns null
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{	
		// Throws ExecutionException when the event carries no active workbench window.
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		final Shell shell = window.getShell();
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage page = activeWindow.getActivePage();
		final IEditorPart editor = page.getActiveEditor();
			
		// cleans the console and activates it
		ConsoleManager.findCostaConsole().clearConsole();
		ConsoleManager.findCostaConsole().activate();
	
		// checks that a file is open
		if (editor == null) {
			MessageDialog.openInformation(window.getShell(), "Problem", "A Java file must be open in the editor to analyze it");
			return null;
		}

		// checks if the file is dirty
		if (editor.isDirty()) {
			MessageDialog.openInformation(window.getShell(), "Problem", "Java file must be saved to analyze it");
			// do not do anything, error
			return null;
		}
		
		//get the Java and Java related objects
		final IResource jresource = SourceUtils.extractResource(editor);
		final IProject p = jresource.getProject();
		final IJavaProject jproject;
		final IJavaElement javaFile;
		
		// gets the Java Objects
		try {
			jproject = JavaCore.create(p);
			javaFile = JavaCore.create(jresource, jproject);
		} catch (Exception e) {
			MessageDialog.openInformation(window.getShell(), "Problem", "Cannot load the File: project must be a Java Project " +
					"and the file must be a Java File");
			// error: do not do anything
			return null;
		}
		
		// gets the build class and methods
		Class clazzTmp = null;
		ArrayList<MethodInfo> methodsTmp;
		try {
			// Any failure while checking the file, loading its class or reading its methods aborts
			// with that exception's message, before the dialog opens.
			SourceUtils.fileEvaluations(javaFile, window.getShell());
			clazzTmp = ClasspathUtils.getClassFromResource(jresource, jproject);
			methodsTmp = SourceUtils.getSourceMethodsInfo(javaFile);
		} catch (Exception ex) {
			// error: do not do anything
			MessageDialog.openInformation(window.getShell(), "Problem", ex.getMessage());
			return null;
		}
	
		// opens the dialog			
		final ContextDialog contextDialog = new ContextDialog(window.getShell(), javaFile);
		// Nothing has been analyzed or marked when the dialog is cancelled.
		contextDialog.open();
		
		// checks if the operation was cancelled
		if (contextDialog.getReturnCode() == Window.CANCEL) {
			// do not do anything, error
			ConsoleUtils.print("Don't do anything, cancelled by the user");
			return null;
		}
		
		// gets the general options		
		String context = contextDialog.getClazzContext();
		
		// Final copies so the anonymous runnable below can capture them; clazzTmp cannot be final
		// because it is assigned inside a try.
		final Class clazz = clazzTmp;
		// Every method of the file gets the same class-wide context chosen in the dialog before
		// any analysis starts.
		Iterator<MethodInfo> it = methodsTmp.iterator();
		while (it.hasNext()) {
			MethodInfo methodInfo = it.next();
			methodInfo.setContext(context);
		}
		
		final ArrayList<MethodInfo> methods = methodsTmp;
		final int showLoopsValue = contextDialog.getShowLoopsValue();
		
		// Any exception from analyzeMethods but the InterruptedException of a cancel, including its
		// own InvocationTargetException, is wrapped once more here. monitor.done() runs on every path.
		final IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					analyzeMethods(methods, monitor, clazz, jproject, javaFile, jresource, 
							shell, showLoopsValue);
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		
		try {
			// Forked to a non-UI thread and cancelable, so the dialog shows a Cancel button.
			activeWindow.run(true, true, operation);
		} catch (InterruptedException e) {
			// no hagas nada
			return null;
		} catch (InvocationTargetException e) {
			// Because the runnable re-wraps, the target is usually the InvocationTargetException
			// built in analyzeMethods, whose message names the failing method.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(window.getShell(), "Error", realException.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Analyzes the selected methods, adds a marker and updates the tasks 
	 * @param methodsSelected ArrayList<MethodInfo> that contains the methods to be analyzed 
	 * @param monitor The IProgressMonitor
	 * @param clazz The Class object to be analyzed
	 * @param jproject The IJavaProject object
	 * @param javaFile The IJavaElement object to be analyzed 
	 * @param jresource The IResource to be updated
	 * @param shell
	 * @param showLoopsInfo Indicates if the loop information is shown : 1 (show loops) 2 (show loops and assertions)
	 * @throws InvocationTargetException
	 * @throws InterruptedException Operation is cancelled
	 */
	private void analyzeMethods(ArrayList<MethodInfo> methodsSelected, IProgressMonitor monitor, Class clazz, 
			IJavaProject jproject, IJavaElement javaFile, IResource jresource, Shell shell, 
			int showLoopsInfo) throws InvocationTargetException, InterruptedException {
		
		// initializes the progress bar
		monitor.beginTask("Running Analysis ", IProgressMonitor.UNKNOWN);
		
		// gets COSTA Plugin preferences
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// the intermediate information of every method, printed as JML after the last one
		ArrayList<MarkerInfo> jmlMarkers = new ArrayList<MarkerInfo>();

		// analyzes each method
		Iterator<MethodInfo> it = methodsSelected.iterator(); 
		// The first failing method stops the loop; methods after it are neither analyzed nor
		// marked.
		while(it.hasNext()) {
			
			MethodInfo methodInfo = it.next();
			String analysisResult = "";
			// Stays empty if the failure happens before the signature is resolved, giving '' in
			// the error message.
			String methodId = "";
			
			// The reflective method is resolved against the loaded class, and its signature is
			// stored on the MethodInfo before the analyzer is built.
			try {			
				// gets the Method and signature
				methodInfo.setMethodReflect(SourceUtils.getMethodReflection(methodInfo.getMethod(), clazz));
				methodId = methodInfo.getMethodReflect().getSignature();		
				methodInfo.setSignature(methodId);
				
				// shows initial information in console
				ConsoleUtils.print("***************************************************************");
				ConsoleUtils.print("* Method Signature --> " + methodId);
				ConsoleUtils.print("***************************************************************");
				ConsoleUtils.print("");
			
				// note the subtask
				monitor.subTask("Analyzing Method " + methodId + " Analysis");
				
				// creates the Analyzer
				CostaAnalyzer analyzer = new CostaAnalyzer(
						ClasspathUtils.getStringClasspath(jproject), 
						clazz, 
						methodInfo, 
						store.getString("cost_model"));
				
				// normal analysis and cost relation execution
				analyzer.runAnalysis();
				
				analysisResult = analyzer.getMarkerText();
				
				// add marker to the method analyzed
				MethodMarker.addMarker(jresource, 
						SourceUtils.getMethodLineNumber((CompilationUnit) javaFile, methodInfo.getMethod()),
						analysisResult,	methodId, analyzer.getAnalysisType());
				
				
				// adds the upper bound marker
				if (analyzer.hasUbCheck()) {
					// The upper-bound marker goes on its own line, only when the analyzer ran a UB
					// check.
					String ubMarker = analyzer.getUBmarkerText();
					MethodMarker.addUBMarker(jresource, 
							SourceUtils.getUBLineNumber((CompilationUnit) javaFile, methodInfo.getMethod()),
							ubMarker,
							methodId,
							analyzer.getUbResult());
				}
				
				// adds loops markers and assertions
				if (showLoopsInfo >= 1) {
					// 0 adds no loop markers, 1 or more adds loop markers, and exactly 2 also keeps
					// them to print as JML assertions once the loop is done.
					ArrayList<MarkerInfo> markers = analyzer.getMarkersInfo();
					MethodMarker.createLoopMarkers(jproject, markers);
					if (showLoopsInfo == 2) {
						jmlMarkers.addAll(markers);
					}
				}
								
				
				// checks if the operation was canceled
				if (monitor.isCanceled()) {
					// Cancel is checked once per method, after its markers are in place, so the
					// current method always completes.
					throw new InterruptedException("The analysis operation was cancelled by the user");
				}
												
			} catch (CostaException e) {
				// Only CostaException messages are passed on; other exceptions get a generic
				// message, and InterruptedException is rethrown unchanged.
				throw new InvocationTargetException(e, "There was a problem during '"  
						+ methodId 
						+ "' analysis\n" + e.getMessage());
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				throw new InvocationTargetException(e, "There was an unknown problem during '"  
						+ methodId 
						+ "' analysis\n");
			} finally {
				// adds a blank line to show each method result				
				ConsoleUtils.print("");
				// Runs on failure too, so each method's console output stays separated.
				ConsoleUtils.print("");
			}
		}
		// one call for the whole run, so that every line is the one of the source analyzed
		if (showLoopsInfo == 2) {
			MethodMarker.printJMLAssertions(jproject, jmlMarkers);
		}
	}
}
