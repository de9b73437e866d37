/*
 * An Eclipse e4 view that sits beside an annotation editor and works on the editor's UIMA CAS. It
 * lets the user create, load and save a terminology (an OWL ontology wrapped in IEOntology) and
 * shows it in a tree. It runs the extraction algorithm over an expanded copy of that terminology
 * and marks each system relation as TP or FP against the gold relations. initTypes builds util and
 * must run before the Create Relation and Apply buttons are used, since both read util. initLayout
 * rebuilds the widgets, while the ontology field outlives a rebuild and is pushed back into the
 * new tree.
 */
package de.daltalia.mk.athen.medie.owl.view;

import de.daltalia.dw.ie.algorithm.IMedicalInformationExtractionAlgorithm;
import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm;
import de.daltalia.kalimachos.coref.paintingStrategies.BracketDrawingStrategy;
import de.daltalia.mk.athen.medie.owl.evaluation.EvaluationComposite;
import de.daltalia.mk.athen.medie.owl.view.widget.IEOntologyTreeComposite;
import de.daltalia.mk.athen.medie.owl.viewdialog.RelationCreationDialog;
import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.MedIEViewEntityDrawingStrategy;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.MedIEViewRelationDrawingStrategy;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

public class MedIEOWLView extends AEditorSubordinateViewPart {

	@Inject
	static EPartService partService;
	
	/**
	 * Created terminologies get this base followed by the typed name, so the name "cardio" becomes
	 * this string with "cardio" appended.
	 */
	public static final String ONTOLOGY_BASE_IRI = "http://www.semanticweb.org/daltalia/athen/medOntologies/";

	@Inject static IEventBroker broker;
	
	@Inject
	public MedIEOWLView() {
	}
	private String segmentTypeS = "de.daltalia.dw.segmentation.Segment";
	private String segmentTypeStop = "de.daltalia.dw.segmentation.SegmentStop";
	
	/**
	 * Static, so every instance of this view shares the same algorithm object.
	 */
	public static IMedicalInformationExtractionAlgorithm ieAlgorithm = new SimpleIEAlgorithm();
	
	private Button buttonCreateTerminology;
	private Button buttonLoadTerminology;
	private Button buttonSaveTerminology;
	private Button buttonApplyTerminology;
	private Button buttonUseAutosave;
	private Button buttonCreateRelation;
	
	private IEOntologyTreeComposite tree;
	/**
	 * The path of the last loaded file or save-dialog result; the autosave task returns early
	 * while it is null.
	 */
	private String openedTerminologyPath;
	/**
	 * Built from the editor's CAS in initTypes and null before that, so every handler that uses it
	 * depends on initTypes having run.
	 */
	private Util_impl util;
	
	private Timer autoSaveTimer;
	private TimerTask autoSaveTask;
	
	/**
	 * Non-null only while the evaluation window is open; its dispose listener sets it back to null
	 * so the next click opens a new window.
	 */
	private Shell evaluationShell;
	
	/**
	 * The terminology being edited; null until one is created or loaded.
	 */
	private IEOntology ontology;
	
	@PostConstruct
	public void postConstruct (Composite parent, MPart part)
	{
		// Provide UI in the "main" composite
		super.overlay = parent;
		// The injected static services are copied into the superclass fields here, and parent
		// becomes the overlay that renewPage lays out again.
		super.partService = MedIEOWLView.partService;
		super.setBroker(MedIEOWLView.broker);
		super.part = part;
	}
	
	@PreDestroy
	public void preDestroy ()
	{
		
	}
	
	@Focus
	@Override
	public void onFocus() {
		super.onFocus();
		
		// The tree is disposed when the page is rebuilt, so the ontology is only pushed into a
		// tree that is still alive.
		if (ontology != null && !tree.isDisposed()){
			tree.setOntology(ontology);
			renewPage();
		}
	}
	
	@Persist
	public void save() {
	}
	
	@Override
	public void initModel() {
	}
	
	@Override
	public boolean initTypes() {

		Type segmentType = this.editor.getCas().getTypeSystem().getType(segmentTypeS);
		
		// Created before any type getter below is called; each getter reads the types of this
		// editor's CAS.
		util = new Util_impl(editor.getCas());
		
		// make types visible
				editor.changeVisibility(util.getIEEntityGoldType(), true);
		editor.changeVisibility(util.getIERelationGoldType(), true);
		editor.changeVisibility(segmentType, true);
		editor.changeVisibility(util.getIEEntitySystemType(), true);
				editor.changeVisibility(util.getIERelationSystemType(), true);
		// relation layers
				editor.changeLayer(util.getIERelationGoldType(), 1);
				// Gold relations go on layer 1 and system relations on layer 2, so both sets are
				// drawn separately over the same text.
				editor.changeLayer(util.getIERelationSystemType(), 2);
		
		// segment bracket style
		StyleRange srSeg = new StyleRange();
		srSeg.background = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
		
		AnnoStyle bracketSegmentStyle = new AnnoStyle(			
				new BracketDrawingStrategy(srSeg),
				srSeg);
		editor.changeStyle(segmentType, bracketSegmentStyle);
		
		// gold entity style
		// dark yellow
		StyleRange rangeTempAtt = new StyleRange();
		// Gold entities are dark yellow and system entities are green; gold and system relations
		// share the same yellow background.
		rangeTempAtt.background = new Color(overlay.getDisplay(), 156, 151, 17);
				
		AnnoStyle styleTempAtt = new AnnoStyle(
				new MedIEViewEntityDrawingStrategy(rangeTempAtt),
				rangeTempAtt);
				

		editor.changeStyle(util.getIEEntityGoldType(), styleTempAtt);
		
		// gold relation style
		StyleRange rangeIERel = new StyleRange();
		rangeIERel.background = new Color(overlay.getDisplay(), 156, 151, 17);
		

		AnnoStyle styleIERel = new AnnoStyle(
				new MedIEViewRelationDrawingStrategy(
						rangeIERel,
						util.getIERelationGoldEntityFromFeature(),
						util.getIERelationGoldEntityToFeature(),
						util.getIERelationGoldLabelFeature()),
				rangeIERel);

				

		editor.changeStyle(util.getIERelationGoldType(), styleIERel);
		
		
		// system entity style
		StyleRange rangeTempIESystem = new StyleRange();
		rangeTempIESystem.background = new Color(overlay.getDisplay(), 66, 217, 44);
		
		AnnoStyle styleTempIESystem= new AnnoStyle(
				new MedIEViewEntityDrawingStrategy(rangeTempIESystem),
				rangeTempIESystem);
				

		editor.changeStyle(util.getIEEntitySystemType(), styleTempIESystem);
		
		// system relation style
		StyleRange rangeIERelSystem = new StyleRange();
		// System relations draw their DisplayLabel feature, because applyExtractionAlgorithm
		// overwrites their label feature with TP or FP.
		Feature displayLabel = util.getIERelationSystemType().getFeatureByBaseName("DisplayLabel");
		rangeIERelSystem.background = new Color(overlay.getDisplay(), 156, 151, 17);
		

		AnnoStyle styleIERelSystem = new AnnoStyle(
				new MedIEViewRelationDrawingStrategy(
						rangeIERelSystem,
						util.getIERelationSystemEntityFromFeature(),
						util.getIERelationSystemEntityToFeature(), displayLabel),
				rangeIERelSystem);

				

		editor.changeStyle(util.getIERelationSystemType(), styleIERelSystem);
		
		return true;
	}

	@Override
	protected void initLayout(Composite parent) {
		// With three columns, the seven button and checkbox widgets fill rows of 3, 3 and 1, and
		// the tree gets its own row below them.
		parent.setLayout(new GridLayout(3,false));
		

		GridData gd = new GridData(GridData.FILL_BOTH);
		parent.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		// This second call replaces the first, so the parent ends up with FILL_BOTH.
		parent.setLayoutData(gd);
		
		initButtonComposite(parent);
		
		System.out.println(tree);
		tree = new IEOntologyTreeComposite(parent, SWT.NONE, editor);
		
		GridData gdTree = new GridData(GridData.FILL_BOTH);
		gdTree.horizontalSpan = 3;
		tree.setLayoutData(gdTree);
		
		// The ontology survives a rebuild of the page, so it is shown again in the new tree.
		if (ontology != null){
			tree.setOntology(ontology);
			renewPage();
		}
	}
	
	private void initButtonComposite(final Composite parent){
		
		buttonCreateTerminology = new Button(parent, SWT.PUSH);
		buttonCreateTerminology.setText("Create Terminology");
		
		buttonCreateTerminology.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e){
				// The validator is null, so an empty name is accepted and yields the base IRI
				// alone.
				InputDialog dlg = new InputDialog(
						Display.getCurrent().getActiveShell(),
						"",
						"Enter a terminology name",
						"",
						null);
				
				if (dlg.open() == Dialog.OK){
					String ontIri = ONTOLOGY_BASE_IRI + dlg.getValue();
					
					OWLOntology ont = OWLUtil.createMedOntology(ontIri);
					// If creation returns null, the previous ontology stays in place.
					if (ont != null){
						ontology = new IEOntology(ont);
						updateOntology();
					}
				}
			}
		});
		
		buttonLoadTerminology = new Button(parent, SWT.PUSH);
		buttonLoadTerminology.setText("Load Terminology");
		
		buttonLoadTerminology.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e){
				FileDialog dlg = new FileDialog(parent.getShell(), SWT.OPEN);
				dlg.setText("Open");
				
				String path = dlg.open();
				// A null path means the dialog was cancelled, and the current ontology is kept.
				if (path == null){
					return;
				}
				openedTerminologyPath = path;
				ontology = IEOntology.loadOntologyFromFile(openedTerminologyPath);
				// Root nodes are added to the loaded ontology when they are absent, so files
				// without them still fit the tree.
				OWLUtil.addMedicalRootNodesIfNecessary(ontology.getOntology());
				updateOntology();
				renewPage();
			}
		});
		
		buttonSaveTerminology = new Button(parent, SWT.PUSH);
		buttonSaveTerminology.setText("Save Terminology");
		
		buttonSaveTerminology.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e){
				if (ontology == null){
					return;
				}
				FileDialog dlg = new FileDialog(parent.getShell(), SWT.SAVE);
				dlg.setText("Save Terminology");
				dlg.setFileName(OWLUtil.getOntologyIRI(ontology.getOntology()).getFragment());
				String[] filterExt = {"*.owl", "*.txt", "*.png"};
				dlg.setFilterExtensions(filterExt);
				
				// The dialog result is stored at once, so cancelling also sets the path to null
				// and stops autosave from finding a path.
				openedTerminologyPath = dlg.open();
				
				// A filter index of -1 means no filter was chosen, so nothing is saved.
				if (openedTerminologyPath == null || dlg.getFilterIndex() == -1){
					return;
				}
				
				// correct extensions
				if (dlg.getFilterIndex() == 1){
					if (!openedTerminologyPath.endsWith(".txt")){
						openedTerminologyPath += ".txt";
					} // else do nothing here
				} else if (dlg.getFilterIndex() == 2){
					if (!openedTerminologyPath.endsWith(".png")){
						openedTerminologyPath += ".png";
					} // else do nothing here
				} else if (dlg.getFilterIndex() == 0){ // OWL
					if (!openedTerminologyPath.endsWith(".owl")){
						openedTerminologyPath += ".owl";
					} // else do nothing here
					try {
						// Only this branch writes a file; the txt and png branches only adjust the
						// stored path.
						IEOntology.saveOntologyToFile(openedTerminologyPath, ontology);
					} catch (OWLOntologyStorageException ex) {
						MessageDialog.openError(parent.getShell(), "Save Terminology", ex.getMessage());
					}
				}
				// Only OWL has a writer, so the other filters are refused openly.
				if (dlg.getFilterIndex() != 0){
					MessageDialog.openError(parent.getShell(), "Save Terminology", "Only the OWL format can be saved.");
				}
				
			}
		});
		
		buttonApplyTerminology = new Button(parent, SWT.PUSH);
		buttonApplyTerminology.setText("Apply Terminology");
		
		buttonApplyTerminology.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e){
				applyExtractionAlgorithm();
			}
		});
		
		buttonCreateRelation = new Button(parent, SWT.PUSH);
		buttonCreateRelation.setText("Create Relation");
		
		buttonCreateRelation.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e){
				RelationCreationDialog dialog = new RelationCreationDialog(
						Display.getCurrent().getActiveShell(), editor);
				
				if (dialog.open() == Dialog.OK){
					AnnotationFS createdRelation = dialog.getCreatedRelation();
					
					// The dialog links a relation through the gold from and to features, but
					// either end may still be a system entity.
					AnnotationFS from = (AnnotationFS) createdRelation.getFeatureValue(util.getIERelationGoldEntityFromFeature());
					AnnotationFS to = (AnnotationFS) createdRelation.getFeatureValue(util.getIERelationGoldEntityToFeature());
					
					
					// Types are compared by short name, and each system end is replaced by a gold
					// copy that is indexed before the relation points to it.
					if (from.getType().getShortName().equals(util.getIEEntitySystemType().getShortName())){
						AnnotationFS goldEntity = cloneSystemEntityToGoldEntity(from);
						
						editor.getCas().addFsToIndexes(goldEntity);
						createdRelation.setFeatureValue(util.getIERelationGoldEntityFromFeature(), goldEntity);
					}
					if (to.getType().getShortName().equals(util.getIEEntitySystemType().getShortName())){
						
						AnnotationFS goldEntity = cloneSystemEntityToGoldEntity(to);
						
						editor.getCas().addFsToIndexes(goldEntity);
						
						createdRelation.setFeatureValue(util.getIERelationGoldEntityToFeature(), goldEntity);
					}
					
					// The relation is handed to the editor only after both ends point at gold
					// entities.
					editor.addAnnotation(createdRelation);
				}
			}
			
			// Copies the span, category and constructedBy values as strings into a new gold
			// entity; the new entity is not indexed here, so each caller adds it to the indexes.
			private AnnotationFS cloneSystemEntityToGoldEntity(AnnotationFS systemEntity){
				AnnotationFS goldEntity = systemEntity.getCAS().createAnnotation(
						util.getIEEntityGoldType(), systemEntity.getBegin(), systemEntity.getEnd());
				goldEntity.setFeatureValueFromString(util.getIEEntityGoldCategoryFeature(),
						systemEntity.getFeatureValueAsString(util.getIEEntitySystemCategoryFeature()));
				goldEntity.setFeatureValueFromString(util.getIEEntityGoldConstructedByFeature(),
						systemEntity.getFeatureValueAsString(util.getIEEntitySystemConstructedByFeature()));
				return goldEntity;
			}
		});
		
		Button buttonEvaluate = new Button(parent, SWT.PUSH);
		buttonEvaluate.setText("Evaluate");
		
		buttonEvaluate.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e){
				// Keeps a single evaluation window, so a second click only activates the open one.
				if (evaluationShell == null){
					evaluationShell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
					evaluationShell.setText("Evaluation View");
					evaluationShell.setLayout(new GridLayout());
					
					// The composite is given the ontology held at the moment the window opens.
					new EvaluationComposite(evaluationShell, SWT.NONE, ontology, broker);
					
					evaluationShell.addDisposeListener(
							event -> evaluationShell = null
					);
					evaluationShell.pack();
					evaluationShell.open();
					
				} else {
					evaluationShell.setActive();
				}
			}
		});
		
		buttonUseAutosave = new Button(parent ,SWT.CHECK);
		buttonUseAutosave.setText("Use Autosave?:");
		
		buttonUseAutosave.addSelectionListener(new SelectionAdapter(){
			
			@Override
			public void widgetSelected(SelectionEvent e){
				@SuppressWarnings("unused")
				boolean b = buttonUseAutosave.getSelection();
				
				// Each check creates a new daemon timer, so it does not keep the JVM running; it
				// runs once at once and then every 300000 ms (5*60*1000).
				if (buttonUseAutosave.getSelection()){
					
					autoSaveTimer = new Timer(true);
					autoSaveTimer.schedule( new TimerTask(){
						@Override
						public void run(){
							// This runs on the timer thread, not the UI thread, and calls
							// autoSaveTask, which is assigned below before the listener is first
							// fired.
							autoSaveTask.run();
						}
					}, 0, 5*60*1000); // 5 minutes
					
				} else{
					if (autoSaveTimer != null){
						autoSaveTimer.cancel();
					}
				}
			}
		});
		// the page is rebuilt for every editor input, so the timer of the old page is stopped
		buttonUseAutosave.addDisposeListener(e -> {
			if (autoSaveTimer != null){
				autoSaveTimer.cancel();
			}
		});

		autoSaveTask = new TimerTask(){
			@Override
			public void run(){
				// With no known path there is nothing to derive an autosave name from.
				if (openedTerminologyPath == null){
					return;
				}
				// Any ".xml" or ".txt" is removed wherever it occurs, so "/data/notes.txt" becomes
				// "/data/notes".
				String autosavePath = openedTerminologyPath.replaceAll("\\.xml", "");
				autosavePath = autosavePath.replaceAll("\\.txt", "");
			}
		};
		
		// enable autosave at the beginning
		buttonUseAutosave.setSelection(true);
		// setSelection fires no event, so the listener is triggered by hand to start the timer;
		// this must come after autoSaveTask is assigned.
		buttonUseAutosave.notifyListeners(SWT.Selection, null);
		
	}
	
	private void renewPage(){
		// Lays out the overlay again so that the tree's new content gets space.
		super.overlay.layout();
	}
	
	private void applyExtractionAlgorithm(){
		
		// Removes the previous system output first, so running the algorithm again does not pile
		// up duplicate annotations.
		cleanOldAnnotations();
		if (editor == null || ontology == null){
			return;
		}
		
		try {
			// The algorithm works on an expanded copy, so expandTerminology never changes the
			// ontology the user edits and saves.
			OWLOntology tempOntology = OWLUtil.copyOntology(ontology.getOntology());

			OWLUtil.expandTerminology(tempOntology);
			ieAlgorithm.extract(editor.getCas(), tempOntology);
			
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
			// On a copy failure the old system annotations are already gone and no new ones are
			// added.
			return;
		}
			
		List<AnnotationFS> systemAnnotations = new ArrayList<AnnotationFS>();
		// Entities and labelled relations are gathered into one list, so the editor is refreshed
		// by a single changeAnnotations call.
		editor.getCas().getAnnotationIndex(util.getIEEntitySystemType()).forEach(systemAnnotations::add);
		for (AnnotationFS relSystem : editor.getCas().getAnnotationIndex(util.getIERelationSystemType())){
			// determine correctness
			String resultType = determineCorrectnessOfRelation(relSystem);
			
			// store result in the label feature
			relSystem.setFeatureValueFromString(util.getIERelationSystemLabelFeature(), resultType);
			systemAnnotations.add(relSystem);
		}
		
		editor.changeAnnotations(systemAnnotations);
		
	}
	
	/**
	 * Does a linear scan over all gold relations and returns TP for the first one with the same
	 * span whose ends also match, and FP otherwise, including when there are no gold relations.
	 * For example, a system relation at 10–25 from 10–14 to 20–25 is TP against a gold relation
	 * with those exact spans, but FP if the gold relation's to-entity is at 19–25.
	 */
	private String determineCorrectnessOfRelation(AnnotationFS relSystem){
			for (AnnotationFS relGold : editor.getCas().getAnnotationIndex(util.getIERelationGoldType())){
				
				if (relSystem.getBegin() == relGold.getBegin() && relSystem.getEnd() == relGold.getEnd()){
					boolean entitiesMatch = testEntitiesForMatch(relSystem,  relGold);
					
					if (entitiesMatch){
						return "TP";
					}
				}
			}
			return "FP";
		}

	/**
	 * Compares only the begin and end offsets of the two end entities; their categories and the
	 * relation labels play no part.
	 */
	private boolean testEntitiesForMatch(AnnotationFS relSystem, AnnotationFS relGold){
		AnnotationFS entFromGold = (AnnotationFS) relGold.getFeatureValue(util.getIERelationGoldEntityFromFeature()); 
		AnnotationFS entFromSystem = (AnnotationFS) relSystem.getFeatureValue(util.getIERelationSystemEntityFromFeature());
		
		AnnotationFS entToGold = (AnnotationFS) relGold.getFeatureValue(util.getIERelationGoldEntityToFeature());
		AnnotationFS entToSystem = (AnnotationFS) relSystem.getFeatureValue(util.getIERelationSystemEntityToFeature());
		
		if (entFromGold == null || entFromSystem == null || entToGold == null || entToSystem == null){
			
			// one of the entities is missing
			return false;
			
		} else{
			if (entFromGold.getBegin() == entFromSystem.getBegin() && entFromGold.getEnd() == entFromSystem.getEnd()){
				if (entToGold.getBegin() == entToSystem.getBegin() && entToGold.getEnd() == entToSystem.getEnd()){
					return true;
				}
			}			
		}
		
		return false;
	}

	private void cleanOldAnnotations(){
		// Annotations are collected first and removed afterwards, so no index is changed while it
		// is being iterated.
		List<AnnotationFS> toDelete = new ArrayList<AnnotationFS>();
		
		for ( AnnotationFS entity : editor.getCas().getAnnotationIndex(util.getIEEntitySystemType())){
			toDelete.add(entity);
		}
		
		for ( AnnotationFS rel : editor.getCas().getAnnotationIndex(util.getIERelationSystemType())){
			toDelete.add(rel);
		}
		
		// Postprocessing and count annotations are removed by their full type names, together with
		// the system entities and relations.
		for ( AnnotationFS rel : editor.getCas().getAnnotationIndex(editor.getCas().getTypeSystem().getType("de.daltalia.mk.kallimachos.ie.IEPostprocessing"))){
			toDelete.add(rel);
		}
		
		for ( AnnotationFS rel : editor.getCas().getAnnotationIndex(editor.getCas().getTypeSystem().getType("de.daltalia.mk.kallimachos.ie.IECount"))){
			toDelete.add(rel);
		}
		
		
		// only the last removal goes through the editor so it refreshes once
		for (int i=0; i<toDelete.size();i++){
			// When the list is empty, the loop does not run and the editor is not refreshed.
			if (i == toDelete.size()-1){
				editor.removeAnnotation(toDelete.get(i));
			}
			else{
				editor.getCas().removeFsFromIndexes(toDelete.get(i));
			}
		}
	}
	
	private void updateOntology(){
		// Only sets the tree's content; callers that need a relayout call renewPage afterwards.
		tree.setOntology(ontology);
	}
	
}
