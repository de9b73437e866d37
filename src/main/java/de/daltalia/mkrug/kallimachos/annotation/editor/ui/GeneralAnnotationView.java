/*
 * Provides a view, subordinate to an editor held in the inherited editor field, where the user
 * picks a UIMA type by short name and then inspects, adds, removes or edits annotations of that
 * type at the editor's caret. postConstruct hands the parent composite, the part found by viewId,
 * the part service and the broker to the superclass; initLayout builds the type-selection row and
 * a hidden annotation composite. Select stores the matched type in typSelected and moves the
 * editor's highlighting to it, and every later handler reads that field. onEditorCaretChanged
 * finds the annotation covering the caret and rebuilds the second composite around it, with a row
 * per primitive feature whose edits go back through editor.changeAnnotation.
 */
package de.daltalia.mkrug.kallimachos.annotation.editor.ui;

import de.daltalia.mk.kall.athen.part.editor.dialog.AnnotationStyleEditingDialog;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.CASException;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.event.Event;

public class GeneralAnnotationView extends AEditorSubordinateViewPart {

	/**
	 * Handed to the superclass together with viewId in the constructor.
	 */
	private static final Class<GeneralAnnotationView> CLASS_THIS = GeneralAnnotationView.class;

	/**
	 * Being static, partService and broker are shared by every instance of this view;
	 * postConstruct passes both on to the superclass.
	 */
	@Inject
	static EPartService partService;
	@Inject
	MApplication app;

	/**
	 * Used both as the superclass id and as the key for looking up this part in postConstruct.
	 */
	static String viewId = "de.daltalia.mkrug.kallimachos.annotation.editor.part.16";
	private List<AnnotationFS> annoList;
	/**
	 * Null until Select finds a matching type; the caret handler and initSecondComposite return
	 * early while it is null.
	 */
	private Type typSelected;
	@Inject
	static IEventBroker broker;
	@Inject
	EModelService modelService;
	private TableViewer viewer;
	private Label labelAnnotyp;
	private Text textSelectType;
	private Button buttonBrowse;
	private Button buttonSelect;
	private Composite compAnnoSelected;
	private Composite compNoAnnoSelected;
	private Button buttonChangeVisibilities;
	private Text textActualSelectedType;

	@Inject
	public GeneralAnnotationView() {
		// Runs before postConstruct, so the superclass already has its id and class when the part
		// is looked up there.
		super.viewId = viewId;
		super.class_this = CLASS_THIS;
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		System.out.println("Construct GeneralannotationView");
		super.overlay = parent;
		super.part = partService.findPart(viewId);
		super.partService = partService;
		super.setBroker(broker);
		// One column with equal widths, so the children stack vertically.
		super.overlay.setLayout(new GridLayout(1, true));
	}

	/**
	 * Builds the selection row first and the annotation composite below it; the latter gets no
	 * layout here because initSecondComposite sets one each time it rebuilds.
	 */
	protected void initLayout(Composite parent) {
		// Select a type to display annotations
		initFirstComposite(parent);
		// Add, delete and update annotations
		compAnnoSelected = new Composite(parent, SWT.BORDER);
		// Stays hidden until initSecondComposite first runs with a type selected.
		compAnnoSelected.setVisible(false);
		parent.pack();
		parent.layout();
	}

	/**
	 * Create components to browse for annotation types
	 * 
	 * @param parent
	 */
	private void initFirstComposite(Composite parent) {
		// Four equal columns: label, type field, Select and Browse fill the first row in creation
		// order, and textActualSelectedType spans the whole second row.
		Composite compSelectAnnotype = new Composite(parent, SWT.BORDER);
		compSelectAnnotype.setLayout(new GridLayout(4, true));

		labelAnnotyp = new Label(compSelectAnnotype, SWT.NONE);
		labelAnnotyp.setText("Choose Type:");

		textSelectType = new Text(compSelectAnnotype, SWT.BORDER);
		textSelectType.addKeyListener(new KeyAdapter() {
			
			// Key stroke that opens the proposal popup through the ContentProposalAdapter created
			// below.
			private String KEY_PRESS = "Ctrl+Space";
			private SimpleContentProposalProvider proposalProvider;

			public void keyReleased(KeyEvent ke) {
				// The proposals are refreshed on each key release, so they match the text typed
				// so far.
				setAutoCompletion(textSelectType, textSelectType.getText());
			}

			// The first call creates the provider and attaches one adapter to the field; every
			// later call only swaps the provider's proposals, so repeated key releases never stack
			// adapters. The adapter is only a local, and later calls reach it through
			// proposalProvider.
			private void setAutoCompletion(Text text, String value) {
				try {
					ContentProposalAdapter adapter;
					adapter = null;
					String[] defaultProposals = getAllProposals(value);
					if (proposalProvider != null) {
						proposalProvider.setProposals(defaultProposals);
						return;
					}
					SimpleContentProposalProvider scp = new SimpleContentProposalProvider(defaultProposals);
					proposalProvider = scp;
					scp.setProposals(defaultProposals);
					KeyStroke ks = KeyStroke.getInstance(KEY_PRESS);
					adapter = new ContentProposalAdapter(text, new TextContentAdapter(), scp, ks, null);
					// Accepting a proposal replaces the whole field content instead of inserting
					// at the cursor.
					adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Collects the short names of all types in the editor's CAS type system, keeping only
			// those that start with the typed text; the match is case-sensitive, so "Tok" keeps
			// "Token" but not "token". A List is used, so a short name shared by types in
			// different namespaces is proposed once per type.
			private String[] getAllProposals(String text) {
				String[] proposals = new String[5];
				if (text == null || text.length() == 0) {

					Iterator<Type> typeIterator = editor.getCas().getTypeSystem().getTypeIterator();
					List<String> candidates = new ArrayList<>();

					while (typeIterator.hasNext()) {
						String shortName = typeIterator.next().getShortName();
						candidates.add(shortName);
					}

					proposals = candidates.toArray(new String[0]);

					return proposals;

				} else {
					Iterator<Type> typeIterator = editor.getCas().getTypeSystem().getTypeIterator();
					List<String> candidates = new ArrayList<>();

					while (typeIterator.hasNext()) {
						String shortName = typeIterator.next().getShortName();
						if (shortName.startsWith(text))
							candidates.add(shortName);
					}

					proposals = candidates.toArray(new String[0]);

					return proposals;
				}

			}
		});

		buttonSelect = new Button(compSelectAnnotype, SWT.PUSH);
		buttonSelect.setText(" Select ");
		buttonSelect.addSelectionListener(new SelectionListener() {

			// The old type's highlighting is turned off before the text is read, so with empty
			// text the method returns with the old type still in typSelected but no longer
			// highlighted.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disable the highlighting of the previous type
				if (typSelected != null)
					editor.changeVisibility(typSelected, false);

				String text = textSelectType.getText();

				if (text == null || text.length() == 0)
					return;

				// Search of right Type
				Iterator<Type> typeIterator = editor.getCas().getTypeSystem().getTypeIterator();
				while (typeIterator.hasNext()) {
					Type t = typeIterator.next();
					if (t.getShortName().equals(text)) {
						typSelected = t;
						// The full name is shown because different types can share one short name.
						textActualSelectedType.setText(typSelected.getName());
						// Enable the highlighting of the actual type
						editor.changeVisibility(typSelected, true);
						break;
					}
				}

			}

			// A default selection, such as Enter on the focused button, runs the same lookup.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

		});

		buttonBrowse = new Button(compSelectAnnotype, SWT.PUSH);
		buttonBrowse.setText(" Browse ");
		// Picks the type from the editor's type list and selects it as if typed
		buttonBrowse.addListener(SWT.Selection, e -> {
			AnnotationStyleEditingDialog dialog = new AnnotationStyleEditingDialog(buttonBrowse.getShell(), editor);
			if (dialog.open() == Window.OK && dialog.getSelectedType() != null) {
				textSelectType.setText(dialog.getSelectedType().getShortName());
				// Firing Select's listener with a blank event sends the dialog's choice through
				// the same short-name lookup as typed input.
				buttonSelect.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
		});

		textActualSelectedType = new Text(compSelectAnnotype, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 4;
		textActualSelectedType.setLayoutData(gridData);
		// Display only; it changes solely through Select.
		textActualSelectedType.setEditable(false);
	}

	public void renewPage() throws CASException {

	}

	@PreDestroy
	public void preDestroy() {
	}

	@Override
	@Focus
	public void onFocus() {
		super.onFocus();
	}

	@Persist
	public void save() {

	}

	/**
	 * Called when the caret was moved. It will find an annotation
	 * beneath the cursor
	 */
	public void onEditorCaretChanged(Event arg0) {
		// Check first if a type was Selected
		if (typSelected == null)
			return;

		// Search for annotation beneath cursor
		AnnotationFS selectedAnno = null;
		// Scans typSelected's annotations in index order and takes the first whose span contains
		// the caret, with both ends inclusive. Example: with annotations 5–10 and 10–15, caret
		// offset 10 lies in both, and the one starting at 5 comes first in the default
		// begin-ordered index.
		for (AnnotationFS anno : editor.getCas().getAnnotationIndex(typSelected)) {
			if (anno.getBegin() <= editor.getWidget().getCaretOffset())
				if (anno.getEnd() >= editor.getWidget().getCaretOffset()) {
					selectedAnno = anno;
					break;
				}
		}

		// Initialize the second composite
		initSecondComposite(selectedAnno);

		// Layout changed
		super.overlay.pack();
		// pack resizes the overlay to its rebuilt children before layout positions them.
		super.overlay.layout();
	}

	/**
	 * Initialize the second composite. This one will display all features of the
	 * the selected annotation. Furthermore it can be used to remove an annotation
	 * or add a new one with the currently selected type
	 * 
	 * @param selectedAnno The selected annotation (under cursor), or null if non is
	 *                     found
	 */
	private void initSecondComposite(AnnotationFS selectedAnno) {

		// Check first if a type was Selected
		if (typSelected == null)
			return;

		// Every call disposes the previous children and rebuilds them, so listeners and widget
		// data from an earlier annotation go away with them.
		compAnnoSelected.setVisible(true);
		// Three columns match each feature row: label, value field, Set button.
		compAnnoSelected.setLayout(new GridLayout(3, true));

		// Clean the Composite
		for (Control c : compAnnoSelected.getChildren()) {
			c.dispose();
		}

		// Add a delete button and adding button for annotation
		Button buttonAddAnnotation = new Button(compAnnoSelected, SWT.PUSH);
		buttonAddAnnotation.setText("Add Annotation");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		buttonAddAnnotation.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Get current selected text
				Point selection = editor.getWidget().getSelection();

				// Check if some text is selected!
				if (selection == null || selection.y - selection.x == 0) {
					// x and y are the selection's start and end offsets; no selection (null) or an
					// empty one creates nothing.
					return;
				}
				// Create and add annotation
				AnnotationFS fs = editor.getCas().createAnnotation(typSelected, selection.x, selection.y);
				addAnnotation(fs);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Button buttonRemoveAnnotation = new Button(compAnnoSelected, SWT.PUSH);
		buttonRemoveAnnotation.setText("Remove Annotation");
		// The invisible button fills the third cell of the button row, so every feature row starts
		// in the first column.
		Button imADummy = new Button(compAnnoSelected, SWT.NONE);
		imADummy.setVisible(false);

		buttonRemoveAnnotation.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Check if an annotation was found for deletion
				if (selectedAnno != null)
					removeAnnotation(selectedAnno);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// Add the Feature elements if a annotation was found
		if (selectedAnno != null) {

			// Features come from the annotation's own type, which may be a subtype of typSelected.
			List<Feature> features = selectedAnno.getType().getFeatures();
			List<Text> featureTextValues = new ArrayList<>();
			for (Feature f : features) {
				// Only primitive-range features get a row, and begin and end are skipped because
				// the regex must match the whole name.
				if (f.getRange().isPrimitive() && !f.getShortName().matches("begin|end")) {
					// Add Label with FeatureName
					Label l = new Label(compAnnoSelected, SWT.NONE);
					l.setText(f.getShortName() + " as " + f.getRange().getShortName());

					// Add Field value
					Text textFeature = new Text(compAnnoSelected, SWT.BORDER);
					// Pressing Enter writes the field back into the annotation and notifies the
					// editor. Only String and Boolean ranges are written, and Boolean.parseBoolean
					// treats "TRUE" as true and any other text, such as "yes", as false.
					textFeature.addKeyListener(new KeyListener() {

						@Override
						public void keyReleased(KeyEvent e) {
							if (e.keyCode == SWT.CR) {
								String text = textFeature.getText();
								// Read from widget data at key time; the data is set below, before
								// any key event can arrive.
								Feature f = (Feature) textFeature.getData("FEATURE");
								AnnotationFS anno = (AnnotationFS) textFeature.getData("ANNOTATION");
								setFeatureFromString(text, f, anno);
								editor.changeAnnotation(anno);

							}

						}

						private void setFeatureFromString(String text, Feature f, AnnotationFS anno) {
							if (f.getRange().getShortName().equals("String"))
								anno.setFeatureValueFromString(f, text);
							else if (f.getRange().getShortName().equals("Boolean"))
								anno.setBooleanValue(f, Boolean.parseBoolean(text));
						}

						@Override
						public void keyPressed(KeyEvent e) {
						}
					});
					textFeature.setText(getFeatureValueAsString(selectedAnno, f));
					textFeature.setData("FEATURE", f);
					textFeature.setData("ANNOTATION", selectedAnno);

					if (f.getRange().isPrimitive()) {
						// A second key listener gives the value field Ctrl+Space proposals,
						// following the same create-once pattern as the type field.
						textFeature.addKeyListener(new KeyAdapter() {
							
							private String KEY_PRESS = "Ctrl+Space";
							private SimpleContentProposalProvider proposalProvider;

							@Override
							public void keyReleased(KeyEvent ke) {
								setAutoCompletion(textFeature, textFeature.getText());
							}

							private void setAutoCompletion(Text text, String value) {
								try {
									ContentProposalAdapter adapter;
									adapter = null;
									String[] defaultProposals = getAllProposals(value);
									if (proposalProvider != null) {
										proposalProvider.setProposals(defaultProposals);
										return;
									}
									SimpleContentProposalProvider scp = new SimpleContentProposalProvider(
											defaultProposals);
									proposalProvider = scp;
									scp.setProposals(defaultProposals);
									KeyStroke ks = KeyStroke.getInstance(KEY_PRESS);
									adapter = new ContentProposalAdapter(text, new TextContentAdapter(), scp, ks,
											null);
									adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							private String[] getAllProposals(String text) {
								String[] proposals = new String[5];
								// Proposals are the distinct values of this feature across all
								// annotations of the selected type, filtered by prefix when text
								// is present. For features other than String and Boolean every
								// annotation yields the same placeholder, so that is the only proposal.
								if (text == null || text.length() == 0) {

									// A HashSet drops repeated values and leaves the order
									// undefined. For example, values "a", "b", "a" yield the two
									// proposals "a" and "b".
									Set<String> candidates = new HashSet<String>();

									for (AnnotationFS anno : editor.getCas().getAnnotationIndex(typSelected)) {
										String featureValueAsString = getFeatureValueAsString(anno,
												(Feature) textFeature.getData("FEATURE"));
										if (featureValueAsString != null)
											candidates.add(featureValueAsString);
									}

									proposals = candidates.toArray(new String[0]);

									return proposals;

								} else {
									Set<String> candidates = new HashSet<String>();

									for (AnnotationFS anno : editor.getCas().getAnnotationIndex(typSelected)) {
										String featureValueAsString = getFeatureValueAsString(anno,
												(Feature) textFeature.getData("FEATURE"));
										if (featureValueAsString != null && featureValueAsString.startsWith(text))
											candidates.add(featureValueAsString);
									}

									proposals = candidates.toArray(new String[0]);

									return proposals;
								}

							}
						});
					}

					// Add Set button
					Button setFeature = new Button(compAnnoSelected, SWT.PUSH);
					// The Set button carries its own copy of the feature and annotation, so it
					// does not depend on the field's data.
					setFeature.setData("FEATURE", f);
					setFeature.setData("ANNOTATION", selectedAnno);
					setFeature.setText(" Set ");
					setFeature.addSelectionListener(new SelectionListener() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							String text = textFeature.getText();
							Feature f = (Feature) setFeature.getData("FEATURE");
							AnnotationFS anno = (AnnotationFS) setFeature.getData("ANNOTATION");
							setFeatureFromString(text, f, anno);
						}

						// Writes the value the same way as Enter in the field, with
						// changeAnnotation called inside this helper instead of after it.
						private void setFeatureFromString(String text, Feature f, AnnotationFS anno) {
							if (f.getRange().getShortName().equals("String"))
								anno.setFeatureValueFromString(f, text);
							else if (f.getRange().getShortName().equals("Boolean"))
								anno.setBooleanValue(f, Boolean.parseBoolean(text));
							editor.changeAnnotation(anno);
						}

						// Only a plain selection applies the value.
						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
				}
			}
		}
		// Positions the rebuilt children inside the composite.
		compAnnoSelected.layout();
	}

	/**
	 * Get the value as string form
	 */
	private String getFeatureValueAsString(AnnotationFS selectedAnno, Feature f) {
		// Never returns null. A null String value becomes the text "null", a Boolean its value, and
		// any other range gets a fixed placeholder.
		if (f.getRange().getShortName().equals("String")) {
			String featureValueAsString = selectedAnno.getFeatureValueAsString(f);
			if (featureValueAsString == null)
				return "null";
			else
				return selectedAnno.getFeatureValueAsString(f);
		} else if (f.getRange().getShortName().equals("Boolean"))
			return String.valueOf(selectedAnno.getBooleanValue(f));
		else
			return "unsupported cause lazy";

	}

	private void addAnnotation(AnnotationFS fs) {
		editor.addAnnotation(fs);
	}

	/**
	 * Remove an annotation
	 * 
	 * @param selectedAnno The annotation for deletion
	 */
	private void removeAnnotation(AnnotationFS selectedAnno) {

		editor.removeAnnotation(selectedAnno);

	}

	public void initModel() {

	}

	public boolean initTypes() {
		return true;
	}

}
