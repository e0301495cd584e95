/*
 * Tests the Costa preference page through its registered dialog, and the parsing of one analyzer
 * option line. The first test opens the page, drives its combos as a user would, checks which
 * fields each choice enables or shows, applies, and reads the stored flags back through
 * CostaShellCommand. The second test feeds PreferenceOption one well-formed line and one malformed
 * line.
 */
package org.ellerel.fi.clip.costaplugin.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.ellerel.fi.clip.costaplugin.TestWorkbench;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaShellCommand;
import org.ellerel.fi.clip.costaplugin.bo.PreferenceOption;
import org.junit.Test;

/**
 * The Costa preference page, and the reading of the analyzer's options
 */
public class CostaPreferencePageTest {

	@Test
	public void pageSwitchesItsFieldsAndStoresTheFlags() throws Exception {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"CostaPlugin.preferences.CostaPreferencePage", null, null);
		// Without this, open would block until the dialog closed, and the test could not drive it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		CostaPreferencePage page = (CostaPreferencePage) dialog.getSelectedPage();
		Combo costModel = combo(page, "Number of calls to Method");
		Combo gcModel = combo(page, "Reachability");
		// Relies on the order the page creates its text fields: index 0 gets "add" and index 1
		// gets "demo.Calc", which yields "-b demo.Calc add" in the flags.
		ArrayList<Text> names = TestWorkbench.find(costModel.getParent(), Text.class);

		choose(costModel, "Heap consumption");
		assertTrue(gcModel.isEnabled());
		assertFalse(names.get(0).isEnabled() || names.get(1).isEnabled());
		choose(costModel, "Number of calls to Method");
		assertFalse(gcModel.isEnabled());
		assertTrue(names.get(0).isEnabled() && names.get(1).isEnabled());
		names.get(0).setText("add");
		names.get(1).setText("demo.Calc");

		choose(combo(page, "Manual"), "Manual");
		assertTrue(page.getCompManual().isVisible());
		assertFalse(page.getCompAuto().isVisible());
		choose(combo(page, "Manual"), "Automatic");
		assertTrue(page.getCompAuto().isVisible());
		assertFalse(page.getCompManual().isVisible());
		// Manual is chosen again so that the manual options are the ones applied.
		choose(combo(page, "Manual"), "Manual");
		choose(combo(page, "Lazy"), "Lazy");
		TestWorkbench.press(dialog.getShell(), "Apply and Close");

		// Built with null arguments, since only its flags are checked.
		String flags = new CostaShellCommand(null, null, null).getFlagsValues();
		assertTrue(flags, flags.startsWith("-b demo.Calc add compute_asymptotic_ub = lazy "
				+ "enable_method_exception_exit = no enable_jvm_exception = no "));
		// Only the start and the end of the flags are compared, so the options between them are
		// not checked.
		assertTrue(flags, flags.endsWith(" enable_group_non_recursive_scc = no -v 0 cost_model = ncalls "));
	}

	@Test
	public void parsesAnOptionAndRefusesAnotherShape() {
		PreferenceOption option = new PreferenceOption();
		option.parseOption("option(enable_sign,yes,[yes, no],'Use the sign analysis').\n");
		assertEquals("enable_sign", option.getOption());
		assertEquals("yes", option.getDefaultValue());
		assertEquals("&Use the sign analysis", option.getDescription());
		// Each choice becomes a row holding the same string twice.
		assertEquals(Arrays.asList("yes", "yes", "no", "no"), Arrays.asList(option.getOptions()[0][0],
				option.getOptions()[0][1], option.getOptions()[1][0], option.getOptions()[1][1]));
		try {
			// A line without the option(...) shape must throw IllegalStateException; fail is
			// reached only if it does not.
			option.parseOption("enable_sign yes");
			fail();
		} catch (IllegalStateException e) {
		}
	}

	private static Combo combo(CostaPreferencePage page, String item) {
		// Searches the whole shell and takes the first combo offering the item, so the item should
		// belong to a single combo.
		ArrayList<Combo> combos = TestWorkbench.find(page.getShell(), Combo.class);
		for (int i = 0; i < combos.size(); i++) {
			if (Arrays.asList(combos.get(i).getItems()).contains(item)) {
				return combos.get(i);
			}
		}
		throw new AssertionError("No combo with " + item);
	}

	/** Chooses the item as a user does, so that the combo's listeners are told */
	private static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}
}
