/*
 * Tests how the intermediate information of an analysis is shown, chosen by the combo of the
 * analysis dialog. Index 1 puts it on markers at the loop line, and index 2 writes JML annotations
 * into the saved source, which must then equal ANNOTATED, the text that CleanJMLAnnotationsTest
 * also starts from. The other tests call MethodMarker's formatting and parsing helpers directly,
 * and check the order of MarkerLocation.
 */
package org.ellerel.fi.clip.costaplugin.markers;

import static org.ellerel.fi.clip.costaplugin.TestWorkbench.ANALYZE_METHOD;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.CALC;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.analyze;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.execute;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.assertMarker;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.javaProject;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.openCalc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.ellerel.fi.clip.costaplugin.bo.MarkerInfo;
import org.ellerel.fi.clip.costaplugin.bo.MarkerLocation;
import org.junit.Test;

/**
 * The intermediate information of an analysis, as markers and as JML annotations, and the rules
 * that the annotations rest on.
 */
public class IntermediateInfoTest {

	/** CALC with the contracts above add and sum and the loop invariant above sum's loop */
	public static final String ANNOTATED = CALC.replace("\t */\n\tpublic int add",
			"\t */\n\t\t/*@\n\t\t  @ public behavior\n\t\t  @ requires true;\n\t\t  @ ensures true;\n"
					+ "\t\t  @ assignable last;\n\t\t  @ signals (Exception) true;\n"
					+ "\t\t  @ signals_only Exception;\n\t\t  @*/\n\tpublic int add")
			.replace("\t */\n\tpublic static int sum",
			"\t */\n\t\t/*@\n\t\t  @ public behavior\n\t\t  @ requires true;\n\t\t  @ ensures true;\n"
					+ "\t\t  @ assignable \\nothing;\n\t\t  @ signals (Exception) true;\n"
					+ "\t\t  @ signals_only Exception;\n\t\t  @*/\n\tpublic static int sum")
			.replace("\t\tint s = 0;\n", "\t\tint s = 0;\n\t\t/*@\n\t\t  @ loop_invariant true;\n"
					+ "\t\t  @ warn the termination of this loop is not proved;\n\t\t  @*/\n");

	@Test
	public void asMarkersMarksTheLoop() throws Exception {
		IFile file = openCalc(CALC);
		assertEquals(new ArrayList<String>(), execute(ANALYZE_METHOD, "OK", analyze(null, 1, "+ sum(I)I")));
		assertMarker(file, MethodMarker.INFO_MARKER_ID, "demo/Calc_sum(I)I", "Loop Invariant: true", 24);
		assertMarker(file, MethodMarker.WARN_MARKER_ID, "demo/Calc_sum(I)I",
				"the termination of this loop is not proved", 24);
	}

	@Test
	public void asJMLAnnotatesTheSavedSource() throws Exception {
		IFile file = openCalc(CALC);
		// with no rebuild between the methods, the class keeps the lines of the source analyzed
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		// The workspace build setting is saved here and put back in finally, so other tests keep
		// their build mode.
		boolean autoBuilding = description.isAutoBuilding();
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		try {
			// Both methods are ticked and index 2 is chosen. Contracts then go under each javadoc,
			// and the invariant goes before sum's loop.
			assertEquals(new ArrayList<String>(),
					execute(ANALYZE_METHOD, "OK", analyze(null, 2, "+ add(II)I", "+ sum(I)I")));
		} finally {
			description.setAutoBuilding(autoBuilding);
			ResourcesPlugin.getWorkspace().setDescription(description);
		}
		assertEquals(ANNOTATED, new String(file.getContents().readAllBytes(), "UTF-8"));
	}

	@Test
	public void annotatesEachClassAtItsOwnLines() throws Exception {
		IFile calc = openCalc(CALC);
		String other = "package demo;\n\nclass Other {\n\tint m(int n) {\n\t\treturn n;\n\t}\n}\n";
		// A second class in the same package, whose lines differ from Calc's.
		IFile file = calc.getParent().getFile(new Path("Other.java"));
		file.create(new ByteArrayInputStream(other.getBytes("UTF-8")), true, null);
		try {
			MethodMarker.printJMLAssertions(javaProject(),
					new ArrayList<MarkerInfo>(Arrays.asList(
							new MarkerInfo("demo/Calc", "sum(I)I", 24, "loop_invariant", MethodMarker.MARKER_OK, "true"),
							new MarkerInfo("demo/Other", "m(I)I", 5, "loop_invariant", MethodMarker.MARKER_OK, "n"))));
			assertEquals(other.replace("\t\treturn", "\t\t/*@\n\t\t  @ loop_invariant n;\n\t\t  @*/\n\t\treturn"),
					new String(file.getContents().readAllBytes(), "UTF-8"));
		} finally {
			// Other.java is deleted even on failure, so later tests do not find it in the package.
			file.delete(true, null);
		}
	}

	@Test
	public void formatsEachKindOfJML() {
		// For assert, each inner list becomes a parenthesised clause with its commas kept, the
		// lists are joined by ||, and = becomes ==. Every kind but invocAssert starts with the
		// tab-and-@ prefix.
		assertEquals("\t\t  @ assert (a>=1, b==2) || (c);", MethodMarker.formatJMLMarker(
				info("assert", "[[a>=1, b=2], [c]]")));
		// invocAssert is inline, so it gets a single leading space instead of the prefix.
		assertEquals(" invocAssert (n==0);", MethodMarker.formatJMLMarker(info("invocAssert", "[[n=0]]")));
		assertEquals("\t\t  @ ghost int demo.Calc.x;", MethodMarker.formatJMLMarker(info("ghost", "[ghost int demo/Calc.x]")));
		assertEquals("\t\t  @ set x = 1;", MethodMarker.formatJMLMarker(info("set", "[set x = 1]")));
		// ghost turns the slashes of the class path into dots, and assignable writes a* as a[*].
		assertEquals("\t\t  @ assignable a[*], b;", MethodMarker.formatJMLMarker(info("assignable", "[a*, b]")));
		// nat(n-i) becomes a conditional that floors the value at 0.
		assertEquals("\t\t  @ decreases ( (n-i) >= 0 ? (n-i) : 0);",
				MethodMarker.formatJMLMarker(info("decreases", "[nat(n-i)]")));
		// The contract text is split on $ into requires and ensures, with = made ==, and the
		// behavior and signals lines are fixed.
		assertEquals("\t\t  @ public behavior\n\t\t  @ requires n>=0;\n\t\t  @ ensures r==n;\n"
				+ "\t\t  @ signals (Exception) true;\n\t\t  @ signals_only Exception;",
				MethodMarker.formatJMLMarker(info("contract", "requires [n>=0]$ensures r=n")));
	}

	@Test
	public void rewritesNatAndEquals() {
		// Each nat(e) becomes ( (e) >= 0 ? (e) : 0). The end of e is found by balanced
		// parentheses, so nat(f(b)) keeps f(b) whole.
		assertEquals("( (a) >= 0 ? (a) : 0)+( (f(b)) >= 0 ? (f(b)) : 0)", MethodMarker.removeNat("nat(a)+nat(f(b))"));
		// Only a lone = becomes ==, while <=, >= and != stay as they are.
		assertEquals("x==1 && y<=2 && z>=3 && w!=4", MethodMarker.changeEquals("x=1 && y<=2 && z>=3 && w!=4"));
	}

	@Test
	public void findsTheEndOfABlockPastAComment() {
		String source = "while (f(a)) { /* } */ if (b) { c(); } }\nnext";
		// Starting at 0 gives 11, the ')' that closes the '(' at 6, past the nested f(a).
		assertEquals(11, MethodMarker.readUntilBalanced(source, 0, '(', ')'));
		assertEquals(source.indexOf('\n') - 1, MethodMarker.getBlockEnd(0, source));
	}

	@Test
	public void ordersLocationsByClassThenLine() {
		MarkerLocation[] locations = { new MarkerLocation("b/B", 2), new MarkerLocation("a/A", 10),
				new MarkerLocation("a/A", 3) };
		Arrays.sort(locations);
		assertArrayEquals(new MarkerLocation[] { new MarkerLocation("a/A", 3), new MarkerLocation("a/A", 10),
				new MarkerLocation("b/B", 2) }, locations);
	}

	private static MarkerInfo info(String jml, String text) {
		return new MarkerInfo("demo/Calc", "sum(I)I", 1, jml, MethodMarker.MARKER_OK, text);
	}
}
