package org.ellerel.fi.clip.costaplugin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.console.ConsoleManager;
import org.ellerel.fi.clip.costaplugin.markers.MethodMarker;
import org.junit.Assert;

/**
 * A Java project of the test workspace, and the means to run a Costa command from the workbench and
 * answer its dialogs through their widgets.
 */
public class TestWorkbench {

	public static final String ANALYZE_METHOD = "CostaPlugin.commands.analyzeMethod";
	public static final String ANALYZE_CLASS = "CostaPlugin.commands.analyzeClass";
	public static final String CLEAN_JML = "CostaPlugin.commands.cleanJML";

	/** add is on line 14 (its @costaCheck on 12), sum on line 22 (its @costaCheck on 20), its loop on 24 */
	public static final String CALC = "package demo;\n\n/**\n * @costaContext demo.Calc\n */\n"
			+ "public class Calc {\n\n\tprivate int last;\n\n"
			+ "\t/**\n\t * @costaAnalyze true\n\t * @costaCheck ub = 20\n\t */\n"
			+ "\tpublic int add(int a, int b) {\n\t\tlast = a + b;\n\t\treturn last;\n\t}\n\n"
			+ "\t/**\n\t * @costaCheck ub = 10\n\t */\n"
			+ "\tpublic static int sum(int n) {\n\t\tint s = 0;\n\t\tfor (int i = 0; i < n; i++) {\n"
			+ "\t\t\ts += i;\n\t\t}\n\t\treturn s;\n\t}\n}\n";

	/** Answers a dialog of a command: called each time the dialog is the one on top */
	public interface Answer {
		void answer(Shell shell, int times);
	}

	/**
	 * Writes the source of demo/Calc.java, builds the project with no Costa marker and opens the
	 * file in the Java editor, with the preferences of a plain analysis of instructions
	 */
	public static IFile openCalc(String source) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("costatest");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			project.getFolder("src").create(true, true, null);
			project.getFolder("src/demo").create(true, true, null);
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
					JavaCore.newSourceEntry(project.getFullPath().append("src")),
					JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) },
					project.getFullPath().append("bin"), null);
		}
		IFile file = project.getFile("src/demo/Calc.java");
		ByteArrayInputStream contents = new ByteArrayInputStream(source.getBytes("UTF-8"));
		if (file.exists()) {
			file.setContents(contents, true, false, null);
		} else {
			file.create(contents, true, null);
		}
		MethodMarker.removeMarkers(file);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue("cost_model", "ninst");
		store.setValue("compute_asymptotic_ub", "no");
		store.setValue("auto", "Automatic");
		return file;
	}

	public static IJavaProject javaProject() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject("costatest"));
	}

	/**
	 * Runs the command as its menu item does. Each message box that opens is closed with the button
	 * messageButton and its text returned; the other dialogs are handed to answer.
	 */
	public static ArrayList<String> execute(String commandId, final String messageButton, final Answer answer)
			throws Exception {
		final Display display = Display.getCurrent();
		final ArrayList<String> messages = new ArrayList<String>();
		final int[] times = new int[1];
		Runnable poll = new Runnable() {
			public void run() {
				display.timerExec(200, this);
				Shell dialog = null;
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if (shells[i].isVisible() && shells[i].getData() instanceof MessageDialog) {
						messages.add(shells[i].getText() + ": " + labels(shells[i]));
						press(shells[i], messageButton);
						return;
					}
					if (shells[i].isVisible() && shells[i].getData() instanceof Window
							&& shells[i].getParent() != null) {
						dialog = shells[i];
					}
				}
				if (dialog != null && answer != null) {
					answer.answer(dialog, times[0]++);
				}
			}
		};
		display.timerExec(200, poll);
		try {
			IHandlerService service = PlatformUI.getWorkbench().getService(IHandlerService.class);
			service.executeCommand(commandId, null);
		} finally {
			display.timerExec(-1, poll);
		}
		return messages;
	}

	/**
	 * @return an answer to the dialog of Analyze Method or Analyze Class: it ticks the methods named
	 *         by their labels, types the context when there is one, chooses the intermediate
	 *         information and presses Analyze, or Cancel when the dialog does not show the combo
	 */
	public static Answer analyze(final String context, final int showLoops, final String... methods) {
		return new Answer() {
			public void answer(Shell shell, int times) {
				ArrayList<Combo> combos = find(shell, Combo.class);
				// a user can only choose in a combo that the dialog shows whole
				if (combos.isEmpty() || combos.get(0).getBounds().y + combos.get(0).getBounds().height
						> combos.get(0).getParent().getClientArea().height) {
					press(shell, "Cancel");
					return;
				}
				for (int i = 0; i < methods.length; i++) {
					button(shell, methods[i]).setSelection(true);
				}
				if (context != null) {
					find(shell, org.eclipse.swt.widgets.Text.class).get(0).setText(context);
				}
				combos.get(0).select(showLoops);
				press(shell, "Analyze");
			}
		};
	}

	/** Presses the button with the text */
	public static void press(Shell shell, String text) {
		button(shell, text).notifyListeners(SWT.Selection, new Event());
	}

	public static Button button(Composite parent, String text) {
		ArrayList<Button> buttons = find(parent, Button.class);
		for (int i = 0; i < buttons.size(); i++) {
			if (text.equals(buttons.get(i).getText())) {
				return buttons.get(i);
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** @return the controls of the type below parent */
	public static <T> ArrayList<T> find(Composite parent, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				found.add(type.cast(children[i]));
			}
			if (children[i] instanceof Composite) {
				found.addAll(find((Composite) children[i], type));
			}
		}
		return found;
	}

	private static String labels(Shell shell) {
		StringBuffer text = new StringBuffer();
		ArrayList<Label> labels = find(shell, Label.class);
		for (int i = 0; i < labels.size(); i++) {
			text.append(labels.get(i).getText());
		}
		return text.toString();
	}

	/** @return the markers of the type on the file whose LOCATION is location */
	public static ArrayList<IMarker> markers(IFile file, String type, String location) throws Exception {
		ArrayList<IMarker> found = new ArrayList<IMarker>();
		IMarker[] markers = file.findMarkers(type, false, IResource.DEPTH_ZERO);
		for (int i = 0; i < markers.length; i++) {
			if (location.equals(markers[i].getAttribute(IMarker.LOCATION, ""))) {
				found.add(markers[i]);
			}
		}
		return found;
	}

	/**
	 * Checks that the file has one marker of the type at the location, with the message and line
	 * @return the marker
	 */
	public static IMarker assertMarker(IFile file, String type, String location, String message, int line)
			throws Exception {
		ArrayList<IMarker> found = markers(file, type, location);
		Assert.assertEquals(1, found.size());
		Assert.assertEquals(message, found.get(0).getAttribute(IMarker.MESSAGE));
		Assert.assertEquals(line, found.get(0).getAttribute(IMarker.LINE_NUMBER, 0));
		return found.get(0);
	}

	/** @return the text of the Costa console once it holds text, or after ten seconds */
	public static String console(String text) throws Exception {
		Display display = Display.getCurrent();
		String content = "";
		for (int i = 0; i < 200 && !(content = ConsoleManager.findCostaConsole().getDocument().get()).contains(text); i++) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(50);
		}
		return content;
	}
}
