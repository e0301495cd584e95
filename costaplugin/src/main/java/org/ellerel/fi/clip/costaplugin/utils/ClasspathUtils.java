package org.ellerel.fi.clip.costaplugin.utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;

/**
 * Finds the compiled classes of a Java project: its output folder and its libraries.
 */
public class ClasspathUtils {

	/**
	 * Loads the class of a Java file from the project's output folder and libraries, with a new
	 * class loader on each call so that a rebuilt class is seen
	 * @throws CostaException when the class cannot be loaded
	 */
	public static Class getClassFromResource(IResource resource, IJavaProject jproject) throws CostaException {
		try {
			ICompilationUnit unit = (ICompilationUnit) JavaCore.create(resource, jproject);
			String name = unit.findPrimaryType().getFullyQualifiedName();
			ArrayList<String> paths = getClasspath(jproject);
			URL[] urls = new URL[paths.size()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = new File(paths.get(i)).toURI().toURL();
			}
			return new URLClassLoader(urls, ClasspathUtils.class.getClassLoader()).loadClass(name);
		} catch (Exception e) {
			throw new CostaException("Cannot load the compiled class of " + resource.getName()
					+ ": the project must be built (" + e + ")");
		}
	}

	/**
	 * @return the absolute paths of the output folder and the libraries, joined with the path
	 *         separator
	 */
	public static String getStringClasspath(IJavaProject jproject) throws CostaException {
		try {
			return String.join(File.pathSeparator, getClasspath(jproject));
		} catch (JavaModelException e) {
			throw new CostaException("Cannot read the classpath of " + jproject.getElementName());
		}
	}

	private static ArrayList<String> getClasspath(IJavaProject jproject) throws JavaModelException {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(getLocation(jproject.getOutputLocation()));
		IClasspathEntry[] entries = jproject.getResolvedClasspath(true);
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
				paths.add(getLocation(entries[i].getPath()));
			}
		}
		return paths;
	}

	/**
	 * @return the file system path of a workspace path, or the path itself when it is outside
	 */
	private static String getLocation(IPath path) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(path);
		return (resource != null ? resource.getLocation() : path).toOSString();
	}
}
