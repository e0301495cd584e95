/*
 * Asks for the context information of an analysis and for which intermediate information to show,
 * with the context field prefilled from the class's @costaContext Javadoc tag. Both values are
 * read from the widgets in okPressed. okPressed is reached from the Analyze button, or from Edit
 * Preferences after it sets editPreferences; that path first opens a preference dialog holding one
 * CostaPreferencePage. Callers read getClazzContext and getShowLoopsValue once the dialog has
 * closed.
 */
package org.ellerel.fi.clip.costaplugin.dialogs;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ellerel.fi.clip.costaplugin.preferences.CostaPreferencePage;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;
import org.ellerel.fi.clip.costaplugin.utils.SourceUtils;

/**
 * Class that creates a form to eneter the Context Information 
 * of the Analysis
 *
 */
public class ContextDialog extends Dialog {

	private IJavaElement javaFile;
	private String clazzContext;
	private Text context;
	private Combo showLoopsForm;
	/**
	 * Stays 0, meaning none, if the dialog is cancelled, since only okPressed updates it;
	 * clazzContext then stays null.
	 */
	private int showLoopsValue = 0;
	/**
	 * Set by the Edit Preferences button just before it calls okPressed, and reset each time the
	 * dialog area is built and when the preference dialog opens.
	 */
	private boolean editPreferences = false;

	public ContextDialog(Shell parentShell, IJavaElement javaFile) {
		super(parentShell);
		this.javaFile = javaFile;
	}

	@SuppressWarnings("static-access")
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);
		
		try {

			editPreferences = false;
			GridLayout layout = new GridLayout(1, false);
			composite.setLayout(layout);

			Label label = new Label(composite, SWT.NONE);
			label.setText("Context Information");

			context = new Text(composite, SWT.BORDER
					| SWT.SINGLE);
			context.setText(SourceUtils.getClazzJavadocTag(javaFile,
					"@costaContext "));

			// Text field fills the horizontal space
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			context.setLayoutData(gridData);

			// The combo comes from MethodDialog's shared helper, so both dialogs offer the same
			// three choices in the same order, with the first one selected.
			showLoopsForm = MethodDialog.createShowLoopsCombo(composite);

		} catch (Exception e) {
			// Any failure while building, such as reading the Javadoc tag, goes to
			// ConsoleUtils.print and the partly built area is still returned.
			ConsoleUtils.print("Error creating Methods Dialog ", e);
		}
		return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Please, fill the Context Information");
	}

	protected Point getInitialSize() {
		// Initial width is 400 pixels; the height fits the fields, the intermediate information
		// combo included.
		return new Point(400, super.getInitialSize().y);
	}

	/**
	 * Values are copied before close, which disposes the dialog's widgets. After a cancelled
	 * preference dialog they are already stored while this dialog stays open for another press.
	 */
	protected void okPressed() {
		clazzContext = context.getText();
		showLoopsValue = showLoopsForm.getSelectionIndex();
		
		if (editPreferences) {
			editPreferences = false;

			IPreferencePage page = new CostaPreferencePage();

			PreferenceManager mgr = new PreferenceManager();

			IPreferenceNode node = new PreferenceNode("1", page);
			mgr.addToRoot(node);

			PreferenceDialog dialog = new PreferenceDialog(getShell(), mgr);
			dialog.create();
			dialog.setMessage("Please, set preferences for Analysis Execution");
			
			dialog.open();
			// Cancelling the preferences returns without closing, so the user stays in this dialog
			// and can press Analyze or Edit Preferences again.
			if (dialog.getReturnCode() == Dialog.CANCEL)
				return;
		}

		close();

	}

	public String getClazzContext() {
		return clazzContext;
	}

	/**
	 * @return the intermediate information to show: 0 none, 1 as markers, 2 as JML annotations
	 */
	public int getShowLoopsValue() {
		return showLoopsValue;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// JFace's createButton adds one column to the bar's GridLayout for each button it creates,
		// so starting at one column for Edit Preferences puts it on the same row as OK and Cancel.
		GridLayout layout = new GridLayout(1, true);

		parent.setLayout(layout);
		parent.pack();

		Button ok = new Button(parent, SWT.PUSH);
		ok.setText("Edit Preferences");

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		ok.setLayoutData(data);

		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The flag must be set before okPressed runs, since okPressed reads it to choose
				// between opening the preferences and closing.
				editPreferences = true;
				okPressed();
			}
		});
		
		super.createButtonsForButtonBar(parent);
		
		// The OK button, relabelled Analyze, exists only after the super call.
		this.getButton(IDialogConstants.OK_ID).setText("Analyze");
		
	}

}
