/*
 * Lets the user create, load and save type mappings and start a comparison, and shows which gold
 * and system types the current mapping uses. Each button hands its action to the controller given
 * in setInput, and loading first collects full file paths from a file dialog. Save and Compare
 * stay disabled until the controller reports mappings through mappingAvailable, which also fills
 * the two type labels.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.GoldstandardAnalyzer;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The UI to interact with the type mapping
 *
 */
public class GoldStandardMappingSelectionComposite extends Composite {
	
	private GoldstandardAnalyzer controller;
	
	private Label lbGoldValue;
	private Label lbSystemValue;
	
	private Button btCreate;
	private Button btLoad;
	private Button btSave;
	
	private Button btCompare;

	public GoldStandardMappingSelectionComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setInput(final GoldstandardAnalyzer controller) {
		this.controller = controller;
		
		// Listeners can only be attached to buttons that already exist, so the layout has to be
		// built before the event handlers.
		initLayout();
		initEventHandler();
	}
	
	private void initEventHandler() {

		btCreate.addListener(SWT.Selection, e -> controller.createMapping()
		);
		
		btLoad.addListener(SWT.Selection, e -> {
				// SWT.MULTI lets several mapping files be chosen at once, and all of them are
				// passed to the controller in a single call.
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				dialog.setFilterExtensions(new String[] { "*.xml" });
				// open returns null when the dialog is cancelled, and in that case nothing is
				// loaded.
				String path = dialog.open();
				
				if (path != null) {
					List<String> selectedFiles = new ArrayList<>();
					
					// getFileNames returns bare names relative to the dialog's filter path, so
					// each one is joined to that directory, with a separator added only if the
					// path does not already end in one: "/maps" and "a.xml" give "/maps/a.xml".
					String[] names = dialog.getFileNames();
					for (int i = 0, n = names.length; i < n; i++) {
						StringBuffer buf = new StringBuffer(dialog.getFilterPath());
						if (buf.charAt(buf.length() - 1) != File.separatorChar) {
							buf.append(File.separatorChar);
						}
						buf.append(names[i]);
						selectedFiles.add(buf.toString());
					}

					try {
						controller.loadMappings(selectedFiles.toArray(new String[0]));
					} catch (JAXBException e1) {
						// A load failure is printed and shown to the user; the buttons and labels
						// stay as they were.
						e1.printStackTrace();
						MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						box.setText("Load Mapping");
						box.setMessage("The mapping could not be loaded:\n" + e1.toString());
						box.open();
					}
					
				}
			}
		);
		
		btSave.addListener(SWT.Selection, e -> controller.saveLastConfiguration()
		);

		btCompare.addListener(SWT.Selection, e -> controller.compareTypes()
		);
		
	}
	
	private void initLayout() {
		
		// In the four columns, Create spans two and Load and Save take one each in the first row.
		// Each type row pairs a caption with a value label spanning three columns, and Compare
		// sits alone in the last row.
		this.setLayout(new GridLayout(4, false));
	
		btCreate = new Button(this, SWT.PUSH);
		btCreate.setText("Create Mapping");
		btCreate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btCreate.setEnabled(true);
		
		btLoad = new Button(this, SWT.PUSH);
		btLoad.setText("Load Mapping");
		btLoad.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btLoad.setEnabled(true);
		
		btSave = new Button(this, SWT.PUSH);
		btSave.setText("Save Mapping");
		btSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// Saving and comparing both need a mapping, so these two buttons start disabled.
		btSave.setEnabled(false);
		
		Label lbGoldDesc = new Label(this, SWT.NONE);
		lbGoldDesc.setText("Gold Annotation Type:");
		lbGoldDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		lbGoldValue = new Label(this, SWT.NONE);
		lbGoldValue.setText(" - ");
		lbGoldValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		
		Label lbSystemDesc = new Label(this, SWT.NONE);
		lbSystemDesc.setText("System Annotation Type:");
		lbSystemDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		lbSystemValue = new Label(this, SWT.NONE);
		lbSystemValue.setText(" - ");
		lbSystemValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		
		btCompare = new Button(this, SWT.PUSH);
		btCompare.setText("Compare");
		btCompare.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btCompare.setEnabled(false);
	}
	
	public void mappingAvailable(final List<GoldMappingConfig> mappings) {
		// Both buttons are enabled even for an empty list; the labels change only when at least
		// one mapping is given.
		btCompare.setEnabled(true);

		btSave.setEnabled(true);
		
		if (mappings.size() > 0) {
			// Only the gold type of the first mapping is shown.
			lbGoldValue.setText(mappings.get(0).getGoldType().getShortName());
			
			String systemTypes = "";
			for (GoldMappingConfig gmc : mappings) {
				// Each system type is followed by ";", and the last one is cut off below, so types
				// A and B are shown as "A;B".
				systemTypes += gmc.getSystemType().getShortName() + ";";
			}
			lbSystemValue.setText(systemTypes.substring(0, systemTypes.length() - 1));
		}
	}
}
