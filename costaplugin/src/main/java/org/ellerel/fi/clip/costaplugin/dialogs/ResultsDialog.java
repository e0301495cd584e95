package org.ellerel.fi.clip.costaplugin.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ellerel.fi.clip.costaplugin.analyzer.CostaAnalyzer;

/**
 * Class that creates a dialog to show analysis results.
 * This class creates a dialog with a text area, to show 
 * results of the Analysis
 * @see CostaAnalyzer
 *
 */
public class ResultsDialog extends Dialog 
{

	/**
	 * Analyzer component to show results
	 */
	CostaAnalyzer analyzer = null;

	/**
	 * Constructor method that initializes
	 * variables
	 * @param parentShell
	 * @param analyzer
	 */
	public ResultsDialog(Shell parentShell, CostaAnalyzer analyzer) 
	{
		super(parentShell);
		this.analyzer = analyzer;
	}

	/**
	 * Method invokes from create to create the 
	 * Dialog Area 
	 */
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		
		Composite composite = (Composite) super.createDialogArea(parent);

		Text resultText = new Text(composite, SWT.LEFT
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);

		// White text on black with bold Courier New at 11 points. The text area is read-only, and
		// the font is released with it; the system colors need no release.
		resultText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		resultText.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		final Font font = new Font(parent.getDisplay(),
				"Courier New",
				11,
				SWT.BOLD);

		resultText.setFont(font);
		resultText.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				font.dispose();
			}
		});
		resultText.setEditable(false);

		// The result is read once, when the area is built, so later changes in the analyzer are
		// not shown.
		resultText.append(analyzer.getResult());

		return composite;		
		
	}

	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		// Requires getMethodInfo() to be non-null. The signature is in JVM form, for example
		// Analysis results for <class> foo(I)V.
		newShell.setText("Analysis results for " + analyzer.getClazz() + " "
				+ analyzer.getMethodInfo().getSignature());
	}

}
