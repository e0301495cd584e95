/*
 * Drives Costa > Analyze Method through the workbench on the demo Calc project, then checks the
 * markers it leaves (their messages, severities and lines) and the console text. Other tests call
 * the layers under the command directly: CostaAnalyzer on a MethodInfo built by methodInfo, the
 * shared CostaServer, the private getCommand of CostaShellCommand through reflection, and
 * CostaMethod's signatures. Each workbench test starts from openCalc, which rewrites the source,
 * clears Costa markers and resets cost_model, compute_asymptotic_ub and auto, so markers and those
 * preferences do not carry over between tests. The -v preference is reset by hand at the end of
 * the test that sets it.
 */
package org.ellerel.fi.clip.costaplugin.handlers;

import static org.ellerel.fi.clip.costaplugin.TestWorkbench.ANALYZE_METHOD;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.CALC;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.analyze;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.execute;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.assertMarker;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.openCalc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.ellerel.fi.clip.costaplugin.TestWorkbench;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaServer;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaShellCommand;
import org.ellerel.fi.clip.costaplugin.analyzer.MethodInfo;
import org.ellerel.fi.clip.costaplugin.bo.CostaMethod;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.markers.MethodMarker;
import org.ellerel.fi.clip.costaplugin.utils.ClasspathUtils;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;
import org.junit.Test;

/**
 * Costa > Analyze Method, and the rules under it: the reading of the analyzer's reply, the command
 * text and the method signatures.
 */
public class AnalyzeMethodTest {

	/**
	 * Only sum is ticked by the answer, yet add is marked too, so add comes ticked already. The
	 * command runs twice, and there is exactly one marker of each kind afterwards, so the second
	 * run replaces the first run's markers instead of adding to them.
	 */
	@Test
	public void marksEachTickedMethodOnceAndReplacesOnTheNextRun() throws Exception {
		IFile file = openCalc(CALC);
		for (int run = 0; run < 2; run++) {
			assertEquals(new ArrayList<String>(), execute(ANALYZE_METHOD, "OK", analyze(null, 0, "+ sum(I)I")));
		}
		IMarker add = assertMarker(file, MethodMarker.NINS_MARKER_ID, "add(II)I",
				"Number of Inst: The Upper Bound for 'add(II)I' is:\n<<8>>\nTerminates?: yes", 14);
		// A method with a known bound is marked at info severity, as a problem marker that is also
		// a text marker.
		assertEquals(IMarker.SEVERITY_INFO, add.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(add.isSubtypeOf(IMarker.PROBLEM) && add.isSubtypeOf(IMarker.TEXT));
		IMarker sum = assertMarker(file, MethodMarker.WARN_MARKER_ID, "sum(I)I",
				"Number of Inst: The Upper Bound for 'sum(I)I' is:\n<<unknown>>\nTerminates?: unknown", 22);
		assertEquals(IMarker.SEVERITY_WARNING, sum.getAttribute(IMarker.SEVERITY, -1));
		// The @costaCheck results sit on the tag lines, 12 and 20, under locations prefixed UB_.
		// add's check of 20 is proved, and sum's check of 10 fails.
		assertMarker(file, MethodMarker.UB_OK_MARKER_ID, "UB_add(II)I", "Check for upper bound 20: PROVED", 12);
		assertMarker(file, MethodMarker.UB_FAIL_MARKER_ID, "UB_sum(I)I", "Check for upper bound 10: FAILED", 20);

		// Waits up to ten seconds for sum's termination answer to reach the console, after the
		// command line that the console also shows.
		String console = TestWorkbench.console("Terminates?: unknown");
		assertTrue(console, console.contains("The costa command is costa -cp ")
				&& console.contains("Terminates?: unknown"));

		// A task marker that is not Costa's must survive removeMarkers, while every Costa marker
		// goes. It is deleted afterwards so it does not stay on the file for later tests.
		IMarker task = file.createMarker(IMarker.TASK);
		MethodMarker.removeMarkers(file);
		assertEquals(Arrays.asList(task), Arrays.asList(file.findMarkers(null, true, IResource.DEPTH_INFINITE)));
		task.delete();
	}

	@Test
	public void analyzesTheMethodsListedBeforeOneThatIsNotFound() throws Exception {
		// the constructor of an enum is not found in its class, so the dialog lists get alone
		IFile file = openCalc("package demo;\n\npublic enum Calc {\n\tA(1);\n\n\tprivate int v;\n\n"
				+ "\t/**\n\t * @costaAnalyze true\n\t */\n\tpublic int get() {\n\t\treturn v;\n\t}\n\n"
				+ "\tCalc(int v) {\n\t\tthis.v = v;\n\t}\n\n\tpublic int twice() {\n\t\treturn 2 * v;\n\t}\n}\n");
		// times counts the calls made while the dialog is on top, so 0 is the first showing. Any
		// showing after that is cancelled, which ends the command.
		assertEquals(new ArrayList<String>(), execute(ANALYZE_METHOD, "OK", new TestWorkbench.Answer() {
			public void answer(Shell shell, int times) {
				TestWorkbench.press(shell, times == 0 ? "Analyze" : "Cancel");
			}
		}));
		// Only get, listed before the constructor that is not found, receives a marker.
		assertEquals(1, TestWorkbench.markers(file, MethodMarker.NINS_MARKER_ID, "get()I").size());
	}

	/**
	 * Methods using the class's type variable T and a method's bounded N must match their
	 * reflected form by erasure. T becomes Object and N extends Number becomes Number, as in
	 * first([Ljava/lang/Number;[Ljava/lang/Object;)[Ljava/lang/Number;.
	 */
	@Test
	public void matchesTypeVariablesByTheirErasure() throws Exception {
		IFile file = openCalc("package demo;\n\npublic class Calc<T> {\n\n\tprivate T item;\n\n"
				+ "\t/**\n\t * @costaAnalyze true\n\t */\n\tpublic void set(T value) {\n\t\titem = value;\n\t}\n\n"
				+ "\tpublic <N extends Number> N[] first(N[] values, T[] items) {\n\t\treturn values;\n\t}\n}\n");
		assertEquals(new ArrayList<String>(), execute(ANALYZE_METHOD, "OK",
				analyze(null, 0, "+ first([Ljava/lang/Number;[Ljava/lang/Object;)[Ljava/lang/Number;")));
		assertMarker(file, MethodMarker.NINS_MARKER_ID, "set(Ljava/lang/Object;)V",
				"Number of Inst: The Upper Bound for 'set(Ljava/lang/Object;)V' is:\n<<4>>\nTerminates?: yes", 10);
		assertMarker(file, MethodMarker.NINS_MARKER_ID, "first([Ljava/lang/Number;[Ljava/lang/Object;)[Ljava/lang/Number;",
				"Number of Inst: The Upper Bound for 'first([Ljava/lang/Number;[Ljava/lang/Object;)[Ljava/lang/Number;' is:"
						+ "\n<<2>>\nTerminates?: yes", 14);
	}

	@Test
	public void refusesUnsavedFilesEmptySelectionsAndCancel() throws Exception {
		IFile file = openCalc(CALC);
		// With no editor open, a message box shows instead of the dialog, so no answer is passed.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		assertEquals(Arrays.asList("Problem: A Java file must be open in the editor to analyze it"),
				execute(ANALYZE_METHOD, "OK", null));
		openCalc(CALC);
		ITextEditor editor = (ITextEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActiveEditor();
		// Inserting a space makes the editor dirty while the file on disk stays the same.
		// doRevertToSaved then undoes it so the next run finds the editor clean.
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).replace(0, 0, " ");
		assertEquals(Arrays.asList("Problem: Java file must be saved to analyze it"),
				execute(ANALYZE_METHOD, "OK", analyze(null, 0)));
		editor.doRevertToSaved();

		// The first showing is sent with add unticked and nothing else ticked, which brings the
		// message box. Any later showing is cancelled.
		TestWorkbench.Answer untickThenCancel = new TestWorkbench.Answer() {
			public void answer(Shell shell, int times) {
				if (times == 0) {
					TestWorkbench.button(shell, "+ add(II)I").setSelection(false);
					TestWorkbench.press(shell, "Analyze");
				} else {
					TestWorkbench.press(shell, "Cancel");
				}
			}
		};
		assertEquals(Arrays.asList("Problem: Al least one method must be selected"),
				execute(ANALYZE_METHOD, "OK", untickThenCancel));
		// No marker of any type on the file shows that none of the three refusals ran an analysis.
		assertEquals(0, file.findMarkers(null, true, 0).length);
	}

	/**
	 * Calls CostaAnalyzer with no dialog and checks the marker text for each mix of the cost_model
	 * and compute_asymptotic_ub preferences.
	 */
	@Test
	public void analyzerReadsEachShapeOfTheReply() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		openCalc(CALC);
		// With ninst and compute_asymptotic_ub set to no, the text is the plain upper bound 8.
		assertEquals("The Upper Bound for 'add(II)I' is:\n<<8>>\nTerminates?: yes",
				runAnalysis(methodInfo("add")).getMarkerText());
		// An empty compute_asymptotic_ub gives the Asymptotic wording, here for sum, whose bound
		// stays unknown.
		store.setValue("compute_asymptotic_ub", "");
		assertEquals("The Asymptotic Upper Bound for 'sum(I)I' is:\n<<unknown>>\nTerminates?: unknown",
				runAnalysis(methodInfo("sum")).getMarkerText());
		store.setValue("compute_asymptotic_ub", "no");
		// The text follows the store's cost_model, termin, even though runAnalysis passes ninst:
		// it reports termination only, with no bound. Setting normal afterwards gives the
		// asymptotic bound O(1) instead.
		store.setValue("cost_model", "termin");
		assertEquals("Method 'add(II)I' has been analysed for termination\n\nTerminates?: yes",
				runAnalysis(methodInfo("add")).getMarkerText());
		store.setValue("compute_asymptotic_ub", "normal");
		assertEquals("The Asymptotic Upper Bound for 'add(II)I' is:\n<<O(1)>>\nTerminates?: yes",
				runAnalysis(methodInfo("add")).getMarkerText());
		// A signature that the class lacks makes the analysis throw a CostaException whose message
		// starts with that signature.
		MethodInfo missing = methodInfo("add");
		missing.setSignature("missing()V");
		try {
			runAnalysis(missing);
			fail();
		} catch (CostaException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Analysis failed: method missing()V"));
		}
	}

	/**
	 * Fifty commands in a row must each get a whole reply starting with Manual:option( and ending
	 * in three newlines. The timeout fails the test if a reply never comes.
	 */
	@Test(timeout = 60000)
	public void serverAnswersCommandsSentBackToBack() throws Exception {
		for (int i = 0; i < 50; i++) {
			String reply = CostaServer.getInstance().executeCommand("costa -options");
			assertTrue(reply, reply.startsWith("Manual:option(") && reply.endsWith("\n\n\n"));
		}
	}

	@Test(timeout = 60000)
	public void serverStartsAgainOnceTheAnalyzerHasStopped() throws Exception {
		// the stand-in stops on a quote that is not closed, while the command waits for its reply
		try {
			CostaServer.getInstance().executeCommand("costa -m 'add");
			fail();
		} catch (CostaException e) {
			assertEquals("The costa server has stopped", e.getMessage());
		}
		// After the stop, the next command must be served by a started-again server.
		assertTrue(CostaServer.getInstance().executeCommand("costa -options").startsWith("Manual:option("));
		// Reads the private process field by reflection and kills the running analyzer from
		// outside, then checks that the server starts once more.
		Field field = CostaServer.class.getDeclaredField("process");
		field.setAccessible(true);
		Process process = (Process) field.get(CostaServer.getInstance());
		process.destroy();
		process.waitFor();
		assertTrue(CostaServer.getInstance().executeCommand("costa -options").startsWith("Manual:option("));
	}

	/**
	 * The word after Terminates?: is read from any line, and only that word is kept, so "unknown
	 * because" gives unknown. A reply with no such line gives an empty string. Any other word, or
	 * a null reply, throws a CostaException.
	 */
	@Test
	public void getMethodFinishReadsTheTerminationLine() throws Exception {
		assertEquals("yes", CostaAnalyzer.getMethodFinish("x\nTerminates?: yes\n"));
		assertEquals("no", CostaAnalyzer.getMethodFinish("Terminates?: no"));
		assertEquals("unknown", CostaAnalyzer.getMethodFinish("Terminates?: unknown because"));
		assertEquals("", CostaAnalyzer.getMethodFinish("The Upper Bound"));
		for (String wrong : new String[] { "Terminates?: maybe", null }) {
			try {
				CostaAnalyzer.getMethodFinish(wrong);
				fail(wrong);
			} catch (CostaException e) {
			}
		}
	}

	@Test
	public void commandCarriesContextCheckAndFlags() throws Exception {
		openCalc(CALC);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// -v 2 shows up in the command after -p auto; it is set back to 0 at the end.
		store.setValue("-v", "2");
		MethodInfo sum = methodInfo("sum");
		sum.setContext("demo.Main");
		sum.setUbCheck("ub = n * 2");
		Method getCommand = CostaShellCommand.class.getDeclaredMethod("getCommand");
		getCommand.setAccessible(true);
		// getCommand is private, so it is called by reflection. java.lang.Class is passed only to
		// name a class in the -c part.
		String command = (String) getCommand.invoke(new CostaShellCommand("/cp", Class.class, sum));
		// The context demo.Main follows the class as demo/Main. The check ub = n * 2 becomes -u
		// '[n]=n * 2': the static method's parameters in brackets, then the right side of the
		// check.
		assertEquals("costa -cp /cp -c java/lang/Class demo/Main -m sum(I)I  -u '[n]=n * 2' "
				+ "compute_asymptotic_ub = no -p auto -v 2 cost_model = ninst  ", command);
		MethodInfo add = methodInfo("add");
		// add is an instance method, so its list starts with this: [this,a,b]. A check with no =
		// gives an empty right side. With no context, a second space follows the class name.
		add.setUbCheck("no value");
		command = (String) getCommand.invoke(new CostaShellCommand("/cp", Class.class, add));
		assertTrue(command, command.contains(" -m add(II)I  -u '[this,a,b]=' ")
				&& command.contains("-c java/lang/Class  -m"));
		// A nested class is named with $ between the outer and inner names, as
		// java/util/Map$Entry.
		command = (String) getCommand.invoke(new CostaShellCommand("/cp", Map.Entry.class, add));
		assertTrue(command, command.contains("-c java/util/Map$Entry  -m"));
		store.setValue("-v", "0");
	}

	/**
	 * Signatures take the JVM descriptor form: I, C, J and D for primitives, L...; for classes
	 * with slashes, and [ per array dimension, as [[D. A constructor is named <init> and returns
	 * V, and the modifier form prefixes + for this public constructor.
	 */
	@Test
	public void signaturesFollowTheJvmForm() throws Exception {
		assertEquals("charAt(I)C", new CostaMethod(String.class.getMethod("charAt", int.class)).getSignature());
		assertEquals("split(Ljava/lang/String;)[Ljava/lang/String;",
				new CostaMethod(String.class.getMethod("split", String.class)).getSignature());
		assertEquals("sort([JII)V", new CostaMethod(Arrays.class.getMethod("sort", long[].class, int.class,
				int.class)).getSignature());
		Constructor constructor = String.class.getConstructor(char[].class, int.class, int.class);
		assertEquals("<init>([CII)V", new CostaMethod(constructor).getSignature());
		assertEquals("+ <init>([CII)V", new CostaMethod(constructor).getSignatureWithModifier());
		assertEquals("[[D", CostaMethod.getClassSignature(double[][].class));
	}

	/**
	 * Builds the MethodInfo that the dialog would. It finds the JDT method of Calc by name, with
	 * two int parameters for add and one for any other name, then its reflected form in the
	 * compiled class, then the signature from that.
	 */
	private static MethodInfo methodInfo(String name) throws Exception {
		ICompilationUnit unit = (ICompilationUnit) JavaCore.create(TestWorkbench.javaProject().getProject()
				.getFile("src/demo/Calc.java"));
		Class clazz = ClasspathUtils.getClassFromResource(unit.getResource(), TestWorkbench.javaProject());
		MethodInfo info = new MethodInfo();
		IMethod method = unit.findPrimaryType().getMethod(name,
				"add".equals(name) ? new String[] { "I", "I" } : new String[] { "I" });
		info.setMethod(method);
		info.setMethodReflect(SourceUtils.getMethodReflection(method, clazz));
		info.setSignature(info.getMethodReflect().getSignature());
		return info;
	}

	/**
	 * Runs one analysis straight through CostaAnalyzer, with the project's classpath string and
	 * the compiled class of the method's file.
	 */
	private static CostaAnalyzer runAnalysis(MethodInfo info) throws Exception {
		CostaAnalyzer analyzer = new CostaAnalyzer(ClasspathUtils.getStringClasspath(TestWorkbench.javaProject()),
				ClasspathUtils.getClassFromResource(info.getMethod().getResource(), TestWorkbench.javaProject()),
				info, "ninst");
		analyzer.runAnalysis();
		return analyzer;
	}
}
