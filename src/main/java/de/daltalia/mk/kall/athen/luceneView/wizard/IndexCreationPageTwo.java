/*
 * Second wizard page: the user picks, from the types chosen on the first page, one type as token
 * type and one as document-part type. The user also chooses an existing documents folder and an
 * index folder. The type list comes from the map shared with the first page, and setVisible
 * rebuilds it and both combos each time the page is shown, keeping earlier choices whose names
 * still exist. Every combo selection or folder choice re-runs checkPageCompletion. The getters
 * later turn the chosen names back into types by lookup and return the folder paths as plain text.
 */
package de.daltalia.mk.kall.athen.luceneView.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class IndexCreationPageTwo extends WizardPage
{
	/**
	 * Shared selection map filled by the first page; only read here.
	 */
	private Map<Type, List<Feature>> map;
	/**
	 * Lookup from the type name shown in the combos back to the Type; rebuilt from map whenever
	 * the page becomes visible.
	 */
	private Map<String, Type> types;
	private Combo cbToken;
	private Combo cbDocpart;
	private Text tfDocs;
	private Text tfIndex;
	

	protected IndexCreationPageTwo(Map<Type, List<Feature>> map)
	{
		super("Token-Type and Folders");
		this.map = map;
		types = new HashMap<String, Type>();
		// When built by IndexCreationWizard the map is still empty at this point, so the usable
		// lookup is only filled in setVisible.
		map.keySet().forEach(item -> types.put(item.getName(), item));
	}

	@Override
	public void createControl(final Composite parent)
	{
		// Layout for Composite
		Composite composite = new Composite(parent, SWT.NONE);
		// Three columns: each folder row is label, text field and browse button, and the combos
		// span the last two columns so every row lines up.
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 20;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		
		// Label for token-selection
		final String msgToken = "Select a Type as Token-Type, e.g. POS-Tag";
		Label lbToken = new Label(composite, SWT.NONE);
		lbToken.setText("Select Token-Type:");
		lbToken.setToolTipText(msgToken);
		
		// Combo-Box to select an Annotation-Type as Token
		cbToken = new Combo(composite, SWT.READ_ONLY);
		cbToken.setItems(types.keySet().toArray(new String[0]));
		cbToken.setToolTipText(msgToken);
		
		// GridData for Combos
		GridData gdCombo = new GridData(GridData.FILL_HORIZONTAL);
		gdCombo.horizontalSpan = 2;
		cbToken.setLayoutData(gdCombo);
		
		// Label for DocPart-Selection
		final String msgDocpart = "Select a Type that partitions the document, e.g. Sentence";
		Label lbDocpart = new Label(composite, SWT.NONE);
		lbDocpart.setText("Select DocumentPart-Type:");
		lbDocpart.setToolTipText(msgDocpart);
		
		// Combo-Box to select an Annotation-Type as DocPart
		cbDocpart = new Combo(composite, SWT.READ_ONLY);
		cbDocpart.setItems(types.keySet().toArray(new String[0]));
		cbDocpart.setToolTipText(msgDocpart);
		
		// GridData for Combos
		GridData gdDocpart = new GridData(GridData.FILL_HORIZONTAL);
		gdDocpart.horizontalSpan = 2;
		cbDocpart.setLayoutData(gdDocpart);
		
		// Label, TextField and Button to select the Input-Folder
		final String msgDocFolder = "Choose the folder that contains the documents which should be added to the index";
		Label lbDocs = new Label(composite, SWT.NONE);
		lbDocs.setText("Choose Document Folder:");
		lbDocs.setToolTipText(msgDocFolder);
		tfDocs = new Text(composite, SWT.BORDER);
		// Not editable, so a path can only arrive through the directory dialog below.
		tfDocs.setEditable(false);
		tfDocs.setToolTipText(msgDocFolder);
		tfDocs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button btDocs = new Button(composite, SWT.PUSH);
		btDocs.setText("Browse...");
		
		// Label, TextField and Button to select the Index-Folder
		final String msgIndexFolder = "Choose the folder where the index should be stored";
		Label lbIndex = new Label(composite, SWT.NONE);
		lbIndex.setText("Choose Index Folder:");
		lbIndex.setToolTipText(msgIndexFolder);
		tfIndex = new Text(composite, SWT.BORDER);
		tfIndex.setEditable(false);
		tfIndex.setToolTipText(msgIndexFolder);
		tfIndex.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button btIndex = new Button(composite, SWT.PUSH);
		btIndex.setText("Browse...");	
		
		// DirectoryDialog for the Input- and Index-Folder
		final DirectoryDialog dialogInput = new DirectoryDialog(composite.getShell());
		dialogInput.setMessage(msgDocFolder);
		final DirectoryDialog dialogIndex = new DirectoryDialog(composite.getShell());
		dialogIndex.setMessage(msgIndexFolder);
		
		cbToken.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setPageComplete(checkPageCompletion());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		
		cbDocpart.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setPageComplete(checkPageCompletion());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		
		btDocs.addSelectionListener(new SelectionListener()
		{	
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// open returns null when the dialog is cancelled; the previous path is then kept,
				// but completion is still rechecked.
				String open = dialogInput.open();
				if (open != null)
					tfDocs.setText(open);
				setPageComplete(checkPageCompletion());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		
		btIndex.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				String open = dialogIndex.open();
				if (open != null)
					tfIndex.setText(open);
				setPageComplete(checkPageCompletion());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		
		setControl(composite);
		setPageComplete(false);	
	}
	
	/**
	 * Complete only when both combos have a selection, both folder fields hold text and both paths
	 * name existing directories. Any exception while building or checking the File objects counts
	 * as incomplete.
	 */
	private boolean checkPageCompletion()
	{	
		if (cbToken.getSelectionIndex() >= 0 && cbDocpart.getSelectionIndex() >= 0)
		{
			if (!tfDocs.getText().isEmpty() && !tfIndex.getText().isEmpty())
			{
				try {
					File fDocs = new File(tfDocs.getText());
					File fIndex = new File(tfIndex.getText());
					// isDirectory is false for a path that does not exist or is a plain file, so
					// such a choice leaves the page incomplete.
					if (fDocs.isDirectory() && fIndex.isDirectory())
						return true;
					else
						return false;
				} catch (Exception e) {
					return false;
				}	
			}
			else
				return false;
		}
		else
			return false;
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Abspeichern des aktuellen Status der beiden Combo-Boxes
			// (Wenn anderer Type da ist, nur dann muss sich die Auswahl ändern)
			String tokenSelection = "";
			// Names are remembered rather than indices because the item list is rebuilt and
			// re-sorted below, which can shift indices.
			if (cbToken.getSelectionIndex() >= 0)
				tokenSelection = cbToken.getItem(cbToken.getSelectionIndex());
			
			String docpartSelection = "";
			if (cbDocpart.getSelectionIndex() >= 0)
				docpartSelection = cbDocpart.getItem(cbDocpart.getSelectionIndex());

			// Map vorbereiten und befüllen
			types.clear();
			map.keySet().forEach(item -> types.put(item.getName(), item));
			
			// Wird zum sortieren, dass bei den ComboBoxen Einträge in alphabetischer Reihenfolge angezeigt werden
			ArrayList<String> list = new ArrayList<String>(types.keySet());
			// HashMap keys come in no defined order, so sorting gives both combos the same
			// alphabetical list.
			Collections.sort(list);
			
			// Befüllen der ComboBoxen
			cbToken.setItems(list.toArray(new String[0]));
			// setItems clears the selection. indexOf gives -1 when the old name is gone, e.g.
			// after the type was unchecked on page one, and SWT ignores select(-1), leaving the
			// combo unselected and the page incomplete.
			cbToken.select(cbToken.indexOf(tokenSelection));
			cbDocpart.setItems(list.toArray(new String[0]));
			cbDocpart.select(cbDocpart.indexOf(docpartSelection));
			setPageComplete(checkPageCompletion());
			//TODO aber nur machen wenn sich auch wirklich was geändert hat!?
		}
		// Runs for hiding too; the superclass call is what actually shows or hides the control.
		super.setVisible(visible);
	}
	
	public Type getTokenType()
	{
		// Returns null when no token type is chosen; performFinish passes the value on unchanged.
		if (cbToken.getSelectionIndex() < 0)
			return null;
		else {
			String tokenName = cbToken.getItem(cbToken.getSelectionIndex());
			// Combo items and types are always filled from the same key set, so the selected name
			// is a key here.
			return types.get(tokenName);
		}
	}
	
	public Type getDocumentPartType()
	{
		if (cbDocpart.getSelectionIndex() < 0)
			return null;
		else {
			String docpartName = cbDocpart.getItem(cbDocpart.getSelectionIndex());
			return types.get(docpartName);
		}
	}
	
	public String getDocumentsFolder()
	{
		// Raw path from the dialog, or empty if none was chosen; not validated here.
		return tfDocs.getText();
	}
	
	public String getIndexFolder()
	{
		return tfIndex.getText();
	}
}
