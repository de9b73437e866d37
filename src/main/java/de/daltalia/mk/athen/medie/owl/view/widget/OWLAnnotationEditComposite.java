/*
 * Edits the annotations attached to one OWL class in an ontology. The constructor builds a
 * five-column input row (type combo, value text and add button) above a table that lists the
 * class's annotations. setInput then binds the ontology and class and picks one of two modes from
 * the literal of the class's node-category annotation. In table mode the add button creates an
 * annotation of the chosen type, and the Delete key removes the selected rows; after either change
 * the table and combo are reloaded from the ontology. In script mode the table is hidden and a
 * line-numbered StyledText takes its place, and the add button swaps the POSTPROCESSING annotation
 * for the editor text.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * This Composite allows the creation and editing of OWL Annotations on the 
 * OWL classes in the OWL Explorer.
 */
public class OWLAnnotationEditComposite extends Composite{

	/**
	 * Assigned only by setInput and null before it; every listener reads these two fields when its
	 * event fires, not when the listener is created.
	 */
	private OWLClass classWithAnnos;
	private OWLOntology ontology;
	private Label labelNewAnnotation;
	private ComboViewer comboViewer;
	private Label labelValue;
	private Text textValue;
	private Button buttonAdd;
	private TableViewer viewer;
	/**
	 * Created lazily on the first postprocessing input, so setInput must check it for null before
	 * hiding it.
	 */
	private StyledText textPostProcessing;
	
	private SurpressAnnotationTableFilter filter;
	private OWLAnnotationValueEditingSupport valueEditingSupport;

	/**
	 * Kept in fields so setInput can remove and re-add them by identity as the mode changes.
	 */
	private SelectionAdapter buttonSelectionListener;
	private SelectionAdapter scriptSelectionListener;

	public OWLAnnotationEditComposite(Composite parent, int style) {
		super(parent, style);
		// Five columns hold the label, combo, label, text and button that initButtons creates, in
		// that order.
		this.setLayout(new GridLayout(5,false));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		this.setLayoutData(layoutData);
		// Buttons are created before the table so they fill the first grid row and the table wraps
		// below them.
		initLayout();
	}

	/**
	 * Sets the OWL Class swhose OWL annotations shall be edited.
	 * @param classWithAnnos The OWL Class whose OWL annotations shall be edited.
	 */
	public void setInput(OWLOntology ontology, OWLClass classWithAnnos) {
		this.classWithAnnos = classWithAnnos;
		this.ontology = ontology;

		// The next line assumes this annotation exists and that its value is an OWLLiteral;
		// otherwise it throws.
		OWLAnnotation medieNodeCategoryAnnotation = OWLUtil.getMEDIENodeCategoryAnnotation(classWithAnnos, ontology);
		String nodeCat = ((OWLLiteral) medieNodeCategoryAnnotation.getValue()).getLiteral();
		// The comparison ignores case, so a literal such as "PostProcessing" also selects script
		// mode.
		if (nodeCat.toUpperCase().equals("POSTPROCESSING")) {
			// Special handling of Postprocessing node.
			
			initPostProcessingLayout();
		} else {
			// Undoes script mode: setting exclude back to false lets GridLayout give the table
			// space again.
			viewer.getTable().setVisible(true);
			((GridData) viewer.getTable().getLayoutData()).exclude = false;
			if (textPostProcessing != null) {
				textPostProcessing.setVisible(false);
				((GridData) textPostProcessing.getLayoutData()).exclude = true;
				// The script listener can only have been added if the script editor was created.
				buttonAdd.removeSelectionListener(scriptSelectionListener);
			}
			// Removing before adding keeps repeated setInput calls from registering the same
			// handler twice.
			buttonAdd.removeSelectionListener(buttonSelectionListener);
			buttonAdd.addSelectionListener(buttonSelectionListener);
			buttonAdd.setText("Add");
			labelNewAnnotation.setText("New @nnotation:");
			comboViewer.getCombo().setVisible(true);
			textValue.setVisible(true);
			labelValue.setVisible(true);
			// Runs before the property-class branch, which then overrides the combo input that
			// this call sets.
			updateTableInput();
			if (OWLUtil.isMedicalPropertyClass(classWithAnnos, ontology)) {		
				// Property classes may only receive the Property type, and their table grows from
				// 200 to 250 pixels high.
				comboViewer.setInput(new Object[] {ESupportedOWLAnnotations.Property});
				comboViewer.setSelection(new StructuredSelection(ESupportedOWLAnnotations.Property));
				GridData gd = (GridData)viewer.getTable().getLayoutData();
				gd.heightHint = 250;			
			} else {
				// If Regex is not among the currently available types, the combo is left with no
				// selection and Add does nothing.
				comboViewer.setSelection(new StructuredSelection(ESupportedOWLAnnotations.Regex));
			}
			// Cell edits are written to whichever ontology and class were last passed here.
			valueEditingSupport.setOntology(ontology);
			valueEditingSupport.setActiveClass(classWithAnnos);
		}
	}

	/**
	 * Replaces the table with a script editor for this node. The table is hidden and excluded from
	 * the grid, so the StyledText created below takes its place in the grid.
	 */
	private void initPostProcessingLayout() {
		viewer.getTable().setVisible(false);
		((GridData) viewer.getTable().getLayoutData()).exclude = true;
		labelNewAnnotation.setText("Enter script below:");
		buttonAdd.setText("Add script to node");
		buttonAdd.removeSelectionListener(buttonSelectionListener);
		// Created once and reused, so removing it later by identity works.
		if (scriptSelectionListener == null) {
			scriptSelectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// clear existing script
					deleteAnnotationWithValue("POSTPROCESSING");
					OWLAnnotation annotation = OWLUtil.createAnnotation("POSTPROCESSING", textPostProcessing.getText(), ontology);
					// When creation returns null, nothing is added after the deletion above.
					if (annotation != null) {
						OWLUtil.addAnnotationToEntity(annotation, OWLAnnotationEditComposite.this.classWithAnnos, ontology);
					}
				}
			};
		}
		buttonAdd.removeSelectionListener(scriptSelectionListener);
		buttonAdd.addSelectionListener(scriptSelectionListener);
		comboViewer.getCombo().setVisible(false);
		textValue.setVisible(false);
		labelValue.setVisible(false);
		// Built only once; later postprocessing inputs just show it again and reload its text.
		if (textPostProcessing == null) {
			// As the last child it sits on its own row, spanning all five columns where the hidden
			// table was.
			textPostProcessing = new StyledText(this, SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData layoutData = new GridData(GridData.FILL_BOTH);
			layoutData.horizontalSpan = 5;
			layoutData.heightHint = 200;
			textPostProcessing.setLayoutData(layoutData);
			textPostProcessing.setAlwaysShowScrollBars(true);

			// Draws a line-number gutter by giving every line a text bullet in gray.
			textPostProcessing.addLineStyleListener(new LineStyleListener() {
				public void lineGetStyle(LineStyleEvent event) {

					StyleRange styleRange = new StyleRange();
					styleRange.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
					int maxLine = textPostProcessing.getLineCount();
					// Example: 120 lines gives bulletLength 3, and a line height of 16 gives a
					// width of (3+1)*16/2 = 32 pixels.
					int bulletLength = Integer.toString(maxLine).length();
					int bulletWidth = (bulletLength+1)*textPostProcessing.getLineHeight()/2;
					styleRange.metrics = new GlyphMetrics(0, 0, bulletWidth);

					event.bullet = new Bullet(ST.BULLET_TEXT, styleRange);
					// getLineAtOffset is zero-based, so one is added to number the lines from 1.
					int bulletLine = textPostProcessing.getLineAtOffset(event.lineOffset)+1;
					event.bullet.text = String.format("%"+bulletLength+"s", bulletLine);
				}
			});
			textPostProcessing.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Redraws everything because adding a line can add a digit and so widen the
					// bullets of every line, not just the edited one.
					textPostProcessing.redraw();
				}
			});
		}
		textPostProcessing.setVisible(true);
		((GridData) textPostProcessing.getLayoutData()).exclude = false;
		String assignedScript = OWLUtil.getAssignedScript(classWithAnnos, ontology);
		// setText replaces any script left over from the previous class; a null script shows as an
		// empty editor.
		textPostProcessing.setText(assignedScript != null ? assignedScript : "");
	}

	private void updateTableInput() {
		// Rows are the OWLAnnotation objects read fresh from the ontology, and the combo is
		// narrowed to the types still available for this class.
		viewer.setInput(OWLUtil.getAnnotationsOnEntity(classWithAnnos, ontology));
		comboViewer.setInput(ESupportedOWLAnnotations.getCurrentlyAvalableAnnotations(ontology, classWithAnnos));
		comboViewer.refresh();
	}

	/**
	 * Creates the GUI.
	 */
	private void initLayout() {
		initButtons();
		initTable();
	}

	private void initTable() {
		// Fills the space below the input row; the same control is hidden or excluded when the
		// mode changes.
		viewer = new TableViewer(this, SWT.MULTI | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData layoutDataTable = new GridData(GridData.FILL_BOTH);
		layoutDataTable.horizontalSpan = 6;
		layoutDataTable.heightHint = 200;
		viewer.getControl().setLayoutData(layoutDataTable);
		createColumns(viewer);
		Table table = viewer.getTable();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.getTable().addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Acts on key release, deletes each selected annotation on its own, then reloads
				// once after the loop.
				if (e.keyCode == SWT.DEL) {
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
						Object next = iterator.next();						
						if (next instanceof OWLAnnotation) {
							OWLAnnotation anno = (OWLAnnotation) next;
							if (anno.getProperty().getIRI().getFragment().equals("MEDIE_NODE_TYPE") ||
								anno.getProperty().getIRI().getFragment().equals("MED_IE_SINGLETON")) 
							{
								// node type and singleton annotations are never deleted
								continue;
							}
							OWLUtil.deleteAnnotationFromOntology((OWLAnnotation) next, classWithAnnos, ontology);
						}
					}
					// Reloads even when every selected row was skipped, so the table always
					// reflects the ontology.
					updateTableInput();
				}
			}
		});

		// Every row passes through the filter before it is displayed.
		viewer.setContentProvider(new ArrayContentProvider());
		filter = new SurpressAnnotationTableFilter();
		viewer.addFilter(filter);
	}

	private void initButtons() {
		labelNewAnnotation = new Label(this, SWT.NONE);
		labelNewAnnotation.setText("New @nnotation:");
		comboViewer = new ComboViewer(this, SWT.READ_ONLY);
		GridData gdComboViewer = new GridData();
		gdComboViewer.widthHint = 30;	
		comboViewer.getCombo().setLayoutData(gdComboViewer);
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Initial list of all types; setInput replaces it with the types available for the bound
		// class.
		comboViewer.setInput(ESupportedOWLAnnotations.values());
		comboViewer.setSelection(new StructuredSelection(ESupportedOWLAnnotations.Regex), true);
		labelValue = new Label(this, SWT.NONE);
		labelValue.setText("Value:");
		textValue = new Text(this, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textValue.setLayoutData(layoutData);
		buttonAdd = new Button(this, SWT.PUSH);
		buttonAdd.setText("Add");
		buttonSelectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) comboViewer.getSelection();
				Object firstElement = sel.getFirstElement();
				// An empty selection yields null, which fails this test, so nothing is added.
				if (firstElement instanceof ESupportedOWLAnnotations) {
					
					ESupportedOWLAnnotations eType = (ESupportedOWLAnnotations)firstElement;
					// The enum constant's string form names the annotation property, and the text
					// field supplies its value.
					OWLAnnotation annotation = OWLUtil.createAnnotation(eType.toString(), textValue.getText(), ontology);
					if (annotation != null) {
						OWLUtil.addAnnotationToEntity(annotation, classWithAnnos, ontology);
						// Reselects the type because updateTableInput has just replaced the
						// combo's input.
						updateTableInput();
						comboViewer.setSelection(new StructuredSelection(eType));
					}
				}
			}
		};
		buttonAdd.addSelectionListener(buttonSelectionListener);
	}

	private void createColumns(TableViewer viewer) {
		TableViewerColumn colAnnoName = createTableViewerColumn("Type", 100, 0);
		colAnnoName.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				OWLAnnotation annotation = (OWLAnnotation)element;
				// Shows the property IRI fragment, the same name that the delete key and the
				// script code compare against.
				return annotation.getProperty().getIRI().getFragment();
			}

			public Image getImage(Object element) {
				ISharedImages images= JavaUI.getSharedImages();
				// The same shared JDT image is shown on every row.
				Image image = images.getImage("org.eclipse.jdt.ui.annotation_obj.gif");
				return image;
			}
		});

		TableViewerColumn colAnnoValue = createTableViewerColumn("Value", 300, 0);
		colAnnoValue.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				// element here represents one row and thus one annotation,
				// this gets passed in
				OWLAnnotation annotation = (OWLAnnotation)element;
				if (annotation.getValue() instanceof OWLLiteral) {
					// Values that are not literals in OWL API, such as IRIs or anonymous
					// individuals, get the placeholder text.
					return ((OWLLiteral)annotation.getValue()).getLiteral();
				} 
				return "<UNKNOWN>";
			}
		});
		// Only the Value column gets editing support; the Type column stays read-only.
		valueEditingSupport = new OWLAnnotationValueEditingSupport(viewer);
		colAnnoValue.setEditingSupport(valueEditingSupport);

	}

	private TableViewerColumn createTableViewerColumn(String title, int bound,
			final int colNumber) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		// Clicking a header marks that column as the table's sort column and refreshes the viewer.
		column.addSelectionListener(getSelectionAdapter(column, colNumber));
		return viewerColumn;
	}

	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.getTable().setSortColumn(column);
				viewer.refresh();
			}
		};
		return selectionAdapter;
	}

	/**
	 * Compares the argument with each annotation's property IRI fragment, not its value, and
	 * removes only the first match.
	 */
	private void deleteAnnotationWithValue(String value) {
		List<OWLAnnotation> annotationsOnEntity = OWLUtil.getAnnotationsOnEntity(classWithAnnos, ontology);
		// search for existing script
		OWLAnnotation nodeTypeAnno = null;
		for (OWLAnnotation annotation : annotationsOnEntity) {
			String type = annotation.getProperty().getIRI().getFragment();
			if (type.equals(value)) {
				nodeTypeAnno = annotation;
				break;
			}
		}
		// delete existing script
		if (nodeTypeAnno != null) {
			OWLUtil.deleteAnnotationFromOntology(nodeTypeAnno, classWithAnnos, ontology);
		}
	}
}
