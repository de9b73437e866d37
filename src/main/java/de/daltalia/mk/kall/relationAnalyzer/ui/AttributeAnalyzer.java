/*
 * Shows, for the Relation annotation under the editor caret, its covered named entities as buttons
 * and lets the user set an attribute span and type on it. onEditorCaretChanged finds the first
 * unsuppressed relation spanning the caret and wraps it in an AttributeStruct. It then rebuilds
 * the overlay, or shows a disabled placeholder when nothing matches. Selecting an entity button
 * builds a row of From/To spinners, a type field and an ADD button. Spinner changes replace the
 * relation's attribute span annotation, and ADD writes the entity and type into the relation.
 * initTypes must run before any caret event, because relationType is looked up there.
 */
package de.daltalia.mk.kall.relationAnalyzer.ui;

import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.event.Event;

/**
 * Overlay for the representation and creation of attributes.
 */
public class AttributeAnalyzer extends AEditorSubordinateViewPart {

	// Class
	private static final String ACCORDING_NE = "ACCORDING_NE";
	
	// Model
	private AttributeStruct struct;
	
	// Layout
	private Composite compAttributes;

	/**
	 * Injected broker, handed to the superclass in postConstruct.
	 */
	@Inject
	IEventBroker broker;
	/**
	 * Holds one push button per covered named entity; its children are scanned to preselect and to
	 * reset highlighting.
	 */
	private Composite compAttPerson;
	/**
	 * Holds the 7-column attribute row, which is rebuilt from scratch on every entity selection.
	 */
	private Composite compAttPersonSpecific;
	private Text textType;
	/**
	 * Both spinners are fields so that each one's listener can read the other's current value.
	 */
	private Spinner spinnerAttFrom;
	private Spinner spinnerAttTo;
	private AutoCompleteField autoCompletetextType;
	
	/**
	 * Static injection target; postConstruct copies it into the superclass field.
	 */
	@Inject
	static EPartService partService;
	@Inject
	EModelService modelService;
	/**
	 * Created in postConstruct and disposed in preDestroy; shared by entity buttons, labels,
	 * spinners, type field and ADD button.
	 */
	private Font font;

	// Typesystem
	private Type relationType;
	/**
	 * These features, like relationType, are filled by initTypes.
	 */
	private Feature agensFeature;
	private Feature agens2Feature;
	private Feature relationTypeFeature;
	private Feature relationAttributeFeature;
	
	
	@Inject
	public AttributeAnalyzer() {
	}

	@PostConstruct
	public void postConstruct(Composite parent, MPart part) {
		// Wires the overlay, part, part service and broker into the superclass before any layout
		// is built on the overlay.
		super.overlay = parent;
		super.part = part;
		super.partService = AttributeAnalyzer.partService;
		super.setBroker(broker);
		
		font = new Font(Display.getCurrent(), new FontData("Segoe UI", 15, SWT.NORMAL));
	}

	@PreDestroy
	public void preDestroy() {
		// Checks isDisposed so that a second preDestroy call does not dispose the font twice.
		if (font != null && !font.isDisposed())
			font.dispose();
	}

	@Override
	@Focus
	public void onFocus() {
		super.onFocus();
	}

	/**
	 * Shows the placeholder layout
	 */
	public void initLayout(Composite parent) {
		initDummyLayout();
	}

	public AnnotationEditorWidget getEditor() {
		return editor;
	}

	public void setEditor(AnnotationEditorWidget editor) {
		this.editor = editor;
	}

	public void renewPage() {
	}

	@Persist
	public void save() {
	}

	public void onEditorCaretChanged(Event event) {
		// Reads the caret offset from the event's DATA property, which must hold an Integer.
		int caretOffset = (Integer) event.getProperty(IEventBroker.DATA);
		AttributeStruct offsetStruct = null;
		for (AnnotationFS rel : editor.getCas().getAnnotationIndex(relationType)) {
			// Both ends are inclusive, so caret 10 matches a relation spanning 5..10 as well as
			// one spanning 10..14; the break keeps only the first match in index order.
			if (!editor.isSurpressed(rel) && rel.getBegin() <= caretOffset && rel.getEnd() >= caretOffset) {
				Util_impl util = new Util_impl(rel.getCAS());

				offsetStruct = new AttributeStruct(rel, util.getCovered(rel, util.getNamedEntityType()), util
						.getCovered(rel, util.getPOSType()), util.getCas());
				break;
			}
		}
		
		// Both branches start from an empty overlay.
		clearLayout();
		if (offsetStruct != null) {
			this.struct = offsetStruct;
			// Drops any background image before the attribute controls are shown.
			overlay.setBackgroundImage(null);
			// Builds the entity buttons and attribute row for the new struct.
			resetLayout();
		} else {
			clearLayout();
			// No relation at the caret, so the disabled "Select a Relation..." placeholder is
			// shown instead.
			initDummyLayout();
			overlay.layout();
		}
		
	}

	public void initModel() {
		
	}

	public boolean initTypes() {
		System.out.println("init types");
		// Resolves the relation type by its full name; if the type system lacks it, getType
		// returns null and the next line throws NullPointerException. The method always returns
		// true.
		relationType = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Relation");
		agensFeature = relationType.getFeatureByBaseName("Agens");
		agens2Feature = relationType.getFeatureByBaseName("Agens2");
		relationTypeFeature = relationType.getFeatureByBaseName("Type");
		relationAttributeFeature = relationType.getFeatureByBaseName("Attribut");

		return true;
	}

	/**
	 * The placeholder owns its bold font and frees it in a dispose listener, which fires when
	 * clearLayout disposes the overlay's children.
	 */
	private void initDummyLayout() {
		Button bDummy = new Button(overlay, SWT.PUSH);

		bDummy.setLayoutData(new GridData(GridData.FILL_BOTH));
		bDummy.setText("Select a Relation...");
		bDummy.setEnabled(false);
		final Font boldFont = new Font(Display.getCurrent(), new FontData("Segoe UI", 30, SWT.BOLD));
		bDummy.setFont(boldFont);
		bDummy.addListener(SWT.Dispose, new org.eclipse.swt.widgets.Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event e) {
				boldFont.dispose();
			}
		});
		Color white = new Color(Display.getCurrent(), new RGB(255, 255, 255));
		bDummy.setBackground(white);
		white.dispose();
    }

	/**
	 * Rebuilds the overlays-GUI after resetting
	 */
	private void resetLayout() {
		// Clears again, because this method is also the only path that builds the attribute
		// composite.
		clearLayout();
		initAttributeComposite();
		overlay.layout();
	}

	
	/**
	 * Initialize the layout of the attribute analysis
	 */
	private void initAttributeComposite() {
		// init main layout
		compAttributes = new Composite(overlay, SWT.BORDER);

		// Grid the first two compositions
		compAttributes.setLayout(new GridLayout(1, true));
		// With no struct, only the empty bordered composite is left.
		compAttributes.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (struct == null)
			return;

		// Composite for named entity layout
		compAttPerson = new Composite(compAttributes, SWT.NONE);
		// One column per covered entity puts all entity buttons in a single row.
		compAttPerson.setLayout(new GridLayout(struct.getCoveredNEs().size(), false));
		compAttPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Composite for attribute specific layout
		compAttPersonSpecific = new Composite(compAttributes, SWT.NONE);
		// Seven columns fit the attribute row exactly: From label, from spinner, To label, to
		// spinner, Type label, type field, ADD button.
		compAttPersonSpecific.setLayout(new GridLayout(7, false));
		compAttPersonSpecific.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Set up buttons for named entities
		// The color of the button should be changed if the person was recently selected. This is reseted to default
		// when the focus switches
		for (AnnotationFS ne : struct.getCoveredNEs()) {
			// Final so that both listeners can capture it; the ACCORDING_NE data ties the button
			// to its entity for the preselection loop below.
			final Button bNE = new Button(compAttPerson, SWT.PUSH);
			bNE.setText(ne.getCoveredText());
			bNE.setData(ACCORDING_NE, ne);
			bNE.setFont(font);
			bNE.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reset attribute composite
					for (Control c : compAttPersonSpecific.getChildren()) {
						// Disposing the previous row stops rows from stacking when the user
						// switches between entities.
						c.dispose();
					}
					// The two invisible buttons each span all 7 columns, so they take up the first
					// two grid rows and the attribute controls start on the third.
					GridData gdDummy = new GridData();
					gdDummy.horizontalSpan = 7;
					Button dummy1 = new Button(compAttPersonSpecific, SWT.PUSH);
					dummy1.setVisible(false);
					dummy1.setLayoutData(gdDummy);
					Button dummy2 = new Button(compAttPersonSpecific, SWT.PUSH);
					dummy2.setVisible(false);
					dummy2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 7, 1));

					new Util_impl(struct.getCas());
					// Builds the attribute row for the entity stored on the clicked button.
					addNewAttributeLine((AnnotationFS) bNE.getData(ACCORDING_NE));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}

			});
			
			/** highlight person button*/
			bNE.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
				}

				@Override
				public void focusGained(FocusEvent e) {
					// Reset the background of all buttons
					for(Control c: compAttPerson.getChildren()){
						// A null background restores the default, so only the focused entity
						// button stays highlighted.
						c.setBackground(null);
					}
					Color color = new Color(Display.getCurrent(), new RGB(255, 0, 0));
					bNE.setBackground(color);
					color.dispose();
				}

			});
            
		}

		// The relation counts as an attribute only when Agens and Agens2 begin at the same offset.
		// In that case the entity button starting at the Agens offset is focused and selected,
		// matching by begin offset rather than by object identity.
		AnnotationFS selectedNE = struct.getSelectedNE();
		if(selectedNE != null && struct.isAttribute()){
			for (Control c : compAttPerson.getChildren()) {
				Object data = c.getData(ACCORDING_NE);
				if(data != null && data instanceof AnnotationFS){
					AnnotationFS ne = (AnnotationFS) data;
					if (ne.getBegin()==selectedNE.getBegin()) {
						c.setFocus();
						// Firing SWT.Selection runs widgetSelected, which builds the attribute
						// row. setFocus has already triggered focusGained, which highlights the
						// button.
						c.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                        
					}
				}
				
			}
		} else if(selectedNE == null && compAttPerson.getChildren().length==1){
			compAttPerson.getChildren()[0].setFocus();
			compAttPerson.getChildren()[0].notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		}
			
		// Pack first so the row takes its preferred size, then lay out the child and the parent
		// composite.
		compAttPersonSpecific.pack();
		compAttPersonSpecific.layout();
		compAttributes.layout();
		
	}

	/**
	 * Remove all elements from the overlay
	 */
	private void clearLayout() {
        // Disposes every overlay child, including the placeholder, whose dispose listener frees
        // its bold font.
        for (Control c : overlay.getChildren())
            c.dispose();
    }

	

	/**
	 * Adds new layout, starting from the person from the AnnotationFS annotationFS
	 * 
	 * @param annotationFS
	 *            AnnotationFS of the Agens 1 person
	 */
	private void addNewAttributeLine(AnnotationFS annotationFS) {
		
		// Without a stored attribute these are "1" and the token count. If the stored span's edge
		// matches no token edge, a value is null and the Integer.parseInt calls below throw
		// NumberFormatException.
		String from = struct.getFromWordIndex();
		String to = struct.getToWordIndex();
		String selectedType =struct.getType();

		// Runs before any user input. Merely selecting an entity therefore replaces the attribute
		// annotation with a fresh one over the same span; with 4 tokens and no attribute, the new
		// span covers tokens 1..4.
		updateAttributeAnnotation(from, to);

		// Add a selectable label to choose the word span
		Label labelAttributeFrom = new Label(compAttPersonSpecific, SWT.NONE);
		labelAttributeFrom.setText("From:");
		labelAttributeFrom.setFont(font);

		spinnerAttFrom = new Spinner(compAttPersonSpecific, SWT.BORDER);
		spinnerAttFrom.setFont(font);
		spinnerAttFrom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		spinnerAttFrom.setSelection(Integer.parseInt(from));
		spinnerAttFrom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The span is kept only for 1 <= from <= to. With to at 3 and from turned to 4,
				// the spinner shows 4 but the annotation keeps its old span.
				String fromS = spinnerAttFrom.getText();
				int toInt = Integer.parseInt(spinnerAttTo.getText());
				if (fromS.isEmpty())
					return;
				
				try {
					int fromInt = Integer.parseInt(fromS);
					if (fromInt <= 0 || fromInt>toInt)
						return;
					updateAttributeAnnotation(fromS, spinnerAttTo.getText());
				} catch (NumberFormatException exc) {
					exc.printStackTrace();
				}
			}

		});

		Label labelAttributeTo = new Label(compAttPersonSpecific, SWT.NONE);
		labelAttributeTo.setText("To:");
		labelAttributeTo.setFont(font);

		spinnerAttTo = new Spinner(compAttPersonSpecific, SWT.BORDER);
		spinnerAttTo.setFont(font);
		spinnerAttTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		spinnerAttTo.setSelection(Integer.parseInt(to));
		spinnerAttTo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The span is kept only for from <= to <= the number of covered tokens. With 5
				// tokens, turning to up to 6 leaves the annotation unchanged.
				String to = spinnerAttTo.getText();
				int fromInt = Integer.parseInt(spinnerAttFrom.getText());
				if (to.isEmpty())
					return;
				try {
					int toInt = Integer.parseInt(to);
					if (toInt < fromInt || toInt > struct.getCoveredTokens().size())
						return;
					updateAttributeAnnotation(spinnerAttFrom.getText(), to);
				} catch (NumberFormatException exc) {
					exc.printStackTrace();
				}
			}
		});

		// Add the type of the attribute
		Label labelType = new Label(compAttPersonSpecific, SWT.NONE);
		labelType.setText("Type:");
		labelType.setAlignment(SWT.CENTER);
		labelType.setFont(font);

		textType = new Text(compAttPersonSpecific, SWT.BORDER);
		textType.setFont(font);
		textType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The proposal list is empty, so the field offers no completions.
		autoCompletetextType = new AutoCompleteField(textType, new TextContentAdapter(), new String[] {});

		// Prefills the relation's current type; getType returns "" when it is unset.
		if (!selectedType.isEmpty())
			textType.setText(selectedType);

		// Add a create button
		Button buttonAdd = new Button(compAttPersonSpecific, SWT.PUSH);
		buttonAdd.setText("ADD");
		buttonAdd.setFont(font);
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes the same entity into both Agens and Agens2, which is what isAttribute
				// checks, so the next rebuild preselects this entity. The attribute span is not
				// touched here, because the spinners already set it.
				Util_impl util = new Util_impl(struct.getCas());
				AnnotationFS rel = struct.getRelationAnno();
				rel.setFeatureValue(util.getRelationAgensFeature(), annotationFS);
				rel.setFeatureValue(util.getRelationAgens2Feature(), annotationFS);
				rel.setFeatureValueFromString(util.getRelationTypeFeature(), textType.getText());
				editor.changeAnnotation(rel);
			}
		});

		// Repaint the composites
		compAttPersonSpecific.pack();
		compAttPersonSpecific.layout();
		compAttributes.layout();
        
	}

	/**
	 * Creates or updates the expression attribute
	 * 
	 * @param from
	 *            1-based index of the first covered token of the attribute expression
	 * @param to
	 *            1-based index of the last covered token of the attribute expression
	 */
	private void updateAttributeAnnotation(String from, String to) {		
		
		// Remove existing attribute
		AnnotationFS att = (AnnotationFS) struct.getRelationAnno().getFeatureValue(
				struct.getUtil().getRelationAttributeFeature());
		// The old span leaves the indexes before its replacement is added, so the relation never
		// has two attribute spans in the index.
		if (att != null)
			struct.getCas().removeFsFromIndexes(att);

		// Set a new Annotation
		int fromIndex = struct.getCoveredTokens().get(Integer.parseInt(from) - 1).getBegin();
		int toIndex = struct.getCoveredTokens().get(Integer.parseInt(to) - 1).getEnd();
		AnnotationFS attSpan = struct.getCas().createAnnotation(struct.getUtil().getAttSpanType(),
				fromIndex, toIndex);
		struct.getCas().addFsToIndexes(attSpan);
		// The new span is linked to the relation and then passed to editor.changeAnnotation.
		struct.getRelationAnno().setFeatureValue(struct.getUtil().getRelationAttributeFeature(), attSpan);
		editor.changeAnnotation(attSpan);
	}

}
