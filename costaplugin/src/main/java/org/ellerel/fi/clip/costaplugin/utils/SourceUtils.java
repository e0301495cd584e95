package org.ellerel.fi.clip.costaplugin.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;
import org.ellerel.fi.clip.costaplugin.analyzer.MethodInfo;
import org.ellerel.fi.clip.costaplugin.bo.CostaMethod;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.markers.MethodMarker;

/**
 * Reads the Java source of the file to analyze: its methods, their lines, the Costa Javadoc tags
 * and the JML annotations.
 */
public class SourceUtils {

	/**
	 * @return the resource of the file in the editor, or null when the editor has no workspace file
	 *         or there is no editor
	 */
	public static IResource extractResource(IEditorPart editor) {
		IEditorInput input = editor == null ? null : editor.getEditorInput();
		if (!(input instanceof FileEditorInput)) {
			return null;
		}
		return ((FileEditorInput) input).getFile();
	}

	/**
	 * Checks that the element can be analyzed: it must be a Java file without errors, because the
	 * analyzer reads its compiled class
	 * @throws CostaException with the message to show when it cannot be analyzed
	 */
	public static void fileEvaluations(IJavaElement javaFile, Shell shell) throws CostaException {
		if (!(javaFile instanceof ICompilationUnit)) {
			throw new CostaException("The file must be a Java file of a Java project");
		}
		try {
			IMarker[] problems = javaFile.getResource().findMarkers(IMarker.PROBLEM, true,
					IResource.DEPTH_INFINITE);
			for (int i = 0; i < problems.length; i++) {
				if (problems[i].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR) {
					throw new CostaException("The Java file has errors: fix them before the analysis");
				}
			}
		} catch (CoreException e) {
			throw new CostaException("Cannot read the problems of the Java file");
		}
	}

	/**
	 * @return the methods of the primary type of the file, in source order
	 */
	public static IMethod[] getMethodsFromJavaFile(IJavaElement javaFile) throws JavaModelException {
		return ((ICompilationUnit) javaFile).findPrimaryType().getMethods();
	}

	/**
	 * @return one MethodInfo for each method of the file, with its @costaCheck text
	 */
	public static ArrayList<MethodInfo> getSourceMethodsInfo(IJavaElement javaFile)
			throws CostaException, JavaModelException {
		IMethod[] methods = getMethodsFromJavaFile(javaFile);
		ArrayList<MethodInfo> infos = new ArrayList<MethodInfo>();
		for (int i = 0; i < methods.length; i++) {
			MethodInfo info = new MethodInfo();
			info.setMethod(methods[i]);
			info.setUbCheck(getMethodJavadocTag(methods[i], CostaAnalyzer.JAVADOC_COSTA_CHECK_UB));
			infos.add(info);
		}
		return infos;
	}

	/**
	 * @return the text after the tag in the Javadoc of the primary type, "" when it is absent
	 */
	public static String getClazzJavadocTag(IJavaElement javaFile, String tag) {
		try {
			return getJavadocTag(((ICompilationUnit) javaFile).findPrimaryType(), tag);
		} catch (JavaModelException e) {
			ConsoleUtils.print("Cannot read the Javadoc of the class", e);
			return "";
		}
	}

	/**
	 * @return the text after the tag in the Javadoc of the method, "" when it is absent
	 */
	public static String getMethodJavadocTag(IMethod method, String tag) throws CostaException {
		try {
			return getJavadocTag(method, tag);
		} catch (JavaModelException e) {
			throw new CostaException("Cannot read the Javadoc of " + method.getElementName());
		}
	}

	private static String getJavadocTag(IMember member, String tag) throws JavaModelException {
		int index = getJavadocTagPosition(member, tag);
		if (index == -1) {
			return "";
		}
		ISourceRange range = member.getJavadocRange();
		String text = member.getCompilationUnit().getSource().substring(index + tag.length(),
				range.getOffset() + range.getLength());
		return text.split("\\r?\\n")[0].replace("*/", "").trim();
	}

	/**
	 * @return the position of the tag in the source, -1 when the member's Javadoc does not hold it
	 */
	private static int getJavadocTagPosition(IMember member, String tag) throws JavaModelException {
		ISourceRange range = member.getJavadocRange();
		if (range == null) {
			return -1;
		}
		String javadoc = member.getCompilationUnit().getSource().substring(range.getOffset(),
				range.getOffset() + range.getLength());
		int index = javadoc.indexOf(tag);
		return index == -1 ? -1 : range.getOffset() + index;
	}

	/**
	 * @return the method or constructor of the loaded class that the source method is, compared by
	 *         name and by the erased simple names of the parameter types, where a type variable is
	 *         erased to its first bound; null when there is none
	 */
	public static CostaMethod getMethodReflection(IMethod method, Class clazz) throws JavaModelException {
		Member[] members = method.isConstructor() ? clazz.getDeclaredConstructors() : clazz.getDeclaredMethods();
		String[] types = method.getParameterTypes();
		for (int i = 0; i < members.length; i++) {
			Class[] reflectTypes = members[i] instanceof Method ? ((Method) members[i]).getParameterTypes()
					: ((Constructor) members[i]).getParameterTypes();
			if (members[i].isSynthetic() || reflectTypes.length != types.length
					|| !(method.isConstructor() || members[i].getName().equals(method.getElementName()))) {
				continue;
			}
			boolean same = true;
			for (int j = 0; j < types.length && same; j++) {
				same = getErasedSimpleName(method, types[j]).equals(reflectTypes[j].getSimpleName());
			}
			if (same) {
				return new CostaMethod(members[i]);
			}
		}
		return null;
	}

	/**
	 * @return the simple name of the erased type; a type variable of the method or of its class, or
	 *         an array of one, is erased to its first bound, or to Object when it has none
	 */
	private static String getErasedSimpleName(IMethod method, String type) throws JavaModelException {
		String name = Signature.toString(Signature.getTypeErasure(Signature.getElementType(type)));
		ITypeParameter variable = method.getTypeParameter(name);
		if (!variable.exists()) {
			variable = method.getDeclaringType().getTypeParameter(name);
		}
		if (variable.exists()) {
			String[] bounds = variable.getBoundsSignatures();
			name = bounds.length == 0 ? "Object" : getErasedSimpleName(method, bounds[0]);
		}
		StringBuffer erased = new StringBuffer(Signature.getSimpleName(name));
		for (int i = 0; i < Signature.getArrayCount(type); i++) {
			erased.append("[]");
		}
		return erased.toString();
	}

	/**
	 * @return the 1-based line of the method's name
	 */
	public static int getMethodLineNumber(ICompilationUnit unit, IMethod method) throws JavaModelException {
		return MethodMarker.getLineFromPosition(unit.getSource(), method.getNameRange().getOffset()) + 1;
	}

	/**
	 * @return the 1-based line of the @costaCheck tag of the method, the method's line without it
	 */
	public static int getUBLineNumber(ICompilationUnit unit, IMethod method) throws JavaModelException {
		int position = getJavadocTagPosition(method, CostaAnalyzer.JAVADOC_COSTA_CHECK_UB);
		if (position == -1) {
			return getMethodLineNumber(unit, method);
		}
		return MethodMarker.getLineFromPosition(unit.getSource(), position) + 1;
	}

	/**
	 * Removes every JML annotation, a comment block that opens with /*@ or a //@ comment, together
	 * with the line break and indentation, or the one space, that stands before it
	 * @return the source without JML annotations
	 */
	public static String removeJMLAnnotation(String source) {
		return source.replaceAll("(?s)(\\r?\\n[ \\t]*| )?(/\\*@.*?\\*/|//@[^\\r\\n]*)", "");
	}
}
