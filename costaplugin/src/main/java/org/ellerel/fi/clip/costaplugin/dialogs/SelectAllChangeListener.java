package org.ellerel.fi.clip.costaplugin.dialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * Class that manages all behavior of Check Box that
 * select All Entries for Analysis Methods
 *
 */
class SelectAllChangeListener implements SelectionListener 
{

	MethodDialog dialog = null;
	Button b;

	public SelectAllChangeListener(MethodDialog dialog, Button b) 
	{
		this.dialog = dialog;
		this.b = b;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) 
	{
	}

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		boolean selected = b.getSelection();

		// Buttons are fetched from the dialog on each event. setSelection fires no selection
		// events, so per-method listeners are not notified.
		// Entries that the dialog could not build are null, and so is the array when it built none.
		for (int i = 0; dialog.getSelectionButtons() != null && i < dialog.getSelectionButtons().length; i++)
			if (dialog.getSelectionButtons()[i] != null)
				dialog.getSelectionButtons()[i].setSelection(selected);
	}
}
