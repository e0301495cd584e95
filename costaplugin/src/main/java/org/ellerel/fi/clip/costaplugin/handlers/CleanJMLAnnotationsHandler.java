package org.ellerel.fi.clip.costaplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * Removes every JML annotation from the file in the active editor and saves it, after the user
 * confirms.
 */
public class CleanJMLAnnotationsHandler extends AbstractHandler {
	
	
	/**
	 * The constructor.
	 */
	public CleanJMLAnnotationsHandler(){
	}
	
	
	/**
	 * Cleans the JML annotations and re-saves the compilation unit
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		final IWorkbenchPage page = activeWindow.getActivePage();
		final IEditorPart editor = page.getActiveEditor();
		
		//get the Java and Java related objects
		final IResource jresource = extractResource(editor);
		
		// Any exception not caught by the inner block ends with the "must be a Java Project"
		// message.
		try {
			//checks if the user confirms the removal of JML annotations
			boolean accept = MessageDialog.openConfirm(window.getShell(),
                "Remove JML confirmation",
			    "All JML Annotations will be removed from source code. \nDo you want to continue?");	
			
			// Declining returns before the file is read or changed.
			if (!accept) {
				System.out.println("Cancelled by the user");
				return null;
			} else {
				
				final IProject p = jresource.getProject();
				final IJavaProject jproject;
				final IJavaElement javaFile;
				
				// gets the Java Objects
				try {
					jproject = JavaCore.create(p);
					javaFile = JavaCore.create(jresource, jproject);
					
					// The file is checked before its source is rewritten.
					SourceUtils.fileEvaluations(javaFile, window.getShell());
					
					//cleans the JML annotations and saves the new source code 
					ICompilationUnit unit = (ICompilationUnit)javaFile;
			    	String newSource = SourceUtils.removeJMLAnnotation(unit.getSource());
			    	// The whole buffer is replaced, and save is forced, which overwrites the file
			    	// even if it is out of sync with the workspace. The buffer is saved itself, since
			    	// saving the unit does nothing while an editor holds it as a working copy.
			    	unit.getBuffer().setContents(newSource);	    	
			    	unit.getBuffer().save(new NullProgressMonitor(), true);
				} catch (Exception e) {
					// A failure while loading, cleaning or saving shows the same load message.
					MessageDialog.openInformation(window.getShell(), "Problem", "Cannot load the File: project must be a Java Project " +
							"and the file must be a Java File");
					// error: do not do anything
					return null;
				}
			}
		} catch (Exception e) {
			MessageDialog.openInformation(window.getShell(), "Problem", "The project must be a Java Project");
			// error: do not do anything
			return null;
		}
		
		return null;
	}

	
	/**
	 * Extracts the resource where the selected file is located
	 */
	private IResource extractResource(IEditorPart editor) {
		// Only file-backed editor inputs have a workspace resource; any other input, or no editor,
		// yields null.
		return SourceUtils.extractResource(editor);
	}

}
