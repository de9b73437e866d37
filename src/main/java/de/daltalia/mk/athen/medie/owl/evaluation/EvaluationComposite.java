package de.daltalia.mk.athen.medie.owl.evaluation;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.xml.sax.SAXException;

/**
 * Panel that lists the .xmi files of one directory with their TP/FP/FN counts and sums the counts
 * of all checked rows into precision, recall and F1. Rows start unloaded until Load or Process is
 * run.
 */
public class EvaluationComposite extends Composite{
	
	/** Name of the property holding the list of formerly used directories, separated by {@link #fileNameSeparator} */
	public static final String PREFKEY_FORMER_DIRECTORIES = "IE_Eval_Former_Directories";
	/**
	 * Joins the remembered directories into a single preference string. A directory path
	 * containing this sequence would be read back as two entries.
	 */
	private static final String fileNameSeparator = "////";
	/**
	 * When a new directory would push the list past this size, the oldest entry, at index 0, is
	 * dropped.
	 */
	private static int maxNumberOfFormerDirectories = 5;
	/** The directory chosen (loaded or filtered) */
	private File currentDirectory;
	/** Filter used to only load the .xmi files from the directory */
	private FileFilter fileFilter = file -> file.getName().endsWith(".xmi");
	/** The menu containing entries from former directories to start loading files from the same 
	 * directory again */
	private Menu formerDirsMenu;
	/** Saves the Button for every Result in the Viewer */
	private Map<EvaluationResult, Button> buttonMap = new HashMap<EvaluationResult, Button>();
	/** Shows the evaluation results of the files */
	private TableViewer viewer;
	/** Listener to add to the "Choose this result for evaluation" buttons */
	private SelectionListener checkButtonListener;
	
	private Label lbDirValue, lbTpValue, lbFpValue, lbFnValue, lbPrecValue, lbRecValue, lbF1Value;
	private ToolItem itemLoad;
	private ToolItem itemProcess;
	private IEOntology ontology;
	private IEventBroker broker; 
	
	
	/**
	 * Creates the Evaluation composite
	 * @param parent The parent composite
	 * @param style The style
	 * @param ieOntology The loaded ontology. 
	 * 			Required for {@link EvaluationUtil#process(File, IEOntology)} 
	 * @param broker The event broker used to request opening a file
	 */
	public EvaluationComposite(Composite parent, int style, IEOntology ieOntology, IEventBroker broker){
		super(parent, style);
		this.ontology = ieOntology;
		this.broker = broker;
		createControls();
	}

	/**
	 * Creates the controls
	 */
	private void createControls(){
		// parent layout
		getParent().setLayout(new GridLayout());
		// main composite
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		setLayout(layout);
		
		// create top elements - toolbar
		createToolbar();
		// create composite showing the current directory
		createDirectoryComposite();
		// create composite to show result data
		createResultsComposite();
		// create table viewer/ result table
		createTableViewer();
	}
	
	/**
	 * The viewer that displays the evaluation data.
	 * Structure: 
	 *  - File | TP | FP | FN | Errors | Use Evaluation? 
	 * The viewer also allows double click to open the xmi file.
	 */
	private void createTableViewer(){
		
		viewer = new TableViewer(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider(){
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// For null or non-collection input every button goes. The map is then empty, so
				// the cast below is never reached for such input.
				if (!(newInput instanceof Collection)){
					// clear out data
					buttonMap.values().forEach(bt -> bt.dispose());
					buttonMap.clear();
				}
				// Removals are collected first because removing from the HashMap inside its own
				// forEach would throw ConcurrentModificationException.
				Set<EvaluationResult> disposedResults = new HashSet<EvaluationResult>();
				// clean out the Button Map
				buttonMap.forEach( (evalRes, button) -> {
					// Relies on EvaluationResult equality by file. A new list holding fresh
					// objects for the same files keeps the existing buttons and their checked
					// state.
					if (!((Collection)newInput).contains(evalRes)){
						//  dispose of the button
						button.dispose();
						disposedResults.add(evalRes);
					}
				});
				disposedResults.forEach(evalRes -> buttonMap.remove(evalRes));
				// re-calculate values
				computeAggregatedResults();
				
			}
		});
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				
				// The table is SWT.SINGLE, so at most one element is selected.
				Object element = viewer.getStructuredSelection().getFirstElement();
				if(!(element instanceof EvaluationResult)){
					return;
				}
				// The payload is the File of the row. send delivers synchronously, unlike post.
				broker.send("OPEN_XMI_REQUESTED", ((EvaluationResult)element).getFile());
			}
		});
		
		viewer.getTable().setHeaderVisible(true);
		
		TableViewerColumn colName = new TableViewerColumn(viewer, SWT.LEFT);
		colName.getColumn().setText("File");
		colName.getColumn().setToolTipText("Name of the file");
		colName.getColumn().setWidth(150);
		colName.getColumn().setResizable(true);
		colName.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element instanceof EvaluationResult){
					return ((EvaluationResult)element).getFile().getName();
				}
				return element.toString();
			}
		});
		TableViewerColumn colTP = new TableViewerColumn(viewer, SWT.RIGHT);
		colTP.getColumn().setText("TP");
		colTP.getColumn().setToolTipText("Number of True Positives");
		colTP.getColumn().setWidth(40);
		colTP.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element instanceof EvaluationResult){
					int tp = ((EvaluationResult)element).getTP();
					// A negative count is the -1 marker of a result not loaded yet.
					return tp >= 0 ? String.valueOf((tp)) : "unknown";
				}
				return "unknown input";
			}
		});
		TableViewerColumn colFP = new TableViewerColumn(viewer, SWT.RIGHT);
		colFP.getColumn().setText("FP");
		colFP.getColumn().setToolTipText("Number of False Positives");
		colFP.getColumn().setWidth(40);
		colFP.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element instanceof EvaluationResult){
					int fp = ((EvaluationResult)element).getFP();
					return fp >= 0 ? String.valueOf((fp)) : "unknown";
				}
				return "unknown input";
			}
		});
		TableViewerColumn colFN = new TableViewerColumn(viewer, SWT.RIGHT);
		colFN.getColumn().setText("FN");
		colFN.getColumn().setToolTipText("Number of False Negatives");
		colFN.getColumn().setWidth(40);
		colFN.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element instanceof EvaluationResult){
					int fn = ((EvaluationResult)element).getFN();
					return fn >= 0 ? String.valueOf((fn)) : "unknown";
				}
				return "unknown input";
			}
		});
		TableViewerColumn colErrors = new TableViewerColumn(viewer, SWT.LEFT);
		colErrors.getColumn().setText("Errors");
		colErrors.getColumn().setWidth(200);
		colErrors.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element instanceof EvaluationResult){
					return ((EvaluationResult)element).getErrorsAsString();
				}
				return "unknown input";
			}
		});
		TableViewerColumn colUseEval = new TableViewerColumn(viewer, SWT.LEFT);
		colUseEval.getColumn().setText("Use Evaluation?");
		colUseEval.getColumn().setWidth(70);
		/*
		 * Create check buttons in each row
		 */
		colUseEval.setLabelProvider(new ColumnLabelProvider(){
			@Override
		      public void update( ViewerCell cell )
		      {
		        TableItem item = (TableItem) cell.getItem();

		        Button checkButton;
		        // Each result gets one button, created on first render and reused afterwards. New
		        // buttons start checked, so new rows count towards the totals at once.
		        if (buttonMap.containsKey(cell.getElement())){
		        	 checkButton = buttonMap.get(item.getData());
		        } else {
		        	checkButton = new Button((Composite) cell.getViewerRow().getControl(), SWT.CHECK);
		        	checkButton.setSelection(true);
		        	checkButton.addSelectionListener(checkButtonListener);
		        	checkButton.addDisposeListener(e -> {
		        		if (e.widget.getData() instanceof TableEditor){
		        			((TableEditor) e.widget.getData()).dispose();
		        		}
		        	});
		        	buttonMap.put((EvaluationResult)item.getData(), checkButton);
		        }

		        if (checkButton.getData() instanceof TableEditor){
		        	((TableEditor) checkButton.getData()).dispose();
		        }
		        TableEditor editor = new TableEditor(viewer.getTable());
		        checkButton.setData(editor);
		        editor.grabHorizontal = true;
		        editor.grabVertical = true;
		        editor.setEditor(checkButton, item, cell.getColumnIndex());
		        editor.layout();

		      }
		});
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumWidth = 300;
		gd.minimumHeight = 150;
		viewer.getTable().setLayoutData(gd);
		
		// Must be assigned before the first input is set. The label provider above reads this
		// field when it creates buttons, and that only happens once rows are rendered.
		checkButtonListener = new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				computeAggregatedResults();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}};
		
	}
	
	/**
	 * The composite to display the evaluation results
	 */
	private void createResultsComposite(){
		Composite resultsComposite = new Composite(this, SWT.BORDER);
		// Twelve equal columns hold the six name/value label pairs in one row.
		resultsComposite.setLayout(new GridLayout(12, true));
		
		Label lbTpName = new Label(resultsComposite, SWT.NONE);
		lbTpName.setText("TP: ");
		lbTpValue = new Label(resultsComposite, SWT.NONE);
		lbTpValue.setText("-");
		Label lbFpName = new Label(resultsComposite, SWT.NONE);
		lbFpName.setText("FP: ");
		lbFpValue = new Label(resultsComposite, SWT.NONE);
		lbFpValue.setText("-");
		Label lbFnName = new Label(resultsComposite, SWT.NONE);
		lbFnName.setText("FN: ");
		lbFnValue = new Label(resultsComposite, SWT.NONE);
		lbFnValue.setText("-");
		Label lbPrecName = new Label(resultsComposite, SWT.NONE);
		lbPrecName.setText("Precision: ");
		lbPrecValue = new Label(resultsComposite, SWT.NONE);
		lbPrecValue.setText("-");
		Label lbRecName = new Label(resultsComposite, SWT.NONE);
		lbRecName.setText("Recall: ");
		lbRecValue = new Label(resultsComposite, SWT.NONE);
		lbRecValue.setText("-");
		Label lbF1Name = new Label(resultsComposite, SWT.NONE);
		lbF1Name.setText("F1: ");
		lbF1Value = new Label(resultsComposite, SWT.NONE);
		lbF1Value.setText("-");
		
		lbTpValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lbFpValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lbFnValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lbPrecValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lbRecValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lbF1Value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * Label that displays the current directory
	 */
	private void createDirectoryComposite() {
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		composite.setLayoutData(gd);
		
		Label lbDirName = new Label(composite, SWT.NONE);
		lbDirName.setText("Current Directory:");
		GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lbDirName.setLayoutData(gd1);
		
		lbDirValue = new Label(composite, SWT.NONE);
		lbDirValue.setText(" - ");
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lbDirValue.setLayoutData(gd2);
		
	}
	
	/**
	 * The toolbar for loading directories, loading results and processing files.
	 */
	private void createToolbar() {
		ToolBar bar = new ToolBar(this, SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		bar.setLayoutData(gd);
		
		// create menu for formerly used directories
		formerDirsMenu = new Menu(getShell(),SWT.POP_UP);
		populateFormerDirectoriesMenu();
		
		ToolItem itemDir = new ToolItem(bar, SWT.DROP_DOWN);
		itemDir.setText("Directory...");
		itemDir.setToolTipText("Select directory...");
        itemDir.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event) {
	            // SWT.ARROW means the arrow part was clicked. A click on the item itself opens the
	            // directory dialog instead.
	            if (event.detail == SWT.ARROW) {
	                Rectangle rect = itemDir.getBounds();
	                Point pt = new Point(rect.x, rect.y + rect.height);
	                // Menu.setLocation expects display coordinates, so the point below the item is
	                // converted from toolbar coordinates.
	                pt = itemDir.getParent().toDisplay(pt);
	                formerDirsMenu.setLocation(pt.x, pt.y);
	                formerDirsMenu.setVisible(true);
	            } else {
	            	DirectoryDialog dialog = new DirectoryDialog(getShell());
	            	// Opening at the parent makes sibling directories of the current one easy to
	            	// pick.
	            	if (currentDirectory != null && currentDirectory.getParent() != null){
	            		dialog.setFilterPath(currentDirectory.getParent());
	            	}
	            	String result = dialog.open();
	            	// The dialog returns null on cancel.
	            	if (result == null){
	            		return;
	            	}
	            	// load the directory
	            	loadDirectory(new File(result));
	            	// remember, if the dir was not used yet
	            	List<String> dirs = loadFormerDirectories();
	            	// Only unseen directories are added, at the end. Choosing a remembered one
	            	// again does not move it. With five stored, a sixth drops the oldest and the
	            	// size stays five.
	            	if (!dirs.contains(result)){
	            		dirs.add(result);
	            		if (dirs.size() > maxNumberOfFormerDirectories){
	            			dirs.remove(0);
	            		}
	            		// save file list to prefs
	            		storeFormerDirectories(dirs);
	            		// update the menu for file selection
	            		populateFormerDirectoriesMenu();
	            	}
	            }
	        }
	    });
        
        itemLoad = new ToolItem(bar, SWT.PUSH);
    	itemLoad.setText("Load...");
        itemLoad.setToolTipText("Load evaluation results");
        itemLoad.setEnabled(false);
        itemLoad.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event) {
        		loadEvalResults();
        	}
        });
        
        itemProcess = new ToolItem(bar, SWT.PUSH);
        itemProcess.setText("Process...");
        itemProcess.setToolTipText("Apply Terminology and evaluate");
        itemProcess.setEnabled(false);
        itemProcess.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event) {
        		processDocuments();
        	}
        });
		
	}

    /**
     * Computes the values for recall, precision & f1 over the selected results.
     * Also displays them.
     * Negative counts are ignored; a ratio is zero if its denominator is zero.
     */
    private void computeAggregatedResults(){
    	// The content provider calls this on every input change, which can happen while the
    	// widgets are being torn down. setText on a disposed label would throw.
    	if (lbTpValue.isDisposed() 
    		|| lbFpValue.isDisposed()
    		|| lbFnValue.isDisposed()
    		|| lbPrecValue.isDisposed()
    		|| lbRecValue.isDisposed()
    		|| lbF1Value.isDisposed()){
    		return;
    	}
    	int tp = 0, fp = 0, fn = 0;
    	for (EvaluationResult result: buttonMap.keySet()){
    		Button button = buttonMap.get(result);
    		if (button.getSelection()){
    			// The -1 "not loaded" marker counts as 0.
    			tp += result.getTP() > 0 ? result.getTP() : 0;
    			fp += result.getFP() > 0 ? result.getFP() : 0;
    			fn += result.getFN() > 0 ? result.getFN() : 0;
    		}
    	}
    	
    	lbTpValue.setText(String.valueOf(tp));
    	lbFpValue.setText(String.valueOf(fp));
    	lbFnValue.setText(String.valueOf(fn));
    	
    	// Example: tp=8, fp=2, fn=4 gives precision 8/10=0.8, recall 8/12 shown as 0.667, and F1
    	// 16/22 shown as 0.727. F1 as 2tp/(2tp+fp+fn) equals the harmonic mean of precision and
    	// recall, and it stays defined when tp is 0.
    	double prec = (tp + fp) > 0 ? tp / (1.0 * (tp + fp)) : 0.0;
        double rec = (tp + fn) > 0 ? tp / (1.0 * (tp + fn)) : 0.0;
        double f1 = (2*tp + fp + fn) > 0 ? (2*tp / (1.0 * (2*tp + fp + fn))) : 0.0;
        
    	DecimalFormat df = new DecimalFormat("0.###");
    	lbPrecValue.setText(df.format(prec));
    	lbRecValue.setText(df.format(rec));
    	lbF1Value.setText(df.format(f1));
    	// Label widths change with the new text, so the row is laid out again.
    	lbTpValue.getParent().requestLayout();
	}
	
	/**
	 * Loads the results from the given directory. Uses the file filter to get the files.
	 * The files are then set as input to the viewer.
	 * @param directory The directory from which the xmi files will be loaded
	 */
	public void loadDirectory(File directory){
		// A null directory leaves the current directory and table unchanged.
		if (directory == null){
			return;
		}
		
		currentDirectory = directory;
		
		// Matching is by case-sensitive name suffix, so ".XMI" files are not listed.
		File[] files = currentDirectory.listFiles(fileFilter);
		// the directory may no longer exist or may not be readable
		if (files == null){
			files = new File[0];
		}
		ArrayList<EvaluationResult> list = new ArrayList<EvaluationResult>();
		for (File file: files){
			EvaluationResult eval = new EvaluationResult(file);
			list.add(eval);
		}
		// Triggers inputChanged, which disposes the buttons of results not in the new list.
		viewer.setInput(list);
		lbDirValue.setText(currentDirectory.getAbsolutePath());
		// Load and Process work on the table rows, so they are enabled only once a directory is
		// shown.
		itemLoad.setEnabled(true);
		itemProcess.setEnabled(true);
		
		// inputChanged runs before the rows are rendered, when buttons for new rows do not exist
		// yet. Computing again here counts them.
		computeAggregatedResults();
	}


	/**
	 * Loads the list of the formerly used directories from the preferences,
	 * generates menu items from them and adds them to the former directories menu.
	 */
	private void populateFormerDirectoriesMenu(){
		// remove existing items
		for (MenuItem oldItem: formerDirsMenu.getItems()){
			// Without this, every refresh would append duplicate entries.
			oldItem.dispose();
		}
		List<String> dirs = loadFormerDirectories();
		dirs.forEach(dir -> {
			MenuItem item = new MenuItem(formerDirsMenu, SWT.PUSH);
			item.setText("Open " + dir);
			item.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					loadDirectory(new File(dir));
				}
			});
		});
	}

	/**
	 * Loads the files from the preference store, splits them
	 * into single values and returns them as a list.
	 * @return A list of directories in which the most recent selection is at the end.
	 */
	private List<String> loadFormerDirectories() {
		// A missing key yields an empty list.
		String dirString = ApplicationUtil.getFromPreferences(PREFKEY_FORMER_DIRECTORIES, null);
		if (dirString == null){
			return new ArrayList<String>();
		}
		// Arrays.asList is fixed-size. The copy allows callers to add and remove entries.
		return new ArrayList<String>(Arrays.asList(dirString.split(fileNameSeparator)));
	}

	private void storeFormerDirectories(List<String> directories){
		// List order is kept: oldest first, most recent last.
		String value = String.join(fileNameSeparator, directories);
		ApplicationUtil.saveToPreferences(PREFKEY_FORMER_DIRECTORIES, value);
	}
	
	/**
	 * Loads the data for every row using the paths.
	 * Shows the progress in a progress dialog.
	 */
	private void loadEvalResults() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// Widgets are read inside the runnable. This works only because the dialog runs it
				// on the UI thread, with fork set to false.
				List<TableItem> list = Arrays.asList(viewer.getTable().getItems());
				monitor.beginTask("Loading results", list.size());
				list.forEach(item -> {
					if (item.getData() instanceof EvaluationResult){
						((EvaluationResult)item.getData()).loadResults();
					}
					monitor.worked(1);
				});
				// Deferred until the dialog has returned, so the table and totals show the loaded
				// values. Display.getCurrent() is non-null here only because this runs on the UI
				// thread.
				Display.getCurrent().asyncExec(() -> {
					viewer.refresh();
					computeAggregatedResults();
				});
			}
		};
		try {
			new ProgressMonitorDialog(getShell()).run(false, false, runnable );
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(getShell(), "Exception", "An exception occured:\n" + e.getMessage());
		}
	}

	/**
	 * Processes all documents in the current directory by applying the
	 * terminology via {@link EvaluationUtil#process(File, IEOntology)}.
	 * Then, the results are loaded.
	 */
	private void processDocuments(){
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				List<TableItem> list = Arrays.asList(viewer.getTable().getItems());
				monitor.beginTask("Processing files", list.size());
				list.forEach(item -> {
					if (item.getData() instanceof EvaluationResult){
						EvaluationResult eval = (EvaluationResult)item.getData();
						try {
							// process the file
							EvaluationUtil.process(eval.getFile(), ontology);
							// load evaluation result + errors from the xmi
							eval.loadResults();
						} catch (SAXException | IOException e1) {
							// A failing file gets its own error dialog, and processing continues
							// with the next file. That row keeps its former values.
							MessageDialog.openError(getShell(), "Processing failed", "Could not process file " +
									eval.getFile().getName() + "\n\n" + e1.getMessage());
						}
					}
					monitor.worked(1);
				});
				Display.getCurrent().asyncExec(() -> {
					viewer.refresh();
					computeAggregatedResults();
				});
			}
		};
		try {
			new ProgressMonitorDialog(getShell()).run(false, false, runnable );
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(getShell(), "Exception", "An exception occured:\n" + e.getMessage());
		}
	}
}
