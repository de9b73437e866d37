/*
 * Provides an SWT panel for building, loading and searching a Lucene index of XMI files, with
 * results shown in a two-column table. The CAS made in the constructor supplies the type system to
 * the creation wizard, the index loader and the info window. `activeIndex` is the shared state: it
 * stays null until an index is created or loaded, and adding documents, showing info and querying
 * all refuse to run without it. `setIndex` is the one place that updates the path label and
 * enables the Add and Info buttons. Double-clicking a hit publishes the hit's file on the event
 * broker.
 */
package de.daltalia.mk.kall.athen.luceneView;

import de.daltalia.mk.kall.athen.luceneView.widget.IndexTypeConfigView;
import de.daltalia.mk.kall.athen.luceneView.wizard.IndexCreationWizard;
import de.daltalia.mk.kall.athen.part.editor.DeserializeXMIHandler;
import de.daltalia.mk.kall.lucene.AthenLuceneIndex;
import de.daltalia.mk.kall.lucene.AthenLuceneResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASRuntimeException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class LuceneView extends Composite {

	/**
	 * Kept because `createControls` replaces the parent's layout with a `FillLayout`, so this
	 * panel fills the whole parent.
	 */
	private Composite parent;
	/**
	 * Only its type system is used, to configure new indexes, to load existing ones and to show
	 * the info view.
	 */
	private CAS cas;
	/**
	 * Null until `setIndex` receives a non-null index; the actions below check it before they
	 * touch the index.
	 */
	private AthenLuceneIndex activeIndex;
	private TableViewer viewer;
	private Label lbIdxPath;
	/**
	 * Holds the maximum number of hits per query: 100 to 50000 in steps of 100, starting at 1000.
	 */
	private Spinner spinner;
	private Button btAdd;
	private Button btInfo;
	private Text txtQuery;
	private IEventBroker broker;

	public LuceneView(Composite parent, int style, IEventBroker broker) {
		super(parent, style);
		this.parent = parent;
		this.broker = broker;

		// Created before `createControls` so the button handlers can rely on a CAS being
		// available.
		cas = DeserializeXMIHandler.createCas();

		createControls();
	}

	public void createControls() {
		parent.setLayout(new FillLayout());

		// Seven columns fit the first row exactly: the description label, the path label, the
		// spinner and the four buttons; the query field and the table span all seven, so each gets
		// a full row.
		GridLayout mainLayout = new GridLayout(7, false);
		mainLayout.horizontalSpacing = 5;
		mainLayout.verticalSpacing = 5;
		setLayout(mainLayout);

		Label lbIdxDescr = new Label(this, SWT.SHADOW_IN);
		lbIdxDescr.setText("Index:");

		lbIdxPath = new Label(this, SWT.SHADOW_IN);
		lbIdxPath.setText(" - ");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		lbIdxPath.setLayoutData(data);

		spinner = new Spinner(this, SWT.NONE);
		spinner.setMaximum(50000);
		spinner.setMinimum(100);
		spinner.setIncrement(100);
		spinner.setSelection(1000);

		Button btCreate = new Button(this, SWT.PUSH);
		btCreate.setText("Create Index");

		Button btLoad = new Button(this, SWT.PUSH);
		btLoad.setText("Load Index");

		btAdd = new Button(this, SWT.PUSH);
		btAdd.setText("Add Documents");
		// Stays disabled until `setIndex` receives an index; Info below follows the same rule.
		btAdd.setEnabled(false);

		btInfo = new Button(this, SWT.PUSH);
		btInfo.setText("Info");
		btInfo.setEnabled(false);

		txtQuery = new Text(this, SWT.SEARCH);
		txtQuery.setMessage("Enter query");
		GridData data1 = new GridData(GridData.FILL_HORIZONTAL);
		data1.horizontalSpan = 7;
		data1.grabExcessHorizontalSpace = true;
		txtQuery.setLayoutData(data1);

		viewer = new TableViewer(this, SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		GridData data2 = new GridData(GridData.FILL_BOTH);
		data2.horizontalSpan = 7;
		data2.grabExcessHorizontalSpace = true;
		data2.grabExcessVerticalSpace = true;
		data2.widthHint = 1100;
		data2.heightHint = 400;
		viewer.getTable().setLayoutData(data2);

		TableViewerColumn colFile = new TableViewerColumn(viewer, SWT.LEFT);
		colFile.getColumn().setText("File");
		colFile.getColumn().setWidth(400);
		colFile.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Any other element gets an empty file cell.
				if (element instanceof AthenLuceneResult) {
					return ((AthenLuceneResult) element).getPath();
				}
				return "";
			}
		});

		TableViewerColumn colText = new TableViewerColumn(viewer, SWT.LEFT);
		colText.getColumn().setText("Text");
		colText.getColumn().setWidth(700);
		colText.setLabelProvider(new StyledCellLabelProvider() {
			// Non-greedy, so each opening tag pairs with the nearest closing tag; the two tag
			// names are not required to match.
			private Pattern pattern = Pattern.compile("<\\w+>.*?</\\w+>");
			@Override
			public void update(ViewerCell cell) {
				// Elements that are not results are shown by their `toString` without styling.
				if (!(cell.getElement() instanceof AthenLuceneResult)) {
					cell.setText(cell.getElement().toString());
					super.update(cell);
					return;
				}

				// strip the highlight tags from the text and mark the enclosed parts as red bold ranges
				String text = ((AthenLuceneResult) cell.getElement()).getText();
				ArrayList<StyleRange> styles = new ArrayList<>();
				// The matcher keeps scanning the original string while `text` shrinks, so each
				// match start is shifted left by the tag characters already removed. For example,
				// in "a <b>x</b> c <b>y</b>" the first hit starts at 2 and removes 7 characters.
				// The second hit starts at 13 in the original, giving 6 in "a x c y", which is
				// where "y" sits.
				int offsetReduction = 0;
				Matcher matcher = pattern.matcher(text);
				while (matcher.find()) {
					String group = matcher.group();
					int start = matcher.start() - offsetReduction;
					String replacement = group.replaceAll("</?\\w+?>", "");
					int length = replacement.length();
					// Group and replacement are quoted so regex metacharacters and `$` in the hit
					// text are treated literally.
					text = text.replaceFirst(Pattern.quote(group), Matcher.quoteReplacement(replacement));
					// `Display.getCurrent()` works here because label providers are called on the
					// UI thread.
					StyleRange range = new StyleRange(start, length, Display.getCurrent().getSystemColor(SWT.COLOR_RED), null, SWT.BOLD);
					styles.add(range);
					offsetReduction += group.length() - replacement.length();
				}
				cell.setText(text);
				cell.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
				super.update(cell);
			}
		});

		// Starts with an empty list so the table shows no rows before the first query.
		viewer.setContentProvider(new ArrayContentProvider());
		ArrayList<AthenLuceneResult> list = new ArrayList<>();
		viewer.setInput(list);

		btCreate.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createNewIndex();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		btLoad.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadIndex();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		btAdd.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addDocuments();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		btInfo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTypeInfo();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// Both the default selection (Enter) and a plain selection event start the query.
		txtQuery.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runQuery();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				runQuery();
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection)) {
					return;
				}
				Object elem = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (elem instanceof AthenLuceneResult) {
					String path = ((AthenLuceneResult) elem).getPath();
					// `send` delivers the event synchronously to the handlers of this topic,
					// passing the hit's path as a `File`.
					broker.send("OPEN_XMI_REQUESTED", new File(path));
				}
			}
		});
	}

	/**
	 * The wizard builds the index from the type system; only if it finishes with OK does the new
	 * index become active and the wizard's chosen folder get indexed right away.
	 */
	public void createNewIndex() {
		IndexCreationWizard wizard = new IndexCreationWizard(cas.getTypeSystem());
		WizardDialog dia = new WizardDialog(getShell(), wizard);
		int open = dia.open();
		if (open == Window.OK) {
			setIndex(wizard.getIndex());
			addDocuments(wizard.getDocumentsFolder());
		}
	}


	/**
	 * Cancelling the dialog, or `loadIndex` returning null, leaves the current index in place;
	 * load errors are only printed, with no dialog.
	 */
	public void loadIndex() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		String open = dialog.open();
		if (open != null) {
			try {
				AthenLuceneIndex index = AthenLuceneIndex.loadIndex(new File(open), cas.getTypeSystem());
				if (index != null) {
					setIndex(index);
				}
			} catch (CASRuntimeException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requires an active index, then asks for the folder whose XMI files are handed to the private
	 * overload.
	 */
	public void addDocuments() {
		if (activeIndex == null) {
			MessageDialog.openError(getShell(), "No active Index", "You have to create or load an index before adding documents to it!");
			return;
		}
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		String directory = dialog.open();
		if (directory == null) {
			return;
		}

		File dir = new File(directory);
		addDocuments(dir);
	}

	/**
	 * Does not check `activeIndex` itself; both callers set or verify it first.
	 */
	private void addDocuments(File directory) {
		// Keeps regular files whose names end in "xmi" (no dot required) and skips subfolders
		// without descending into them.
		File[] files = directory.listFiles(file -> file.isFile() && file.getName().endsWith("xmi"));
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// One work unit per file plus one each for opening and closing the writer,
					// e.g. 10 files make 12 units.
					monitor.beginTask("Adding documents to the index", files.length + 2);
					monitor.subTask("Opening index writer...");
					IndexWriter writer = activeIndex.openWriter();
					monitor.worked(1);

					try {
						for (int i = 0; i < files.length; i++) {
							monitor.subTask("Adding document " + (i+1) + " of " + files.length + " (might take a while)...");
							activeIndex.addDocument(writer, files[i]);
							monitor.worked(1);
						}
					} catch (RuntimeException e) {
						writer.rollback();
						throw e;
					}
					monitor.subTask("Closing index writer...");
					activeIndex.closeWriter(writer);
					monitor.worked(1);
					monitor.done();
				} catch (IOException e) {
					// Wrapping the error lets `ProgressMonitorDialog.run` pass it to the caller,
					// which shows the message.
					throw new InvocationTargetException(e, e.getMessage());
				}
			}
		};

		ProgressMonitorDialog pmDia = new ProgressMonitorDialog(getShell());
		try {
			// Runs the work on a separate thread (fork true) with no cancel button (cancelable
			// false).
			pmDia.run(true, false, runnable);
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(getShell(), "Processing aborted", "An exception occured during processing:\n" + e.getMessage());
			e.printStackTrace();
		}
	}


	public void showTypeInfo() {
		if (activeIndex == null) {
			MessageDialog.openError(getShell(), "No active Index", "You have to create or load an index first!");
			return;
		}
		// Independent top-level window kept on top; the method returns right after opening it, so
		// the window does not block this view.
		Shell shell = new Shell(SWT.SHELL_TRIM | SWT.ON_TOP);
		shell.setText("Index Information");
		shell.setLayout(new GridLayout());
		new IndexTypeConfigView(shell, SWT.NONE, cas.getTypeSystem(), activeIndex.getConfiguration());
		shell.pack();
		shell.open();
	}

	private void runQuery() {
		if (activeIndex == null) {
			MessageDialog.openError(getShell(), "Query not possible", "You have to create or open an index before running a query!");
			return;
		}

		// A blank query is ignored without a message.
		if (txtQuery.getText().trim().isEmpty()) {
			return;
		}

		try {
			// The spinner value caps how many hits the index returns.
			int numberOfResults = spinner.getSelection();
			ArrayList<AthenLuceneResult> results = activeIndex.query(txtQuery.getText(), numberOfResults);
			// Replaces the previous results with the new list as the table's input.
			viewer.setInput(results);
			viewer.refresh();
		} catch (IOException | ParseException e) {
			MessageDialog.openError(getShell(), "Query failed", "The query could not be run:\n" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Passing null would reset the label to " - " and disable Add and Info again.
	 */
	private void setIndex(AthenLuceneIndex index) {
		activeIndex = index;
		lbIdxPath.setText(activeIndex != null ? activeIndex.getDirectory().getAbsolutePath() : " - ");
		btAdd.setEnabled(activeIndex != null);
		btInfo.setEnabled(activeIndex != null);
	}

}
