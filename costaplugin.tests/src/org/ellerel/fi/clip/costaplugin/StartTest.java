/*
 * Checks that the Costa menu of the workbench, found by its menu path, holds the Analyze Method,
 * Analyze Class and Remove JML commands in that order and nothing else.
 */
package org.ellerel.fi.clip.costaplugin;

import static org.junit.Assert.assertArrayEquals;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;

/**
 * The Costa menu of the workbench
 */
public class StartTest {

	@Test
	public void costaMenuHoldsTheThreeCommands() {
		// The cast to the internal WorkbenchWindow gives access to the menu bar manager.
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IMenuManager costa = window.getMenuBarManager().findMenuUsingPath("CostaPlugin.menus.costa");
		IContributionItem[] items = costa.getItems();
		// Every item's id is collected, so a separator or an extra item makes the arrays differ.
		String[] ids = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			ids[i] = items[i].getId();
		}
		assertArrayEquals(new String[] { TestWorkbench.ANALYZE_METHOD, TestWorkbench.ANALYZE_CLASS,
				TestWorkbench.CLEAN_JML }, ids);
	}
}
