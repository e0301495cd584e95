package org.ellerel.fi.clip.costaplugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * Strips JML annotations from the Java file open in the active editor, after the user confirms.
 */
public class CleanJMLAnnotationsHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		  
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow(); 
		IWorkbenchPage activePage = activeWindow.getActivePage();
		IEditorPart activeEditor = activePage.getActiveEditor();
		
		IResource resource = extractResource(activeEditor);
		
		
	
		try{
			System.out.println("Markers limpios...");
			
			boolean accept = MessageDialog.openConfirm(window.getShell(), "Remove JML confirmation", "All JML Annotations will be removed from source code. \nDo you want to continue?");
			if (!accept){
				System.out.println("Cancelled by the user");
				return null;
			}
			// A null resource throws here, and the outer catch shows the Java project message.
			IProject project = resource.getProject();
			
			try{
				IJavaProject javaProject = JavaCore.create(project);
				IJavaElement javaFile = JavaCore.create(resource, javaProject);

				
				SourceUtils.fileEvaluations(javaFile, window.getShell());
				
				
				// Assumes the element is a compilation unit; any failure from here on shows the
				// Java file message.
				ICompilationUnit unit = (ICompilationUnit) javaFile;
				
				String newSource = SourceUtils.removeJMLAnnotation(unit.getSource());
				
				
				// The buffer is replaced before saving; force true writes even if the file is out
				// of sync with disk.
				unit.getBuffer().setContents(newSource);
				unit.save(new NullProgressMonitor(), true);
				
				
			}catch (Exception e){
				MessageDialog.openInformation(window.getShell(), "Problem", "Cannot load the File: project must be a Java Project and the file must be a Java File");
				return null;
			}
			
			
			
		}catch (Exception e){
			MessageDialog.openInformation(window.getShell(), "Problem", "The project must be a Java Project");
			return null;
		}
			
		
		return null;
		
		
	}
	
	/**
	 * Returns null when the editor input is not a workspace file.
	 */
	private IResource extractResource(IEditorPart editor){
		
		IEditorInput input = editor.getEditorInput();
		
		
		if(!(input instanceof FileEditorInput))
			return null;
		
		final IFile file = ((FileEditorInput) input).getFile();
		
		return file;
	
	}

	
}
