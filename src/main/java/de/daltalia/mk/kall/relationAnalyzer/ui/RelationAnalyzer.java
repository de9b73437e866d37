/*
 * Shows a side panel for the relation annotation under the editor caret and lets the user set its
 * two participants and its type. On each caret move, onEditorCaretChanged finds the first
 * non-suppressed relation spanning the caret, wraps it with the named entities and POS annotations
 * it covers in an AttributeStruct, and rebuilds the panel from it; with no match a disabled
 * placeholder button is shown instead. The panel offers one button per covered entity plus a dummy
 * speaker; clicks fill the From and To slots in turn through updateRelation, and ADD writes both
 * slots and the type text back into the relation and hands it to the editor. onEditorCaretChanged
 * reads relationType, which initTypes sets.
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
import org.eclipse.swt.widgets.Text;
import org.osgi.service.event.Event;

public class RelationAnalyzer extends AEditorSubordinateViewPart {
	/**
	 * Key under which each entity and slot button stores the AnnotationFS it stands for; the
	 * selection handlers and ADD read it back from there.
	 */
	private static final String ACCORDING_NE = "ACCORDING_NE";

 /**
  * Picks the slot the next entity click fills: false means From, true means To. updateRelation
  * flips it on each click, and rebuilding the panel does not reset it, so the alternation carries
  * over to the next relation shown.
  */
 private boolean firstButtonChangedLast = false;

 private Composite compRelations;
 private Button buttonFirstNE;
 private Button buttonSecondNe;

 private Composite compAttPerson;
 private Composite compAttPersonRelation;

 private AutoCompleteField autoCompletetextType;
 private Text textType;

 /**
  * Relation currently shown; replaced only when a caret move finds a relation, and kept when none
  * is found.
  */
 private AttributeStruct struct;

 @Inject
 private static IEventBroker broker;

 @Inject
 static EPartService partService;

 @Inject
 EModelService modelService;

 /**
  * 15 point font shared by all panel widgets; it is created once in postConstruct and disposed in
  * preDestroy, so it outlives every rebuilt panel.
  */
 private Font font;

 private Type relationType;

 /**
  * Resolved by base name in initTypes from the relation type.
  */
 private Feature agensFeature;
 private Feature agens2Feature;
 private Feature relationTypeFeature;
 private Feature relationAttributeFeature;

 @Inject
 public RelationAnalyzer() {
 }


 /**
  * Übernimmt die Elternkomponente und den Part und erzeugt die Schriftart
  *
  * @param parent
  *            der übergeordnete Knoten
  * @param part
  *            der zugehörige Part
  */
 @PostConstruct
 public void postConstruct(Composite parent, MPart part) {
 		// overlay is the container that every layout method builds into and that clearLayout
 		// empties.
 		super.overlay = parent;
 		super.part = part;

 		// Stelle sicher, dass alle statischen Felder der ViewPart-Supperklasse
 		// korrekt erzeugt werden
 		super.partService = partService;
 		super.setBroker(broker);

 		// Display.getCurrent returns null off the UI thread, so this must run on the UI thread.
 		font = new Font(Display.getCurrent(), new FontData("Segoe UI", 15, SWT.NORMAL));
 }

 @PreDestroy
 public void preDestroy() {
  // The guard keeps a second call, or a call before postConstruct, from failing on a null or
  // already disposed font.
  if (font != null && !font.isDisposed())
   font.dispose();
 }

 @Override
 @Focus
 public void onFocus() {
     super.onFocus();
 }

 /**
  * Initialisiert das Layout des ViewParts
  *
  * @param parent
  *            die Elternkomponente
  */
 @Override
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

 /**
  * Persistenz-Methode (leer)
  */
 @Persist
 public void save() {
 }

 @Override
 public void onEditorCaretChanged(Event event){
  // The broker event carries the caret offset as an Integer under IEventBroker.DATA.
  int caretOffset = (Integer) event.getProperty(IEventBroker.DATA);

  AttributeStruct offsetStruct = null;

  // Relations are visited in index order, so with overlapping relations the first one in that
  // order wins.
  for (AnnotationFS rel : editor.getCas().getAnnotationIndex(relationType)){
   if (editor.isSurpressed(rel))
    continue;

   // Both bounds are inclusive: for a relation spanning 10 to 20, caret offsets 10 through 20 all
   // match, including the position just after its last character.
   if (rel.getBegin() <= caretOffset && rel.getEnd() >= caretOffset){
    Util_impl util = new Util_impl(rel.getCAS());

    // The struct holds the relation together with the named entities and POS annotations that lie
    // inside its span.
    offsetStruct = new AttributeStruct(rel, util.getCovered(rel, util.getNamedEntityType()), util.getCovered(rel, util.getPOSType()), util.getCas());
    break;
   }
  }

  clearLayout();

  if (offsetStruct != null ){
   struct = offsetStruct;

   // Any background image on the overlay is cleared before the relation panel is built.
   overlay.setBackgroundImage(null);

   resetLayout();
  } else {
   clearLayout();

   initDummyLayout();

   overlay.layout();
  }
 }

 @Override
 public void initModel() {
  // nothing to be done here
 }

 @Override
 public boolean initTypes() {
  System.out.println("init types");

  // Looked up by its full type name; the four features below are then resolved by base name on
  // that type.
  relationType = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Relation");

  agensFeature = relationType.getFeatureByBaseName("Agens");
  agens2Feature = relationType.getFeatureByBaseName("Agens2");
  relationTypeFeature = relationType.getFeatureByBaseName("Type");
  relationAttributeFeature = relationType.getFeatureByBaseName("Attribut");

  // Always reports success; a missing type or feature is not detected here.
  return true;
 }

 private void initDummyLayout(){
  Button bDummy = new Button(super.overlay, SWT.PUSH);
  bDummy.setLayoutData(new GridData(GridData.FILL_BOTH));
  bDummy.setText("Select a Relation...");
  bDummy.setEnabled(false);
  // Each placeholder gets its own 30 point bold font, which the dispose listener frees together
  // with the button.
  Font boldFont = new Font(Display.getCurrent(), new FontData("Segoe UI", 30, SWT.BOLD));
  bDummy.setFont(boldFont);
  bDummy.addDisposeListener(e -> boldFont.dispose());

  Color white = new Color(Display.getCurrent(), new RGB(255, 255, 255));

  bDummy.setBackground(white);

  white.dispose();
 }

 private void resetLayout(){
  clearLayout();
  initRelationComposite();
  overlay.layout();
 }

 private void initRelationComposite(){
  compRelations = new Composite(overlay, SWT.BORDER);
  compRelations.setLayout(new GridLayout(1, true));
  compRelations.setLayoutData(new GridData(GridData.FILL_BOTH));

  // Without a struct only the empty bordered composite remains.
  if (struct == null){
   return;
  }

  compAttPerson = new Composite(compRelations, SWT.NONE);
  // One column per covered entity plus one for the dummy speaker, so all entity buttons share one
  // row; for 3 entities the grid has 4 columns.
  compAttPerson.setLayout(new GridLayout(struct.getCoveredNEs().size() + 1, false));
  compAttPerson.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

  compAttPersonRelation = new Composite(compRelations, SWT.NONE);
  // Seven columns hold exactly the From label, From button, To label, To button, Type label, type
  // field and ADD button in one row.
  compAttPersonRelation.setLayout(new GridLayout(7, false));
  compAttPersonRelation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

  // invisible placeholders spanning the whole first row
  GridData gdDummy = new GridData();
  // Both hidden buttons share this GridData; each spans all seven columns and so takes a full row
  // above the controls.
  gdDummy.horizontalSpan = 7;

  Button dummy1 = new Button(compAttPersonRelation, SWT.PUSH);
  dummy1.setVisible(false);
  dummy1.setLayoutData(gdDummy);

  Button dummy2 = new Button(compAttPersonRelation, SWT.PUSH);
  dummy2.setVisible(false);
  dummy2.setLayoutData(gdDummy);

  for (AnnotationFS ne : struct.getCoveredNEs()){
   Button bNE = new Button(compAttPerson, SWT.PUSH);
   bNE.setFont(font);
   bNE.setText(ne.getCoveredText());
   // The button keeps its entity so the click handler can pass it to updateRelation.
   bNE.setData(ACCORDING_NE, ne);
   bNE.addSelectionListener(new SelectionAdapter() {
    @Override
    public void widgetSelected(SelectionEvent e) {
     updateRelation((AnnotationFS)bNE.getData(ACCORDING_NE));
    }
   });
  }

  Button bDummySpeaker = new Button(compAttPerson, SWT.PUSH);
  bDummySpeaker.setFont(font);
  bDummySpeaker.setText("Dummy-Speaker");
  // Each rebuild creates a new entity annotation spanning 0 to 1 whose entity feature is set to
  // DummySpeaker; the code does not add it to the indexes. Any entity spanning exactly 0 to 1 is
  // later shown by that feature value instead of its covered text.
  AnnotationFS dummyNe = struct.getCas().createAnnotation(struct.getUtil().getNamedEntityType(), 0, 1);
  dummyNe.setFeatureValueFromString(struct.getUtil().getNeFeatureType(), "DummySpeaker");
  bDummySpeaker.setData(ACCORDING_NE, dummyNe);
  bDummySpeaker.addSelectionListener(new SelectionListener() {

   @Override
   public void widgetSelected(SelectionEvent e) {
    updateRelation((AnnotationFS)bDummySpeaker.getData(ACCORDING_NE));
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e) {

   }
  });

  Label labelFrom = new Label(compAttPersonRelation, SWT.NONE);
  labelFrom.setAlignment(SWT.CENTER);
  labelFrom.setText("From:");
  labelFrom.setFont(font);
  final Util_impl util = new Util_impl(struct.getCas());

  buttonFirstNE = new Button(compAttPersonRelation, SWT.PUSH);
  buttonFirstNE.setFont(font);

  AnnotationFS neAgens = (AnnotationFS) struct.getRelationAnno().getFeatureValue(util.getRelationAgensFeature());
  AnnotationFS neAgens2 = (AnnotationFS) struct.getRelationAnno().getFeatureValue(util.getRelationAgens2Feature());
  String type = struct.getRelationAnno().getFeatureValueAsString(util.getRelationTypeFeature());

  buttonFirstNE.setData(ACCORDING_NE, neAgens);
  // Display rule shared with updateRelation: null shows a placeholder, a span of 0 to 1 shows the
  // entity feature value, anything else shows the covered text.
  if (neAgens == null)
   buttonFirstNE.setText(" FROM ");
  else if (neAgens.getBegin() == 0 && neAgens.getEnd() == 1)
   buttonFirstNE.setText(neAgens.getFeatureValueAsString(struct.getUtil().getNeFeatureType()));
  else{
   buttonFirstNE.setText(neAgens.getCoveredText());
   buttonFirstNE.setData(ACCORDING_NE, neAgens);
  }
  // The slot buttons only display the choice; they are filled by clicking entity buttons, not by
  // clicking them directly.
  buttonFirstNE.setEnabled(false);

  Label labelTo = new Label(compAttPersonRelation, SWT.NONE);
  labelTo.setAlignment(SWT.CENTER);
  labelTo.setText("To:");
  labelTo.setFont(font);
  buttonSecondNe = new Button(compAttPersonRelation, SWT.PUSH);

  buttonSecondNe.setData(ACCORDING_NE, neAgens2);
  if (neAgens2 == null)
   buttonSecondNe.setText(" TO ");
  else if (neAgens2.getBegin() == 0 && neAgens2.getEnd() == 1)
   buttonSecondNe.setText(neAgens2.getFeatureValueAsString(struct.getUtil().getNeFeatureType()));
  else{
   buttonSecondNe.setText(neAgens2.getCoveredText());
   buttonSecondNe.setData(ACCORDING_NE, neAgens2);
  }

  buttonSecondNe.setEnabled(false);
  buttonSecondNe.setFont(font);

  Label labelType = new Label(compAttPersonRelation, SWT.NONE);
  labelType.setAlignment(SWT.CENTER);
  labelType.setText("Type:");
  labelType.setFont(font);

  textType = new Text(compAttPersonRelation, SWT.BORDER);
  textType.setFont(font);
  textType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
  // The proposal list is empty, so the field gives no suggestions as written.
  autoCompletetextType = new AutoCompleteField(textType, new TextContentAdapter(), new String[0]);

  if (type != null)
   textType.setText(type);

  Button buttonAdd = new Button(compAttPersonRelation, SWT.PUSH);
  buttonAdd.setFont(font);
  buttonAdd.setText("ADD");
  buttonAdd.addSelectionListener(new SelectionAdapter() {
   @Override
   public void widgetSelected(SelectionEvent e) {
    Util_impl util = new Util_impl(struct.getCas());

    AnnotationFS rel = struct.getRelationAnno();

    // A slot never filled still holds the relation's old value, or null, and that value is written
    // back.
    rel.setFeatureValue(util.getRelationAgensFeature(), (AnnotationFS)buttonFirstNE.getData(ACCORDING_NE));
    rel.setFeatureValue(util.getRelationAgens2Feature(), (AnnotationFS)buttonSecondNe.getData(ACCORDING_NE));
    rel.setFeatureValueFromString(util.getRelationTypeFeature(), textType.getText());

    AnnotationFS attribute = (AnnotationFS) rel.getFeatureValue(util.getRelationAttributeFeature());
    if (attribute != null){
     // The attribute annotation is only removed from the indexes; the relation's feature is not
     // cleared here.
     struct.getCas().removeFsFromIndexes(attribute);
    }

    // Passes the changed relation to the editor after all its features are set.
    editor.changeAnnotation(rel);
   }
  });

  compAttPersonRelation.pack();
  compAttPersonRelation.layout();
  compRelations.layout();
 }

 private void clearLayout(){
  // Disposing every overlay child also disposes nested composites and the placeholder button,
  // which frees its bold font through its dispose listener.
  for (Control c : overlay.getChildren()){
   c.dispose();
  }
 }

 private void updateRelation(AnnotationFS ne){
  // Clicks alternate between slots: clicking entities A, B, then C sets From to A, To to B, then
  // From to C.
  if (firstButtonChangedLast){
   if (ne.getBegin() == 0 && ne.getEnd() == 1)
    buttonSecondNe.setText(ne.getFeatureValueAsString(struct.getUtil().getNeFeatureType()));
   else
    buttonSecondNe.setText(ne.getCoveredText());
   firstButtonChangedLast = false;
   buttonSecondNe.setData(ACCORDING_NE, ne);
  } else {
   firstButtonChangedLast = true;

   if (ne.getBegin() == 0 && ne.getEnd() == 1)
    buttonFirstNE.setText(ne.getFeatureValueAsString(struct.getUtil().getNeFeatureType()));
   else
    buttonFirstNE.setText(ne.getCoveredText());

   buttonFirstNE.setData(ACCORDING_NE, ne);
  }
  // Packing and relayout resize the row to fit the new button text.
  compAttPersonRelation.pack();
  compAttPersonRelation.layout();
  compRelations.layout();
 }
}
