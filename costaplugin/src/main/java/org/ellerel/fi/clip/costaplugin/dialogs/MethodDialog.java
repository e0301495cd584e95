/*
 * Lists the methods of a Java element as check boxes and turns the checked ones into MethodInfo
 * entries for analysis. Each method is looked up by reflection in the given class to get a
 * CostaMethod, whose signature with its visibility mark labels the box. The boxes start checked
 * from each method's @costaAnalyze Javadoc tag. methods, methodsReflect and selectionsForm are
 * parallel arrays, filled in createDialogArea and read in okPressed, which also collects the
 * shared context text, each @costaCheck tag and the intermediate information choice.
 */
package org.ellerel.fi.clip.costaplugin.dialogs;

import java.util.ArrayList;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ellerel.fi.clip.costaplugin.analyzer.MethodInfo;
import org.ellerel.fi.clip.costaplugin.bo.CostaMethod;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.preferences.CostaPreferencePage;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * Class that creates a dialog to select Methods
 * that will be analyzed using Costa Java Component
 *
 */
public class MethodDialog extends Dialog
{

	private IJavaElement javaFile;
	private IMethod[] methods;

	private ArrayList<MethodInfo> selectedItems;
	private Button[] selectionsForm;
	private Text contextForm;
	private Boolean[] selecteds;
	/**
	 * Class in which each source method is looked up by reflection to build its CostaMethod.
	 */
	private Class clazz;
	private CostaMethod[] methodsReflect;
	private boolean editPreferences = false;
	private Combo showLoopsForm;
	private int showLoopsValue = 0;

	public MethodDialog(Shell parentShell, IJavaElement javaFile, Class clazz)
	{
		super(parentShell);
		this.javaFile = javaFile;
		this.clazz = clazz;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{

		Composite composite = (Composite) super.createDialogArea(parent);
		editPreferences = false;

		try
		{
			methods = SourceUtils.getMethodsFromJavaFile(javaFile);
			methodsReflect = new CostaMethod[methods.length];
			selectionsForm = new Button[methods.length];
			selecteds = new Boolean[methods.length];

			GridLayout layout = new GridLayout(1, false);
			composite.setLayout(layout);

			Label contextLabel = new Label(composite, SWT.NONE);
			contextLabel.setText("Context Information:");

			contextForm = new Text(composite, SWT.BORDER);
			contextForm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			contextForm.setText(SourceUtils.getClazzJavadocTag(javaFile,
					"@costaContext "));

			// Its listener fetches the method boxes through getSelectionButtons at each click, so
			// it acts on the boxes created below even though they do not exist yet.
			Button b = new Button(composite, SWT.CHECK);
			b.setText("Select All");
			b.addSelectionListener(new SelectAllChangeListener(this, b));

			Label label = new Label(composite, SWT.NONE);
			label.setText("Methods:");

			for (int i = 0; i < methods.length; i++)
			{
				selectionsForm[i] = new Button(composite, SWT.CHECK);
				boolean selected = false;
				try
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case, so any
					// other tag text, null, or a failed lookup leaves the box unchecked.
					selected = Boolean.parseBoolean(SourceUtils
							.getMethodJavadocTag(methods[i],
									"@costaAnalyze "));
				} catch (Exception e)
				{
					selected = false;
				}

				// If this lookup fails, the outer handler ends the loop, so the remaining entries
				// stay null in selectionsForm and methodsReflect, and okPressed skips them.
				CostaMethod method = SourceUtils.getMethodReflection(
						methods[i], clazz);

				String methodSignature = method.getSignatureWithModifier();

				methodsReflect[i] = method;

				selectionsForm[i].setText(methodSignature);
				selectionsForm[i].setSelection(selected);
			}

			showLoopsForm = createShowLoopsCombo(composite);

		} catch (Exception e)
		{
			ConsoleUtils.print("Error creating Methods Dialog ", e);
		}

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Please, select the method to analyze");
	}

	protected void okPressed()
	{
		// A new list is built on every press, including presses that leave the dialog open, so
		// getSelectedMethods reflects only the last press.
		selectedItems = new ArrayList<MethodInfo>();
		boolean selected = false;
		for (int i = 0; selectionsForm != null && i < selectionsForm.length; i++)
		{
			if (selectionsForm[i] != null && methodsReflect[i] != null && selectionsForm[i].getSelection())
			{
				selected = true;
				MethodInfo info = new MethodInfo();
				info.setMethod(methods[i]);
				info.setContext(contextForm.getText());
				info.setMethodReflect(methodsReflect[i]);
				info.setSignature(methodsReflect[i].getSignature());

				try
				{
					info.setUbCheck(SourceUtils.getMethodJavadocTag(
							methods[i], "@costaCheck "));
				} catch (CostaException e)
				{	
					// A method whose @costaCheck tag cannot be read is still added to the list,
					// with null set in its place.
					info.setUbCheck(null);
				}

				selectedItems.add(info);
			}
		}

		// Read before the selection check, so it is stored even on a rejected press; a missing
		// combo, when building failed before it, counts as 0.
		showLoopsValue = showLoopsForm != null ? showLoopsForm.getSelectionIndex() : 0;

		// With nothing checked the dialog stays open after the message, and selectedItems is left
		// as an empty list.
		if (!selected)
		{
			MessageDialog.openInformation(getShell(), "Problem",
					"Al least one method must be selected");
			return;
		}

		if (editPreferences)
		{
			// Only this press opens the preferences: after a cancel, Analyze goes on.
			editPreferences = false;

			IPreferencePage page = new CostaPreferencePage();

			PreferenceManager mgr = new PreferenceManager();

			IPreferenceNode node = new PreferenceNode("1", page);
			mgr.addToRoot(node);

			PreferenceDialog dialog = new PreferenceDialog(getShell(), mgr);
			dialog.create();
			dialog.setMessage("Please, set the preferences for Analysis Execution");
			
			dialog.open();
			// A cancelled preference dialog leaves this dialog open, with selectedItems already
			// filled from this press.
			if (dialog.getReturnCode() == Dialog.CANCEL)
				return;
		}

		// After this, getSelectionButtons returns null, which the Select All listener checks for.
		selectionsForm = null;
		contextForm = null;

		close();

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{

		// Starts at one column for Edit Preferences; JFace's createButton adds a column for each
		// button it creates, which keeps OK and Cancel on the same row.
		GridLayout layout = new GridLayout(1, true);

		parent.setLayout(layout);
		parent.pack();

		Button ok = new Button(parent, SWT.PUSH);
		ok.setText("Edit Preferences");

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		ok.setLayoutData(data);

		ok.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Set before okPressed, which reads and clears it; the Analyze button reaches
				// okPressed with it false.
				editPreferences = true;
				okPressed();
			}
		});

		super.createButtonsForButtonBar(parent);

		// The OK button, relabelled Analyze, exists only after the super call.
		this.getButton(IDialogConstants.OK_ID).setText("Analyze");

	}

	/**
	 * @return Returns the selectedItems.
	 */
	public ArrayList<MethodInfo> getSelectedMethods()
	{
		// Null until a press first reaches okPressed. After Cancel it may still hold the list from
		// an earlier press, so the dialog's return code tells whether the list was accepted.
		return selectedItems;
	}

	/**
	 * Adds the label and the combo that choose the intermediate information to show
	 * @return the combo, with None selected
	 */
	static Combo createShowLoopsCombo(Composite composite)
	{
		Label label = new Label(composite, SWT.NONE);
		label.setText(DialogText.SHOW_LOOPS_INFO);
		Combo combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(new String[] { DialogText.LOOP_INFO_NOINFO,
				DialogText.LOOP_INFO_MARKERS, DialogText.LOOP_INFO_JML });
		// Index 0 is None, matching the default of showLoopsValue in both dialogs.
		combo.select(0);
		return combo;
	}

	/**
	 * @return the intermediate information to show: 0 none, 1 as markers, 2 as JML annotations
	 */
	public int getShowLoopsValue()
	{
		return showLoopsValue;
	}

	/**
	 * Returns the selectionButtons.
	 * 
	 * @return Button[]
	 */
	protected Button[] getSelectionButtons()
	{
		return selectionsForm;
	}

}
