/*
 * Runs Analyze Class on the demo Calc source with ctx.Main typed as the context. It then checks
 * that each method gets its marker and that the console shows one command per method, each
 * carrying that context.
 */
package org.ellerel.fi.clip.costaplugin.handlers;

import static org.ellerel.fi.clip.costaplugin.TestWorkbench.ANALYZE_CLASS;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.CALC;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.analyze;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.execute;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.markers;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.openCalc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.ellerel.fi.clip.costaplugin.TestWorkbench;
import org.ellerel.fi.clip.costaplugin.markers.MethodMarker;
import org.junit.Test;

/**
 * Costa > Analyze Class
 */
public class AnalyzeClassTest {

	@Test
	public void marksEveryMethodWithTheTypedContext() throws Exception {
		IFile file = openCalc(CALC);
		// The empty list means no message box opened. No method labels are passed, so the answer
		// ticks nothing itself; it types the context, picks index 0 in the combo and presses
		// Analyze.
		assertEquals(new ArrayList<String>(), execute(ANALYZE_CLASS, "OK", analyze("ctx.Main", 0)));
		assertEquals(1, markers(file, MethodMarker.NINS_MARKER_ID, "add(II)I").size());
		// sum's bound comes back unknown, so it gets a warning marker, not an instruction-count
		// one.
		assertEquals(1, markers(file, MethodMarker.WARN_MARKER_ID, "sum(I)I").size());
		// Waits for the sum command to appear; in the command, the dotted context is written with
		// slashes, as ctx/Main.
		String console = TestWorkbench.console("-m sum(I)I");
		assertTrue(console, console.contains("-c demo/Calc ctx/Main -m add(II)I")
				&& console.contains("-c demo/Calc ctx/Main -m sum(I)I"));
	}
}
