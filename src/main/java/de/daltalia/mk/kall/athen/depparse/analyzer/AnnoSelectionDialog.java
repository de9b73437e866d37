package de.daltalia.mk.kall.athen.depparse.analyzer;

import java.util.List;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AnnoSelectionDialog extends Dialog{
	


	private Composite parent;
	
	private List<AnnotationFS> toSelect;
	private org.eclipse.swt.widgets.List list;
	private Feature featPhraseType;
	private AnnotationFS childAnno;
	/**
	 * -1 means nothing was picked, and getSelectedAnno then returns null.
	 */
	private int selectionIndex = -1;

	/**
	 * Creates the dialog for selecting one of the given annotations.
	 * 
	 * @param parentShell
	 * @param toSelect
	 * @param phraseType
	 * @param anno
	 */
	public AnnoSelectionDialog(Shell parentShell, List<AnnotationFS> toSelect, Feature phraseType, AnnotationFS anno) {
		super(parentShell);
		this.toSelect = toSelect;		
		this.featPhraseType = phraseType;
		this.childAnno = anno;
	}
	

	/**
	 * Displays the annotation and the list of annotations to select from
	 */
	protected Control createDialogArea(Composite parent) {

		Label newLabel = new Label(parent, SWT.NONE);
		newLabel.setText("Annotation: ");
		
		Label annoLabel = new Label(parent, SWT.NONE);
		// Shows the covered text and the phrase type value, separated by "|".
		annoLabel.setText(childAnno.getCoveredText() +"|" +childAnno.getFeatureValueAsString(featPhraseType));
		
		
		list = new org.eclipse.swt.widgets.List(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);		
		
		// Items are added in toSelect order, so a list index maps directly back into toSelect.
		for(AnnotationFS anno2 : toSelect)
		{
			list.add(anno2.getCoveredText());
		}
		
		list.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				
				// The list allows a single selection, so only one index is kept.
				selectionIndex = list.getSelectionIndex();
				
			}
		});
			
		return parent;
	}
	
	public AnnotationFS getSelectedAnno()
	{
		if(selectionIndex == -1)
			return null;
		else
			return toSelect.get(selectionIndex);
	}

	/**
	 * configures the shell. Here its Title is set.
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select the according parent");
	}



	
	
	
	
	
	
}
