/*
 * Tests Costa > Remove JML Annotations through the workbench. Cancelling the confirmation must
 * leave the annotated source unchanged, and confirming must give back CALC byte for byte. With no
 * editor open, the confirmation still shows before the problem message. The last test calls
 * SourceUtils.removeJMLAnnotation directly on a string.
 */
package org.ellerel.fi.clip.costaplugin.handlers;

import static org.ellerel.fi.clip.costaplugin.TestWorkbench.CLEAN_JML;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.execute;
import static org.ellerel.fi.clip.costaplugin.TestWorkbench.openCalc;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.PlatformUI;
import org.ellerel.fi.clip.costaplugin.TestWorkbench;
import org.ellerel.fi.clip.costaplugin.markers.IntermediateInfoTest;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;
import org.junit.Test;

/**
 * Costa > Remove JML Annotations
 */
public class CleanJMLAnnotationsTest {

	/**
	 * The confirmation as execute records it: the shell title, a colon, then the texts of its
	 * labels joined.
	 */
	private static final String CONFIRM = "Remove JML confirmation: All JML Annotations will be removed from "
			+ "source code. \nDo you want to continue?";

	@Test
	public void removesTheAnnotationsOfAnAnalysisByteForByte() throws Exception {
		IFile file = openCalc(IntermediateInfoTest.ANNOTATED);
		assertEquals(Arrays.asList(CONFIRM), execute(CLEAN_JML, "Cancel", null));
		// Cancel must leave the annotated file untouched.
		assertEquals(IntermediateInfoTest.ANNOTATED, new String(file.getContents().readAllBytes(), "UTF-8"));
		assertEquals(Arrays.asList(CONFIRM), execute(CLEAN_JML, "OK", null));
		assertEquals(TestWorkbench.CALC, new String(file.getContents().readAllBytes(), "UTF-8"));
	}

	@Test
	public void tellsThatThereIsNoFileWhenNoEditorIsOpen() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// The confirmation comes before the problem, so the command asks first and looks for a
		// file only after OK.
		assertEquals(Arrays.asList(CONFIRM, "Problem: The project must be a Java Project"),
				execute(CLEAN_JML, "OK", null));
	}

	@Test
	public void removesBlocksInlineAnnotationsAndLinesButNotJavadoc() {
		assertEquals("\t/** @param n the count */\n\tvoid f(int n) {\n\t\tx = g(n);\n\t\ty = 1; // plain\n\t}",
				SourceUtils.removeJMLAnnotation("\t/** @param n the count */\n\t\t/*@\n\t\t  @ requires n > 0;\n"
						+ "\t\t  @*/\n\tvoid f(int n) {\n\t\tx = /*@invocAssert (n==0);  @*/ g(n);\n"
						+ "\t\t//@ set y = 0;\n\t\ty = 1; // plain //@ assert y == 1;\n\t}"));
	}
}
