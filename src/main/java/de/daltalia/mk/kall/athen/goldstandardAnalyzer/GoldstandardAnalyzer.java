package de.daltalia.mk.kall.athen.goldstandardAnalyzer;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.BinaryTupelMapping;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.EvaluationStruct;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.NAryTupel;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.ui.GoldstandardAnalyzerDrawingStrategy;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.AnnotationComparisonUtil;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.MappingConverter;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.XmlMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets.GoldstandardAnalyzerWidget;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.wizard.MappingWizard;
import de.daltalia.mk.kall.athen.part.editor.annotations.ATHENEditorDrawingInfo;
import de.daltalia.mk.kall.athen.part.editor.annotations.AnnotationProcessor;
import de.daltalia.mk.kall.athen.part.editor.annotations.UIMAInfo;
import de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Part that serves as a view where two annotation are compared and displayed in comparison mode.
 *
 */
public class GoldstandardAnalyzer extends AEditorSubordinateViewPart {
	
	
	/** The Constant TP. */
	private static final String	TP							= "de.daltalia.kalimachos.coref.type.TP";

	/** The Constant FP. */
	private static final String	FP							= "de.daltalia.kalimachos.coref.type.FP";

	/** The Constant FN. */
	private static final String	FN							= "de.daltalia.kalimachos.coref.type.FN";

	/** The widget showing the comparison. */
	private GoldstandardAnalyzerWidget widget;
	
	/** List of all available mappings. */
	List<GoldMappingConfig>	mappings;
	
	/**The system type currently shown in the evaluation **/
	
	private Type currentSystemType;

	/** The merged tupels of the last comparison. */
	private List<NAryTupel> content;

	private StyleRange styleRange;
	
	private Map<AnnotationFS, String> allAnnotations = new HashMap();
	
	private Map<AnnotationFS, String> fpMap = new HashMap<AnnotationFS, String>();
	private Map<AnnotationFS, String> fnMap = new HashMap<AnnotationFS, String>();
	private Map<AnnotationFS, String> tpMap = new HashMap<AnnotationFS, String>();

	/** Colors used for the TP, FP and FN styles, allocated once and reused. */
	private Color tpColor;
	private Color fpColor;
	private Color fnColor;

	/**
	 * Field initializers run in order, so this strategy receives the styleRange and allAnnotations
	 * objects that exist at construction. createMap refills allAnnotations in place, so this
	 * strategy and those made in initTypes all see the current labels.
	 */
	private GoldstandardAnalyzerDrawingStrategy goldstandardAnalyzerDrawingStrategy = new GoldstandardAnalyzerDrawingStrategy(styleRange, allAnnotations);
	
		
	/** TP annotations. */
	@ATHENEditorDrawingInfo(mode = true, layer = 3)
	@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = TP)
	private Type				tpType;

	/** FP annotations. */
	@ATHENEditorDrawingInfo(mode = true, layer = 2)
	@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = FP)
	private Type				fpType;

	/** FN annotations. */
	@ATHENEditorDrawingInfo(mode = true, layer = 1)
	@UIMAInfo(variableType = UIMAInfo.VariableType.TYPE, nameOrKey = FN)
	private Type				fnType;
	
	/**
	 * Perform post-construct dependency injection.
	 *
	 * @param parent
	 *            the parent
	 * @param part
	 *            the part
	 */
	@PostConstruct
	public void postConstruct(Composite parent, MPart part) {

		super.overlay = parent;
		super.partService = partService;
		super.part = part;
		
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.daltalia.mk.kall.athen.part.editor.subordinate.AEditorSubordinateViewPart#onFocus()
	 */
	@Override
	@Focus
	public void onFocus() {
		super.onFocus();
	}

	/**
	 * Create the content for now only the widget!
	 */
	protected void initLayout(Composite parent) {
		
		widget = new GoldstandardAnalyzerWidget(parent, SWT.NONE);
		widget.setInput(this);
		
		if (mappings != null) {
			mappings.size();
		}
	}
	
	/**
	 * Load a saved configuration
	 * 
	 * @param xmlFiles
	 *            Multiple xml configuration files
	 * @throws JAXBException
	 */
	public void loadMappings(String[] xmlFiles) throws JAXBException {
		// The list is replaced, not extended. If a later file fails, the earlier files stay
		// loaded, the exception propagates, and the widget is not told.
		mappings = new ArrayList<GoldMappingConfig>();

		// Loop over input files
		for (String xml : xmlFiles) {

			// Load file as XML object
			JAXBContext context = JAXBContext.newInstance(XmlMappingConfig.class);
			Unmarshaller um = context.createUnmarshaller();
			XmlMappingConfig cfgXml = (XmlMappingConfig) um.unmarshal(new File(xml));

			// Types are resolved against the CAS open in the editor, so a CAS must be present.
			mappings.add(MappingConverter.convert(cfgXml, editor.getCas().getTypeSystem()));
		}
		if(!mappings.isEmpty()) {
			// The first loaded mapping's system type becomes the selected column.
			currentSystemType = mappings.get(0).getSystemType();
		}
		
		widget.mappingAvailable(mappings);
	}
	
	/**Take the goldstandard mappings and forward them to the content display
	 * 
	 */
	private List<NAryTupel> mappingsToContent(List<GoldMappingConfig> mappings) {

		// Only configs whose gold type name matches the first config's are compared. Column 0 is
		// the gold type, then one system type per kept config in list order. For configs (G,S1),
		// (G,S2), (H,S3) the columns are [G,S1,S2] and the third config is skipped. Empty mappings
		// give no columns and an empty result; null mappings throw.
		List<GoldMappingConfig> sameGoldAnno = new ArrayList();
		
		Type goldType = null;
		List<Type> types = new ArrayList();
		for(GoldMappingConfig config : mappings) {
			if(sameGoldAnno.isEmpty()) {
				sameGoldAnno.add(config);
				goldType = config.getGoldType();
				types.add(goldType);
				types.add(config.getSystemType());
			} else {
				// Types are matched by name, not by Type identity.
				if(config.getGoldType().getName().equals(goldType.getName())) {
					sameGoldAnno.add(config);
					types.add(config.getSystemType());
				}
			}
		}
		
		
		//init tupel struct: first list for the configs, second list for the pairs with gold anno
		System.out.println(types);
		List<BinaryTupelMapping> tupelMappingsStruct = new ArrayList();
		for(GoldMappingConfig conf : sameGoldAnno) {
			tupelMappingsStruct.add(AnnotationComparisonUtil.compareAnnotations(editor.getCas(), conf));
		}

		//merge everything together into tupel
		
		return mergeListOfPairs(tupelMappingsStruct, types);
	}

	/**In order to provide an annotation for all columns, we have to merge different annos imported from imports
	 * 
	 * @param tupelMappingsStruct a list of binary tupel mappings
	 * @param types a list of the column types
	 * @return the tupel struct
	 */
	private List<NAryTupel> mergeListOfPairs(List<BinaryTupelMapping> tupelMappingsStruct, List<Type> types) {
		
		List<NAryTupel> mergedPairs = new ArrayList();
		//assert structure: firstelement of pair is the goldstandard annotation!
		
		while(!tupelMappingsStruct.isEmpty()) {
			// Consumes the caller's list: it is empty afterwards. Mappings are merged in config
			// order, which fixes which tupel each pair joins.
			BinaryTupelMapping binaryTupelMapping = tupelMappingsStruct.remove(0);
			mergedPairs = insertMappingToTupels(mergedPairs, binaryTupelMapping,types);
		}
		
		
		
		return mergedPairs;
	}

	/**Takes the individual pairs from one mapping and merges it into the global tupel struct
	 * 
	 * @param mergedPairs global merged tupels
	 * @param binaryTupelMapping individual mappings
	 * @param types a list of the column types
	 * @return merged tupels
	 */
	private List<NAryTupel> insertMappingToTupels(List<NAryTupel> mergedPairs, BinaryTupelMapping binaryTupelMapping, List<Type> types) {
		
		for(Pair<AnnotationFS, AnnotationFS> pair : binaryTupelMapping.getPairs()) {
			
			boolean found = false;

			for(NAryTupel tup : mergedPairs) {

				// A pair joins the first compatible tupel only. Only the system side is inserted
				// there, since that tupel already holds the gold side.
				if(tup.isCompatibleTo(pair, binaryTupelMapping.getConfig())) {

					tup.insert(pair.getSecondElement());
					found = true;
					break;
				} 
			}
			if(!found) {
				// Every tupel gets the full column list, so all share one dimension whatever the
				// mapping that created them.
				NAryTupel nAryTupel = new NAryTupel(types.toArray(new Type[0])); 
				// The first element is the gold annotation and may be null; such tupels become
				// false positives.
				nAryTupel.insert(pair.getFirstElement());
				nAryTupel.insert(pair.getSecondElement());
				mergedPairs.add(nAryTupel);
			}
		}
		
		return mergedPairs;
	}

	/**Initializes all different colors in the editor.
	 * 
	 */
	public boolean initTypes() {
		
		//Erst alle anderen Layer invisible machen
		editor.allStylesInvisible();
		
		AnnotationProcessor.processUIMAInfoAnnotations(this, editor.getCas());
		
		// Layer numbers match the layer values declared on the type fields.
		editor.changeLayer(tpType, 3);
		editor.changeLayer(fpType, 2);
		editor.changeLayer(fnType, 1);
		
		//Hier wird für TP alles gemacht
		StyleRange rangeTp = new StyleRange();
		if (tpColor == null) {
			tpColor = new Color(Display.getCurrent(), 154, 205, 50);
		}
		rangeTp.background = tpColor;		
		AnnoStyle tpStyle = new AnnoStyle(new GoldstandardAnalyzerDrawingStrategy(rangeTp, allAnnotations), rangeTp);
		editor.changeStyle(tpType, tpStyle);
		editor.changeVisibility(tpType, true);
		editor.setActiveMode(tpType);
		
		//Hier wird für FP alles gemacht
		StyleRange rangeFp = new StyleRange();
		if (fpColor == null) {
			fpColor = new Color(Display.getCurrent(), 178, 34, 34);
		}
		rangeFp.background = fpColor;
		AnnoStyle fpStyle = new AnnoStyle(new GoldstandardAnalyzerDrawingStrategy(rangeFp, allAnnotations), rangeFp);
		editor.changeStyle(fpType, fpStyle);
		editor.changeVisibility(fpType, true);
		editor.setActiveMode(fpType);
		
		//Hier wird für FN alles gemacht
		StyleRange rangeFn = new StyleRange();
		// FN uses the same color as FP.
		if (fnColor == null) {
			fnColor = new Color(Display.getCurrent(), 178, 34, 34);
		}
		rangeFn.background = fnColor;
		AnnoStyle fnStyle = new AnnoStyle(new GoldstandardAnalyzerDrawingStrategy(rangeFn, allAnnotations), rangeFn);
		editor.changeStyle(fnType, fnStyle);
		editor.changeVisibility(fnType, true);
		editor.setActiveMode(fnType);
		// Always returns false.
		return false;
	}

	/** Creates the mapping using the wizard.
	 * 
	 */
	public void createMapping() {
		
		MappingWizard wizard = new MappingWizard(editor);
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
		int open = dialog.open();
		if (open == WizardDialog.OK) {
			GoldMappingConfig config = wizard.getGoldMappingConfig();
			
			if (mappings == null) {
				mappings = new ArrayList<GoldMappingConfig>();
			}
			
			// A wizard mapping replaces every loaded mapping, so the list holds exactly this
			// config.
			mappings.clear();
			mappings.add(config);
			
			currentSystemType = config.getSystemType();
			widget.mappingAvailable(mappings);
		}	
		
	}

	/**If an entry is selected in the GUI table, this entry is highlighted in the text.
	 * 
	 * @param entry
	 */
	public void highlightAnno(AnnotationFS entry) {
		if(entry != null) {
			// The length is end minus begin; for 10 to 15 that is 5.
			editor.highlightRange(entry.getBegin(), entry.getEnd()-entry.getBegin(), true);
		}
	}

	private void deleteAnnotations(AnnotationFS... annos) {

		List<AnnotationFS> toDelete = new ArrayList<>();
		
		//all anno
		toDelete.addAll(Arrays.asList(annos));
		
		editor.removeAnnotations(toDelete);
	}

	public void deleteAnnotations() {
		// Label maps are emptied so the next createMap does not index removed annotations again.
		fnMap.clear();
		fpMap.clear();
		tpMap.clear();
		
		List<AnnotationFS> annoList = new ArrayList();
		//alle erstmal raus
		
		
		AnnotationIndex<AnnotationFS> tpIndex = editor.getCas().getAnnotationIndex(tpType);
		// Annotations are collected first and removed afterwards, so no index is changed while its
		// iterator is being walked.
		FSIterator<AnnotationFS> tpIterator = tpIndex.iterator();

		while (tpIterator.hasNext()) {
			annoList.add(tpIterator.next());
		}
		
		AnnotationIndex<AnnotationFS> fpIndex = editor.getCas().getAnnotationIndex(fpType);
		FSIterator<AnnotationFS> fpIterator = fpIndex.iterator();

		while (fpIterator.hasNext()) {
			annoList.add(fpIterator.next());
		}
		
		AnnotationIndex<AnnotationFS> fnIndex = editor.getCas().getAnnotationIndex(fnType);
		FSIterator<AnnotationFS> fnIterator = fnIndex.iterator();

		while (fnIterator.hasNext()) {
			annoList.add(fnIterator.next());
		}
		
		editor.removeAnnotations(annoList);
	}

	/**Takes the content and forwards the different columns for the given system annotation type to the compare method in the util class.
	 * Shows the results in the editor and shows the scores in the gui.
	 * 
	 */
	public void compareTypes() {
		// Old TP/FP/FN marks must go before new ones are created, or both results would show at
		// once.
		deleteAnnotations();
		content = mappingsToContent(mappings);
		widget.refresh(content);
		if(!content.isEmpty()) {
			//if first try and currentsystemtype is not selected: take the first one
			if(currentSystemType == null) {
				// Column 1 is the first system column, used when no system type was chosen yet.
				currentSystemType = content.get(0).getTypeAt(1);
			}
			// Scores are only updated for a non-empty result.
			EvaluationStruct evalStruct = calculateEvalStruct(content);
			widget.updateScores(evalStruct);
		}
		
		for(NAryTupel tupel : content) {
			// An empty gold column means a system-only match; otherwise the gold annotation
			// exists.
			if(tupel.getElementAt(0) == null) {
				createFalsePositive(tupel);
			} else if (tupel.getElementAt(0) != null) {
				createFalseNegativeOrTruePositive(tupel);
			}
		}

	}

	/**Creates an annotation in the fp color.
	 * 
	 * @param t
	 */
	public void createFalsePositive(NAryTupel t) {
		
		// Starts at 1 because the gold column of a false-positive tupel is empty. Column 2 is
		// labelled "Annotator2".
		for(int k=1; k<t.getTupelDimension(); k++) {
			if(t.getElementAt(k) != null) {
				AnnotationFS fpAnnotation = editor.getCas().createAnnotation(fpType, t.getElementAt(k).getBegin(),
						t.getElementAt(k).getEnd());
				String s = new StringBuilder("Annotator").append(k).toString();
				
				this.fpMap.put(fpAnnotation, s);
				editor.addAnnotation(fpAnnotation);
			} 		
		}
		// Rebuilds the combined map from all three maps and indexes every collected annotation
		// again. It runs once per tupel.
		createMap();
		
	}

	/**If any system column of the tupel is empty, creates false negative annotations, else creates a TP annotation.
	 * 
	 * @param t
	 */
	public void createFalseNegativeOrTruePositive(NAryTupel t) {
		int counter = 0;
		
		for(int l=1; l<t.getTupelDimension(); l++) {
			if(t.getElementAt(l) != null ) {
				counter++;
			} 	
		}
		// A TP needs every system column filled. With gold plus two systems, 2 filled gives TP and
		// 1 filled gives FN marks.
		if(counter == (t.getTupelDimension()-1)) {
			createTruePositive(t);
		} else {
			createFalseNegative(t);
		}
	}

	/**Creates a false negative annotation for every filled column.
	 * 
	 * @param t
	 */
	public void createFalseNegative(NAryTupel t) {
		
		// Starts at 0, so the gold annotation is marked too and labelled "Annotator0".
		for(int k=0; k<t.getTupelDimension(); k++) {
			if(t.getElementAt(k) != null) {
				AnnotationFS fnAnnotation = editor.getCas().createAnnotation(fnType, t.getElementAt(k).getBegin(),
						t.getElementAt(k).getEnd());
				String s = new StringBuilder("Annotator").append(k).toString();
				
				this.fnMap.put(fnAnnotation, s);
				editor.addAnnotation(fnAnnotation);
			} 		
		}
		createMap();
		
	}
	
	/**Creates a true positive annotation.
	 * 
	 * @param t
	 */
	public void createTruePositive(NAryTupel t) {
		
		AnnotationFS tpAnnotation = editor.getCas().createAnnotation(tpType, t.getElementAt(0).getBegin(),
				t.getElementAt(0).getEnd());
		String s = "Annotatortp";
		
		this.tpMap.put(tpAnnotation, s);
		editor.addAnnotation(tpAnnotation);
			 		
		createMap();
		
	}

	/**Collects all TP, FP and FN annotations with their labels into one map, passes it to the drawing strategy
	 * and adds the annotations to the CAS indexes.
	 * 
	 */
	public void createMap() {
		// Later putAll calls win on a shared key, so FN labels override FP and TP labels.
		allAnnotations.clear();
		allAnnotations.putAll(tpMap);
		allAnnotations.putAll(fpMap);
		allAnnotations.putAll(fnMap);
		
		goldstandardAnalyzerDrawingStrategy.updateAnnotations(allAnnotations);
		
		for(AnnotationFS anno : allAnnotations.keySet()) {
			if(anno == null && anno instanceof AnnotationFS) {
				System.out.println("How can this even happen! A null annotation!");
			}else {
				editor.getCas().addFsToIndexes(anno);
			}
		}
		
		editor.updateWidget();
		
	}

	/**Calculates the different scores in the perspective of the currently selected column.
	 * 
	 * @param content
	 * @return
	 */
	private EvaluationStruct calculateEvalStruct(List<NAryTupel> content) {
		System.out.println(currentSystemType);
		List<Pair<AnnotationFS, AnnotationFS>> results = new ArrayList();
		for(int i=0; i<content.size(); i++) {
			// Pairs the gold column with the column of the selected system type.
			results.add(new Pair(content.get(i).getElementAt(0), content.get(i).getAnnotationForType(currentSystemType)));
		}
		
		// A tupel with neither the gold nor the selected column filled counts nowhere. For (g,s),
		// (null,s), (g,null) the counts are TP 1, FP 1, FN 1. These per-column scores can differ
		// from the editor colors, which need every system column filled for a TP.
		double tp = results.stream().filter(pair -> pair.getFirstElement() != null && pair.getSecondElement() != null ).count();
		double fp = results.stream().filter(pair -> pair.getFirstElement() == null && pair.getSecondElement() != null ).count();
		double fn = results.stream().filter(pair -> pair.getFirstElement() != null && pair.getSecondElement() == null ).count();
		
		return new EvaluationStruct(tp, fp, fn);
	}

	
	/**Saves the configuration in an xml file at the location given by the user.
	 * 
	 */
	public void saveLastConfiguration() {
		if (mappings == null || mappings.isEmpty()) {
			return;
		}

		// Ask for file path
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		String path = dialog.open();

		// Save to XML if path was set
		if (path != null) {

			try {
				// Convert to XML object and marshal to file
				XmlMappingConfig cfgXml = MappingConverter.convertToXml(mappings.get(mappings.size() - 1));
				JAXBContext context = JAXBContext.newInstance(XmlMappingConfig.class);
				Marshaller marshaller = context.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(cfgXml, new File(path));

			} catch (JAXBException e1) {
				// On failure, the trace is printed, the user is told and no file is written.
				e1.printStackTrace();
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
						"The configuration could not be saved: " + e1.getMessage());
			}

		}
		
	}

	/**watch out for swapped annotation columns
	 * @param assignedType the newly selected column type
	 */
	public void columnsMoved(Type assignedType) {
		currentSystemType = assignedType;
		// content must come from an earlier compareTypes call.
		EvaluationStruct evalStruct = calculateEvalStruct(content);
		widget.updateScores(evalStruct);
	}

}
