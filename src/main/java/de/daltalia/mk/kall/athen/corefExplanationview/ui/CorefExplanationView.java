/*
 * Runs a side view for checking coreference results in an annotation editor. It reads configurable
 * debug annotations from the editor's CAS and lists them in a filterable table, colours agreement
 * with preceding mentions, and marks the speaker and addressee of direct speech in the text.
 * Editor events arrive through MasterPart subscriptions: coupleToPerspective and onFocus
 * subscribe, while decoupling, closing the editor or losing the stack selection unsubscribe.
 * onEditorInputChanged does the central rebuild. It resolves types and features through initTypes,
 * asking for preferences until they resolve, then recomputes annoList and freqMap and rebuilds
 * every widget. The handlers read the types, features, colours and editor that this rebuild sets.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.ui;

import de.daltalia.mk.athen.textwidget.struct.AnnoStyle;
import de.daltalia.kalimachos.coref.paintingStrategies.BackgroundGCDrawingStrategy;
import de.daltalia.kalimachos.coref.paintingStrategies.ItalicDrawingStrategy;
import de.daltalia.kalimachos.coref.paintingStrategies.OvalDrawingStrategy;
import de.daltalia.mk.kall.athen.appDelegation.hierarchie.IPerspectiveDecoupledPart;
import de.daltalia.mk.kall.athen.appDelegation.ui.MasterPart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.corefExplanationview.widgets.CorefExplainInteractionDialog;
import de.daltalia.mk.kall.athen.corefExplanationview.widgets.CorefExplainPreferencesDialog;
import de.daltalia.mk.kall.athen.corefExplanationview.widgets.CorefPersonMetaanalysisDialog;
import de.daltalia.mk.kall.athen.corefExplanationview.widgets.ErrorCategoryDialog;
import de.daltalia.mk.kall.athen.part.editor.IDFilter;
import de.daltalia.mk.kall.athen.part.editor.NameFilter;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mk.kall.coreferenceview.ui.CorefExplainTooltip;
import de.daltalia.mk.kall.editorPainting.paintingstrategies.specialized.CorefCorrectionDrawingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.uima.cas.CASException;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.ruta.rule.AnnotationComparator;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.jfree.ui.RefineryUtilities;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implements the perspective couple and decouple hooks; the part is created by dependency
 * injection, so the injected services can be used from postConstruct on, not in the constructor.
 */
public class CorefExplanationView implements IPerspectiveDecoupledPart {

	@Inject
	EPartService partService;

	@Inject
	MApplication app;

	/**
	 * Element id of this part; postConstruct, onEditorInputChanged and the view-stack handler find
	 * the part by it and compare it with the selected element of the part's stack to decide
	 * whether this view is showing.
	 */
	String viewId = "de.daltalia.mkrug.kallimachos.annotation.editor.part.corefexplain";

	private AnnotationEditorWidget editor;
	/**
	 * Fully qualified names of helper types this view writes into the CAS itself; initTypes looks
	 * each one up, and a name the type system does not know yields a null Type.
	 */
	private String tempTypeString = "de.daltalia.mk.kallimachos.CoreferenceDebugtypeTemp";
	private String temptypeAgreeString = "de.daltalia.kalimachos.coref.type.temp1";
	private String temptypeDisAgreeString = "de.daltalia.kalimachos.coref.type.temp2";
	private String speaker = "de.daltalia.kalimachos.coref.type.temp3";
	private String spokenTo = "de.daltalia.kalimachos.coref.type.temp6";
	private String temptypeDSBegEnd = "de.daltalia.kalimachos.coref.type.temp4";
	private String temptypeDSBegEnd2 = "de.daltalia.kalimachos.coref.type.temp5";

	/**
	 * tempType marks the single selected annotation; agreeType and disagreeType mark the debug
	 * annotations before it. All three are removed on each selection change and whenever the caret
	 * leaves every debug annotation.
	 */
	private Type tempType;
	private Type agreeType;
	private Type disagreeType;

	/**
	 * Cache from a feature value to its table icon, filled by loadImage; preDestroy disposes every
	 * image in it.
	 */
	private HashMap<String, Image> imageMapping;

	/**
	 * True while the selection, caret and mouse-move handlers are registered; subscribeToEvents
	 * sets it, unsubscribeFromEvents clears it, and onFocus, onEditorInputChanged and
	 * coupleToPerspective check it before subscribing.
	 */
	private boolean subscribed = false;

	private Button buttonOpenInteractionDiagram;
	private Button buttonOpenSentenceEntityDiagram;
	private Composite overlay;
	private ComboViewer comboViewer;
	/**
	 * Static, so the error categories are shared by all instances of the view; being a set, a
	 * category name that is already present is not added twice.
	 */
	private static HashSet<String> problemSet = new HashSet<String>();
	/**
	 * The debug annotations of the current CAS in index order, rebuilt by onEditorInputChanged and
	 * renewPage; getNextToHighLight re-sorts it in place and the table uses it as input.
	 */
	private List<AnnotationFS> annoList;
	/**
	 * Count of debug annotations per id feature value, read by the Freq. column; ids 4, 4 and 7
	 * give {4=2, 7=1}.
	 */
	public HashMap<String, Integer> freqMap;
	@Inject
	IEventBroker broker;
	@Inject
	EModelService modelService;
	private Type debugTyp;
	private Feature idFeat;
	private Feature numerusFeat;
	private Feature personFeat;
	private CorefExplainTooltip tooltip;
	/**
	 * How many preceding debug annotations the tooltip and the selection handler compare against;
	 * with 5, a mention is checked against at most the five before it in the index.
	 */
	private int amountOfLastAnnos = 5;
	private Feature genderFeat;
	private Feature isNEFeat;
	private Feature isResolvedCorrectlyFeat;
	private Feature resolvedTo;
	private Feature isSubject;
	/**
	 * Time of the last tooltip check in milliseconds; the mouse-move handler skips events that
	 * come less than 80 ms after it.
	 */
	private long lastTimeCheckForTooltip;
	private Button showErrorStatistics;
	private Button showErrorStatisticsHuman;
	private Text textLinkAccuracy;
	private MPart part;
	private Button buttonNewErrorCategory;
	private Button buttonJumpToNext;
	/**
	 * unsubscribeFromEvents removes exactly the handler instances held in these fields, which is
	 * why subscribeToEvents, which replaces them, is only called while subscribed is false.
	 */
	EventHandler editorSelectioNChangedHandler;
	EventHandler editorCaretChangedHandler;
	EventHandler editorMouseMovedListener;
	private EventHandler onViewStackChangedHandler;
	private EventHandler onEditorInputChangedHandler;
	private EventHandler onEditorClosedHandler;
	private Button idButton;
	private TableViewer viewer;
	private IDFilter idFilter;
	private NameFilter filter;
	/**
	 * Created together on the first onEditorInputChanged, before initTypes builds styles from
	 * them, and disposed in preDestroy.
	 */
	private Color black;
	private Color red;
	private Color green;
	private Color white;
	private Color dsOne;
	private Color dsTwo;
	private Color blue;
	private Color orange;
	/**
	 * dSBegEndType and dSBegEndType2 alternate over direct-speech passages (see
	 * annotateDstempType); dsType is the direct-speech type itself, looked up by a fixed name in
	 * initTypes.
	 */
	private Type dSBegEndType;
	private Type dsType;
	private Type dSBegEndType2;
	/**
	 * Marks for the speaker and the addressee of the direct speech under the caret; the caret
	 * handler removes and recreates them on every caret change.
	 */
	private Type speakerType;
	private Type spokenToType;

	static {
		// Built-in error categories offered by the combo box; further ones come from the
		// COREFERENCE_ERROR_CATEGORIES preference in initComboViewer.
		problemSet.add("falsches Geschlecht");
		problemSet.add("falscher Numerus");
		problemSet.add("falsche Person");
		problemSet.add("Sprecher falsch erkannt");
		problemSet.add("Programmierfehler");
		problemSet.add("Sonstiges");
	}

	/**
	 * The constructor does nothing; injected fields are filled after it returns, so all set-up
	 * that needs partService happens in postConstruct.
	 */
	@Inject
	public CorefExplanationView() {

	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// The composite given by the framework is the root of the page; onEditorInputChanged
		// clears its children and initLayout replaces this FillLayout with a grid.
		overlay = parent;
		overlay.setLayout(new FillLayout());
		// The part is kept for coupleToPerspective, which brings it to the top of its stack.
		part = partService.findPart(viewId);
		imageMapping = new HashMap<>();

		// The three view-level handlers are only created here; coupleToPerspective and onFocus
		// subscribe them and decoupleFromPerspective removes them.
		onEditorClosedHandler = new EventHandler() {

			@Override
			public void handleEvent(Event arg0) {
				onEditorClosed();
			}
		};

		onEditorInputChangedHandler = new EventHandler() {

			@Override
			public void handleEvent(Event e) {
				// The event carries the editor widget as its data, and that widget becomes the
				// editor of this view.
				onEditorInputChanged((AnnotationEditorWidget) e.getProperty(IEventBroker.DATA));
			}
		};

		onViewStackChangedHandler = new EventHandler() {

			@Override
			public void handleEvent(Event e) {
				// Runs on every stack focus change: when this part no longer exists, or another
				// element is selected in its stack, the editor events are dropped so a hidden view
				// does no work. The view-level handlers stay subscribed, so onFocus can bring the
				// editor events back.
				MPart findPart = partService.findPart(viewId);

				if (findPart == null) {
					unsubscribeFromEvents();
					return;
				}
				MElementContainer<MUIElement> parent = findPart.getParent();
				MUIElement selectedElement = parent.getSelectedElement();
				if (!selectedElement.getElementId().equals(viewId)) {
					unsubscribeFromEvents();
				}
			}
		};

	}

	/**
	 * Removes only the three editor handlers; the handlers for stack focus, editor closing and
	 * input change are left to decoupleFromPerspective.
	 */
	private void unsubscribeFromEvents() {
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "EDITOR_SELECTION_CHANGED",
				editorSelectioNChangedHandler);
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "EDITOR_CARET_CHANGED",
				editorCaretChangedHandler);
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "EDITOR_MOUSE_MOVED",
				editorMouseMovedListener);
		this.subscribed = false;
	}

	/**
	 * Two mentions agree when their numerus strings are equal and their genders are equal or
	 * either gender contains "unknown" in any case. Example: "male" against "Unknown", with
	 * "singular" on both sides, gives true; "female" against "male" gives false whatever the
	 * numerus. Arguments must not be null; the selection handler wraps values with String.valueOf
	 * for that reason.
	 */
	private boolean checkForAgreement(String genderAct, String genderPrev, String numerusAct, String numerusPrev) {

		boolean genderOk = false;
		if (genderAct.toLowerCase().contains("unknown") || genderPrev.toLowerCase().contains("unknown")) {
			genderOk = true;
		} else if (genderAct.equals(genderPrev)) {
			genderOk = true;
		}
		boolean numberOK = false;
		if (numerusAct.equals(numerusPrev))
			numberOK = true;

		if (genderOk && numberOK)
			return true;

		return false;
	}

	/**
	 * Creates fresh handler instances, stores them in the fields and registers them with
	 * MasterPart; the flag is set first, so the mouse handler's own check passes from its first
	 * event.
	 */
	private void subscribeToEvents() {
		this.subscribed = true;

		editorMouseMovedListener = new EventHandler() {

			@Override
			public void handleEvent(Event arg0) {

				// Drops an event that reaches this handler after unsubscribeFromEvents has cleared
				// the flag.
				if (!subscribed)
					return;

				// throttle the tooltip check
				if (System.currentTimeMillis() - lastTimeCheckForTooltip < 80)
					return;
				lastTimeCheckForTooltip = System.currentTimeMillis();

				// The event point is tested below against getTextBounds rectangles, which are in
				// the text widget's coordinates, so the event must carry a point in those same
				// coordinates.
				Point loc = (Point) arg0.getProperty(IEventBroker.DATA);
				// Only annotations whose end lies on a visible line between topIndex and
				// bottomIndex are measured, which limits the getTextBounds calls to the visible
				// part of the text.
				int bottomIndex = editor.getWidget().getBottomIndex();
				int topIndex = editor.getWidget().getTopIndex();

				boolean found = false;
				for (AnnotationFS a : editor.getCas().getAnnotationIndex(debugTyp)) {
					int actualIndex = editor.getWidget().getLineAtOffset(a.getEnd());

					if (!(actualIndex < topIndex || actualIndex > bottomIndex)) {

						// getTextBounds takes an inclusive end offset, hence end - 1: an
						// annotation spanning 10..14 is measured over characters 10 to 13.
						Rectangle textBounds = editor.getWidget().getTextBounds(a.getBegin(), a.getEnd() - 1);
						if (textBounds.contains(loc)) {

							found = true;

							String tooltipText = "";
							List<StyleRange> ranges = new ArrayList<>();
							int lastIndex = 0;

							// The tooltip text is built row by row while lastIndex tracks where
							// the next row starts, so each StyleRange covers its own row: the bold
							// header, the hovered mention in blue, then each preceding mention in
							// green or red.
							String header = "Token     Geschlecht   Numerus         Person         IsSubject?   \n";
							tooltipText += header;
							StyleRange headerSr = new StyleRange(0, tooltipText.length(), null, null);
							headerSr.fontStyle = SWT.BOLD;
							ranges.add(headerSr);
							lastIndex = tooltipText.length();

							String actualtext = "";

							String textAct = getTextIn10Letters(a);
							actualtext += textAct;
							String genderAct = getGenderIn10Letters(a);
							actualtext += genderAct;
							String numerusAct = getNumerusIn10Letters(a);
							actualtext += numerusAct;
							String personAct = getPersonIn10Letters(a);
							actualtext += personAct;
							String isSubjectTextAct = getIsSubjectIn10Letters(a);
							actualtext += isSubjectTextAct;
							tooltipText += actualtext + "\n";
							StyleRange actualSr = new StyleRange(lastIndex, actualtext.length(), blue, null);
							ranges.add(actualSr);

							FSIterator<AnnotationFS> iterator = editor.getCas().getAnnotationIndex(debugTyp)
									.iterator();
							// Positions the iterator on the hovered annotation, so moveToPrevious
							// walks backwards in index order; once it has run past the first
							// annotation, isValid is false and that step adds no row. With two
							// earlier mentions and amountOfLastAnnos 5, two rows follow.
							iterator.moveTo(a);
							lastIndex = tooltipText.length();
							for (int i = 0; i < amountOfLastAnnos; i++) {
								iterator.moveToPrevious();
								if (iterator.isValid()) {
									AnnotationFS previous = iterator.get();
									String textNE = "";
									String textPrev = getTextIn10Letters(previous);
									textNE += textPrev;
									String genderPrev = getGenderIn10Letters(previous);
									textNE += genderPrev;
									String numerusPrev = getNumerusIn10Letters(previous);
									textNE += numerusPrev;
									String personPrev = getPersonIn10Letters(previous);
									textNE += personPrev;
									String isSubPrev = getIsSubjectIn10Letters(previous);
									textNE += isSubPrev + "\n";
									tooltipText += textNE;

									boolean match = checkForAgreement(genderAct, genderPrev, numerusAct, numerusPrev);

									if (match) {
										StyleRange range = new StyleRange(lastIndex, textNE.length(), green, null);
										ranges.add(range);
									} else {
										StyleRange range = new StyleRange(lastIndex, textNE.length(), red, null);
										ranges.add(range);
									}
									lastIndex = tooltipText.length();
								}
							}

							// Only the first annotation in index order whose bounds contain the
							// pointer is shown; break ends the scan.
							tooltip.setText(tooltipText, ranges.toArray(new StyleRange[0]));
							tooltip.activate();
							break;
						}
					}
				}
				// Hides the tooltip when the pointer is over no visible debug annotation.
				if (!found)
					tooltip.deactivate();
			}

			// The column helpers pad a feature value with spaces to 15 characters so the rows line
			// up under the header; a null value shows as "NULL", and a value of 15 or more
			// characters is returned unchanged.
			private String getIsSubjectIn10Letters(AnnotationFS a) {
				String text = a.getFeatureValueAsString(isSubject);
				if (text == null)
					text = "NULL";
				while (text.length() < 15) {
					text += " ";
				}
				return text;
			}

			private String getGenderIn10Letters(AnnotationFS a) {
				String text = a.getFeatureValueAsString(genderFeat);
				if (text == null)
					text = "NULL";
				while (text.length() < 15) {
					text += " ";
				}
				return text;
			}

			private String getNumerusIn10Letters(AnnotationFS a) {
				String text = a.getFeatureValueAsString(numerusFeat);
				if (text == null)
					text = "NULL";
				while (text.length() < 15) {
					text += " ";
				}
				return text;
			}

			private String getPersonIn10Letters(AnnotationFS a) {
				String text = a.getFeatureValueAsString(personFeat);
				if (text == null)
					text = "NULL";
				while (text.length() < 15) {
					text += " ";
				}
				return text;
			}

			// Covered text of 10 characters or fewer is padded to 15; longer text is cut to its
			// first 10 characters without padding, so a 12-character token shows its first 10.
			private String getTextIn10Letters(AnnotationFS a) {
				if (a.getCoveredText().length() <= 10) {
					String text = a.getCoveredText();
					while (text.length() < 15) {
						text += " ";
					}
					return text;
				}
				return a.getCoveredText().substring(0, 10);
			}
		};

		editorCaretChangedHandler = new EventHandler() {

			private Point actualSelection;

			@Override
			public void handleEvent(Event arg0) {
				// Checks whether the caret lies inside a debug annotation, both ends inclusive;
				// the index is ordered by begin, so the scan stops at the first annotation
				// beginning after the caret. Example: caret 12 is inside 10..12, and an annotation
				// beginning at 13 would end the scan.
				boolean contained = false;
				Integer p = (Integer) arg0.getProperty(IEventBroker.DATA);
				for (AnnotationFS debug : editor.getCas().getAnnotationIndex(debugTyp)) {
					if (debug.getBegin() > p.intValue()) {
						break;
					}

					if (p.intValue() >= debug.getBegin() && p.intValue() <= debug.getEnd()) {
						contained = true;
						break;
					}
				}
				// Leaving every debug annotation clears the selection markup; the annotations are
				// collected first so the indexes are not changed while they are being iterated.
				if (!contained) {
					List<AnnotationFS> temps = new ArrayList<>();
					for (AnnotationFS temp : editor.getCas().getAnnotationIndex(tempType)) {
						temps.add(temp);
					}
					for (AnnotationFS temp : editor.getCas().getAnnotationIndex(agreeType)) {
						temps.add(temp);
					}
					for (AnnotationFS temp : editor.getCas().getAnnotationIndex(disagreeType)) {
						temps.add(temp);
					}
					for (AnnotationFS t : temps) {
						editor.getCas().removeFsFromIndexes(t);
					}
				}

				// Speaker and addressee marks are always removed and then set again for the direct
				// speech under the caret, so at most one pair is shown.
				ArrayList<AnnotationFS> speakerAnnos = new ArrayList<>();
				for (AnnotationFS a : (editor.getCas().getAnnotationIndex(speakerType))) {
					speakerAnnos.add(a);
				}
				for (AnnotationFS a : (editor.getCas().getAnnotationIndex(spokenToType))) {
					speakerAnnos.add(a);
				}
				for (AnnotationFS b : speakerAnnos) {
					editor.removeAnnotation(b);
				}

				AnnotationFS coveringDS = null;

				// The first direct-speech annotation in index order whose span contains the caret,
				// both ends inclusive, is used.
				for (AnnotationFS ds : (editor.getCas().getAnnotationIndex(dsType))) {
					if (ds.getBegin() <= p.intValue() && ds.getEnd() >= p.intValue()) {
						coveringDS = ds;
						break;

					}
				}

				if (coveringDS != null) {

					// The Speaker and SpokenTo features are looked up by name on the direct-speech
					// type; a missing speaker ends the handler before the addressee is read, so no
					// addressee is marked then.
					Feature speaker = dsType.getFeatureByBaseName("Speaker");
					AnnotationFS speakerNE = (AnnotationFS) coveringDS.getFeatureValue(speaker);
					if (speakerNE == null)
						return;

					AnnotationFS createAnnotation = editor.getCas().createAnnotation(speakerType,
							speakerNE.getBegin(), speakerNE.getEnd());
					editor.addAnnotation(createAnnotation);

					Feature spokenToF = dsType.getFeatureByBaseName("SpokenTo");
					AnnotationFS spokenTo = (AnnotationFS) coveringDS.getFeatureValue(spokenToF);
					if (spokenTo == null)
						return;

					AnnotationFS createAnnotationFS = editor.getCas().createAnnotation(spokenToType, spokenTo.getBegin(),
							spokenTo.getEnd());
					editor.addAnnotation(createAnnotationFS);
					System.out.println("Added " + createAnnotationFS.getCoveredText());

				}

			}

		};
		MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_CARET_CHANGED",
				editorCaretChangedHandler);
		MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_MOUSE_MOVED",
				editorMouseMovedListener);

		editorSelectioNChangedHandler = new EventHandler() {

			@Override
			public void handleEvent(Event arg0) {

				// Each selection change first removes all selection markup, so only the marks for
				// the new selection remain.
				AnnotationIndex<AnnotationFS> annotationIndex = editor.getCas().getAnnotationIndex(tempType);

				List<AnnotationFS> aList = new ArrayList<>();
				for (AnnotationFS a : annotationIndex) {
					aList.add(a);
				}
				for (AnnotationFS a : editor.getCas().getAnnotationIndex(agreeType)) {
					aList.add(a);
				}
				for (AnnotationFS a : editor.getCas().getAnnotationIndex(disagreeType)) {
					aList.add(a);
				}

				for (AnnotationFS a : aList) {
					editor.getCas().removeFsFromIndexes(a);
				}

				@SuppressWarnings("unchecked")
				List<AnnotationFS> selection = (List<AnnotationFS>) arg0.getProperty(IEventBroker.DATA);
				// Only a single selected annotation is explained; an empty or multiple selection
				// leaves the text without markup.
				if (selection.size() != 1)
					return;

				AnnotationFS anno = selection.get(0);
				AnnotationFS fss = editor.getCas().createAnnotation(tempType, anno.getBegin(), anno.getEnd());
				editor.addAnnotation(fss);
				// Mark the preceding annotations as agreeing or disagreeing
				FSIterator<AnnotationFS> iterator = editor.getCas().getAnnotationIndex(debugTyp).iterator();
				// The iterator over the debug index is positioned on the selection and moved back
				// up to amountOfLastAnnos times, collecting the mentions before it.
				iterator.moveTo(anno);

				List<AnnotationFS> previousList = new ArrayList<>();
				for (int i = 0; i < amountOfLastAnnos; i++) {
					iterator.moveToPrevious();
					if (iterator.isValid())
						previousList.add(iterator.get());
				}

				// When the selected annotation is not of the debug type or a subtype, only the
				// blue selection mark stays, as the gender and numerus features used below are
				// taken from the debug type.
				if (!editor.getCas().getTypeSystem().subsumes(debugTyp, anno.getType()))
					previousList.clear();

				for (AnnotationFS last : previousList) {

					// String.valueOf turns a null feature value into "null", so checkForAgreement
					// always receives non-null strings; two missing genders then count as equal.
					boolean agree = checkForAgreement(String.valueOf(anno.getFeatureValueAsString(genderFeat)),
							String.valueOf(last.getFeatureValueAsString(genderFeat)),
							String.valueOf(anno.getFeatureValueAsString(numerusFeat)),
							String.valueOf(last.getFeatureValueAsString(numerusFeat)));

					AnnotationFS fs = null;

					if (agree) {
						fs = editor.getCas().createAnnotation(agreeType, last.getBegin(), last.getEnd());
					} else {
						fs = editor.getCas().createAnnotation(disagreeType, last.getBegin(), last.getEnd());
					}
					editor.addAnnotation(fs);

				}

				overlay.layout();
			}
		};

		MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_SELECTION_CHANGED",
				editorSelectioNChangedHandler);
	}

	/**
	 * This runs on every input change, and on renewPage and focus as well. Each call creates the
	 * tooltip anew; the colours are created once. The page is only built while this view is the selected element
	 * of its stack; otherwise the editor events are dropped.
	 */
	public void onEditorInputChanged(AnnotationEditorWidget editor) {

		this.editor = editor;
		// The colours are created on the first call only and before initTypes, which builds styles
		// from them; black stands for all seven, which preDestroy relies on.
		if (black == null) {
			black = new Color(overlay.getDisplay(), new RGB(0, 0, 0));
			red = new Color(overlay.getDisplay(), new RGB(255, 0, 0));
			green = new Color(overlay.getDisplay(), new RGB(39, 176, 87));
			white = new Color(overlay.getDisplay(), new RGB(255, 255, 255));
			blue = new Color(overlay.getDisplay(), new RGB(17, 103, 194));
			dsOne = new Color(overlay.getDisplay(), new RGB(209, 205, 212));
			dsTwo = new Color(overlay.getDisplay(), new RGB(178, 174, 181));
		}
		// The old tooltip is deactivated before a new one is bound to the editor widget, which may
		// be a different one.
		if (tooltip != null)
			tooltip.deactivate();
		tooltip = new CorefExplainTooltip(editor.getWidget());
		tooltip.setShift(new Point(5, 5));

		MPart findPart = partService.findPart(viewId);
		MUIElement selectedElement = null;
		if (findPart != null) {
			MElementContainer<MUIElement> parent = findPart.getParent();
			selectedElement = parent.getSelectedElement();
		}

		// A view whose part cannot be found, or that is not the selected element of its stack,
		// gets no page.
		if (selectedElement != null && selectedElement.getElementId().equals(viewId)) {

			boolean typesValid = initTypes();
			// Repeats until the preferences name a debug type present in the CAS; each OK saves
			// every returned key and value and tries again.
			while (!typesValid) {
				CorefExplainPreferencesDialog dialogue = new CorefExplainPreferencesDialog(overlay.getShell());
				int open = dialogue.open();
				// Cancelled: the page and the editor events go, as the types stay unknown.
				if (open != Window.OK) {
					for (Control c : overlay.getChildren()) {
						c.dispose();
					}
					unsubscribeFromEvents();
					return;
				}
				HashMap<String, String> preferences = dialogue.getPreferences();
				for (String l : preferences.keySet()) {
					ApplicationUtil.saveToPreferences(l, preferences.get(l));
				}
				typesValid = initTypes();
			}

			// The previous page is disposed only after the types resolve, so initLayout starts
			// from an empty overlay.
			for (Control c : overlay.getChildren()) {
				c.dispose();
			}

			annoList = new ArrayList<>();

			for (AnnotationFS a : editor.getCas().getAnnotationIndex(debugTyp)) {
				annoList.add(a);
			}

			// The counts are keyed by the id feature, as the Freq. column and renewPage read them.
			freqMap = new HashMap<String, Integer>();
			for (AnnotationFS anno : annoList) {
				if (freqMap.containsKey(anno.getFeatureValueAsString(idFeat))) {
					int freq = freqMap.get(anno.getFeatureValueAsString(idFeat));
					freqMap.put(anno.getFeatureValueAsString(idFeat), freq + 1);
				} else {
					freqMap.put(anno.getFeatureValueAsString(idFeat), 1);
				}
			}

			initLayout(this.overlay);
			// Editor handlers are registered only once; an existing subscription is kept.
			if (!subscribed) {
				subscribeToEvents();
			}

			// The overlay and its parent are laid out again so the new widgets get their sizes.
			overlay.layout();
			overlay.getParent().layout();
		} else {
			// A hidden view drops the editor events until onFocus rebuilds the page.
			unsubscribeFromEvents();
			this.subscribed = false;
		}
	}

	/**
	 * Disposes the page, drops the editor events and forgets the editor, so the next onFocus asks
	 * for the active editor again.
	 */
	public void onEditorClosed() {
		System.out.println("close corefview");

		for (Control c : overlay.getChildren()) {
			c.dispose();
		}

		unsubscribeFromEvents();
		this.subscribed = false;
		this.editor = null;
	}

	/**
	 * Returns false while any of the nine preference keys still holds the "null" default, which
	 * serves as the not-configured marker, or while the debug type is unknown. Other type names that the type system does not know resolve
	 * to null.
	 */
	private boolean initTypes() {

		String sIsNe = ApplicationUtil.getFromPreferences("Enter IsNEFeature", "null");
		String sDebugType = ApplicationUtil.getFromPreferences("Enter CorefDebugType", "null");
		String sgender = ApplicationUtil.getFromPreferences("DebugGender Feature", "null");
		String sNumerus = ApplicationUtil.getFromPreferences("DebugNumerus Feature", "null");
		String sPerson = ApplicationUtil.getFromPreferences("Debug PersonFeature", "null");
		String sResolvedTo = ApplicationUtil.getFromPreferences("Enter ResolvedToFeature", "null");
		String sId = ApplicationUtil.getFromPreferences("Enter Debug-ID", "null");
		String sIsCorrect = ApplicationUtil.getFromPreferences("Enter IsResolvedCorrectly", "null");
		String sIsSubject = ApplicationUtil.getFromPreferences(ApplicationPreferences.EXPLAIN_COREF_ISSUBJECT, "null");

		boolean fullyInitalized = !(sIsNe.equals("null") || sDebugType.equals("null") || sgender.equals("null")
				|| sNumerus.equals("null") || sPerson.equals("null") || sResolvedTo.equals("null")
				|| sId.equals("null") || sIsCorrect.equals("null") || sIsSubject.equals("null"));

		if (!fullyInitalized)
			return false;

		// Only the debug type is required; the helper types and the features may come back null
		// when the type system or the debug type does not define them.
		debugTyp = editor.getCas().getTypeSystem().getType(sDebugType);
		if (debugTyp == null)
			return false;
		tempType = editor.getCas().getTypeSystem().getType(tempTypeString);
		agreeType = editor.getCas().getTypeSystem().getType(temptypeAgreeString);
		disagreeType = editor.getCas().getTypeSystem().getType(temptypeDisAgreeString);
		dSBegEndType = editor.getCas().getTypeSystem().getType(temptypeDSBegEnd);
		dSBegEndType2 = editor.getCas().getTypeSystem().getType(temptypeDSBegEnd2);
		speakerType = editor.getCas().getTypeSystem().getType(speaker);
		spokenToType = editor.getCas().getTypeSystem().getType(spokenTo);

		// All styles are hidden first, so only the types made visible below are drawn.
		editor.allStylesInvisible();

		idFeat = debugTyp.getFeatureByBaseName(sId);
		isResolvedCorrectlyFeat = debugTyp.getFeatureByBaseName(sIsCorrect);
		isNEFeat = debugTyp.getFeatureByBaseName(sIsNe);
		personFeat = debugTyp.getFeatureByBaseName(sPerson);

		numerusFeat = debugTyp.getFeatureByBaseName(sNumerus);
		genderFeat = debugTyp.getFeatureByBaseName(sgender);
		resolvedTo = debugTyp.getFeatureByBaseName(sResolvedTo);
		isSubject = debugTyp.getFeatureByBaseName(sIsSubject);

		// The named-entity type is optional: when configured and found, it is drawn with an orange
		// background on layer 1, and orange is created once and reused on later calls.
		Type netype = editor.getCas().getTypeSystem()
				.getType(ApplicationUtil.getFromPreferences("Enter Named-Entity-Type", "null"));
		if (netype != null) {
			editor.changeVisibility(netype, true);
			editor.changeLayer(netype, 1);
			StyleRange rangeTyp2 = new StyleRange();
			if (orange == null)
				orange = new Color(overlay.getDisplay(), 224, 139, 27);
			rangeTyp2.background = orange;
			AnnoStyle style2 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp2), rangeTyp2);
			editor.changeStyle(netype, style2);
		}

		// dsType must be set before annotateDstempType, which iterates over its index.
		dsType = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.DirectSpeech");

		annotateDstempType();

		this.editor.changeVisibility(debugTyp, true);
		this.editor.changeVisibility(tempType, true);
		this.editor.changeVisibility(agreeType, true);
		this.editor.changeVisibility(disagreeType, true);
		this.editor.changeVisibility(dSBegEndType, true);
		this.editor.changeVisibility(dSBegEndType2, true);
		this.editor.changeVisibility(speakerType, true);
		this.editor.changeVisibility(spokenToType, true);
		this.editor.changeVisibility(dsType, true);
		// Layer numbers: direct speech 0, debug annotations and named entities 1, the selection
		// marks 2.
		this.editor.changeLayer(debugTyp, 1);
		this.editor.changeLayer(dsType, 0);
		this.editor.changeLayer(tempType, 2);
		this.editor.changeLayer(agreeType, 2);
		this.editor.changeLayer(disagreeType, 2);

		// Style mapping: debug annotations use the correction strategy in red; the selection gets
		// a blue, disagreeing mentions a red and agreeing ones a green background; direct speech
		// is italic over two alternating greys; speaker and addressee get red and blue ovals.
		StyleRange rangeTyp = new StyleRange();
		rangeTyp.background = red;
		AnnoStyle style = new AnnoStyle(new CorefCorrectionDrawingStrategy(rangeTyp), rangeTyp);

		StyleRange rangeTyp2 = new StyleRange();
		rangeTyp2.background = blue;
		AnnoStyle style2 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp2), rangeTyp2);

		StyleRange rangeTyp3 = new StyleRange();
		rangeTyp3.background = red;
		AnnoStyle style3 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp3), rangeTyp3);

		StyleRange rangeTyp4 = new StyleRange();
		rangeTyp4.background = green;
		AnnoStyle style4 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp4), rangeTyp4);

		StyleRange rangeTyp5 = new StyleRange();
		rangeTyp5.background = dsOne;
		AnnoStyle style5 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp5), rangeTyp5);

		StyleRange rangeTyp6 = new StyleRange();
		rangeTyp6.background = dsTwo;
		AnnoStyle style6 = new AnnoStyle(new BackgroundGCDrawingStrategy(rangeTyp6), rangeTyp6);

		StyleRange rangeTypDS = new StyleRange();
		AnnoStyle styleDS = new AnnoStyle(new ItalicDrawingStrategy(rangeTypDS), rangeTypDS);

		StyleRange rangeTypSpeaker = new StyleRange();
		rangeTypSpeaker.background = red;
		AnnoStyle styleSpeaker = new AnnoStyle(new OvalDrawingStrategy(rangeTypSpeaker), rangeTypSpeaker);

		StyleRange rangeTypSpokenTo = new StyleRange();
		rangeTypSpokenTo.background = blue;
		AnnoStyle styleSpokenTo = new AnnoStyle(new OvalDrawingStrategy(rangeTypSpokenTo), rangeTypSpokenTo);

		editor.changeStyle(debugTyp, style);
		editor.changeStyle(tempType, style2);
		editor.changeStyle(disagreeType, style3);
		editor.changeStyle(agreeType, style4);
		editor.changeStyle(dsType, styleDS);
		editor.changeStyle(dSBegEndType, style5);
		editor.changeStyle(dSBegEndType2, style6);
		editor.changeStyle(speakerType, styleSpeaker);
		editor.changeStyle(spokenToType, styleSpokenTo);
		editor.setActiveMode(debugTyp);

		return true;
	}

	// Alternately marks direct speech annotations with two helper types
	private void annotateDstempType() {

		// Without the first helper type nothing is marked.
		if (dSBegEndType == null)
			return;

		// Old helper marks are removed first, so repeated calls do not pile up annotations; they
		// are collected before removal to leave the indexes unchanged during iteration.
		List<AnnotationFS> toDelete = new ArrayList<>();
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(dSBegEndType)) {
			toDelete.add(a);
		}
		for (AnnotationFS a : editor.getCas().getAnnotationIndex(dSBegEndType2)) {
			toDelete.add(a);
		}

		for (AnnotationFS a : toDelete) {
			editor.getCas().removeFsFromIndexes(a);
		}

		// Passages alternate by position in the index: the 1st, 3rd and 5th get dSBegEndType, the
		// 2nd and 4th get dSBegEndType2, so two neighbouring passages show different greys.
		int index = 0;

		for (AnnotationFS a : editor.getCas().getAnnotationIndex(dsType)) {
			if (index % 2 == 0) {
				AnnotationFS createAnnotation = editor.getCas().createAnnotation(dSBegEndType, a.getBegin(),
						a.getEnd());
				editor.getCas().addFsToIndexes(createAnnotation);
			} else {
				AnnotationFS createAnnotation = editor.getCas().createAnnotation(dSBegEndType2, a.getBegin(),
						a.getEnd());
				editor.getCas().addFsToIndexes(createAnnotation);
			}
			index++;
		}
	}

	private void initLayout(Composite parent) {

		// Two-column grid: comp2 with the controls spans both columns, then the empty composite
		// and compp with the filters and the table follow as grid cells.
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 5;
		layout.numColumns = 2;
		layout.verticalSpacing = 5;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		overlay.setLayout(layout);

		Composite comp2 = new Composite(overlay, SWT.BORDER);
		comp2.setVisible(true);
		GridLayout gdd = new GridLayout();
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.horizontalAlignment = GridData.FILL;
		comp2.setLayout(gdd);
		comp2.setLayoutData(gridData2);

		// The combo lists the error categories; choosing one writes it to the selected annotation
		// (see initComboViewer).
		comboViewer = new ComboViewer(comp2, SWT.NONE);
		initComboViewer();

		this.buttonNewErrorCategory = new Button(comp2, SWT.PUSH);
		this.buttonNewErrorCategory.setText("New Category");
		this.buttonNewErrorCategory.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ErrorCategoryDialog dialog = new ErrorCategoryDialog(CorefExplanationView.this.overlay.getShell());
				int open = dialog.open();
				if (open == Window.OK) {
					String text = dialog.getErrorCategory();
					// The saved preference is every category now known plus the new one, joined by
					// ";": a set {A, B} and the new C give "A;B;C" in the set's iteration order.
					// renewPage then rebuilds the page, and initComboViewer reads the list back.
					String prefText = "";
					for (String errorCode : problemSet) {
						prefText += errorCode + ";";
					}
					prefText += text;
					ApplicationUtil.saveToPreferences("COREFERENCE_ERROR_CATEGORIES", prefText);
					try {
						renewPage();
					} catch (CASException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);

			}
		});

		showErrorStatistics = new Button(comp2, SWT.NONE);
		showErrorStatistics.setText("Error Statistic in words");
		showErrorStatisticsHuman = new Button(comp2, SWT.NONE);
		showErrorStatisticsHuman.setText("Error Statistics per Category");
		showErrorStatistics.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				HashMap<String, Integer> map = getErrorStatistics();
				CorefErrorStatistics demo = new CorefErrorStatistics("Error Statistik pro Wort", map);
				demo.pack();
				RefineryUtilities.centerFrameOnScreen(demo);
				demo.setVisible(true);

			}

			// Counts the covered texts of debug annotations whose correctness value is not exactly
			// "true": two wrong "er" and one wrong "sie" give {er=2, sie=1}.
			private HashMap<String, Integer> getErrorStatistics() {
				HashMap<String, Integer> errorMapping = new HashMap<>();

				for (AnnotationFS fs : editor.getCas().getAnnotationIndex(debugTyp)) {
					if (!fs.getFeatureValueAsString(isResolvedCorrectlyFeat).equals("true")) {
						if (errorMapping.containsKey(fs.getCoveredText())) {
							Integer integer = errorMapping.get(fs.getCoveredText());
							integer = integer + 1;
							errorMapping.put(fs.getCoveredText(), integer);
						} else {
							errorMapping.put(fs.getCoveredText(), 1);
						}
					}
				}
				return errorMapping;

			}

		});
		showErrorStatisticsHuman.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

				widgetSelected(e);

			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				HashMap<String, Integer> map = getErrorStatistics();
				CorefErrorStatistics demo = new CorefErrorStatistics("Error Statistik pro Kategorie", map);
				demo.pack();
				RefineryUtilities.centerFrameOnScreen(demo);
				demo.setVisible(true);

			}

			private HashMap<String, Integer> getErrorStatistics() {
				HashMap<String, Integer> errorMapping = new HashMap<>();

				// Counts ErrorCategory values over all debug annotations; annotations without a
				// category are skipped.
				Feature errorCat = debugTyp.getFeatureByBaseName("ErrorCategory");

				for (AnnotationFS fs : editor.getCas().getAnnotationIndex(debugTyp)) {
					if (fs.getFeatureValueAsString(errorCat) != null) {
						if (errorMapping.containsKey(fs.getFeatureValueAsString(errorCat))) {
							Integer integer = errorMapping.get(fs.getFeatureValueAsString(errorCat));
							integer = integer + 1;
							errorMapping.put(fs.getFeatureValueAsString(errorCat), integer);
						} else {
							errorMapping.put(fs.getFeatureValueAsString(errorCat), 1);
						}
					}
				}
				return errorMapping;

			}

		});
		// jump to next error annotation
		buttonJumpToNext = new Button(comp2, SWT.PUSH);
		buttonJumpToNext.setText("Jump To Next Error ");
		buttonJumpToNext.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Searches from the caret, not from the selection; the highlight takes begin and
				// length, so 10..14 is highlighted with length 4.
				AnnotationFS toHIghlight = getNextToHighLight(editor.getWidget().getCaretOffset());
				if (toHIghlight == null)
					return;
				editor.highlightRange(toHIghlight.getBegin(), toHIghlight.getEnd() - toHIghlight.getBegin(), true);
				editor.setSelection(toHIghlight);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);

			}
		});

		// Label accuracy
		textLinkAccuracy = new Text(comp2, SWT.NONE);
		textLinkAccuracy.setEditable(false);
		String linkAccuracy = calculateLinkAccuracy();
		// The value is shown with one decimal and "%". Example: 83.3333 becomes "83.3%". NaN, for
		// an empty list, leaves the text unset.
		if (!linkAccuracy.equals("NaN")) {
			textLinkAccuracy.setText(String.format(Locale.ROOT, "Link Accuracy: %.1f%%", Double.parseDouble(linkAccuracy)));
		}

		// Open new interaction diagram
		this.buttonOpenInteractionDiagram = new Button(comp2, SWT.PUSH);
		this.buttonOpenSentenceEntityDiagram = new Button(comp2, SWT.PUSH);
		this.buttonOpenInteractionDiagram.setText("Open Interaction Diagram");
		this.buttonOpenSentenceEntityDiagram.setText("Open Entity Appearance Overview");
		this.buttonOpenSentenceEntityDiagram.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				CorefPersonMetaanalysisDialog dialog = new CorefPersonMetaanalysisDialog(overlay.getShell(), editor);
				dialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		this.buttonOpenInteractionDiagram.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				CorefExplainInteractionDialog dialog = new CorefExplainInteractionDialog(overlay.getShell(), editor);
				dialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// comp2's layout is replaced by a two-column grid once its children exist, so the controls
		// are laid out in pairs.
		GridLayout gridBelow = new GridLayout(2, false);
		comp2.setLayout(gridBelow);

		Composite composite = new Composite(overlay, SWT.NONE);
		gdd = new GridLayout();

		gdd.numColumns = 3;
		gdd.marginRight = 0;
		gdd.marginLeft = 0;
		gdd.marginTop = 0;
		gdd.marginBottom = 0;

		composite.setLayout(gdd);

		comp2.setSize(overlay.getSize());

		// ABOVE THIS THE COMBOBOX ETC

		Composite compp = new Composite(overlay, SWT.NONE);
		compp.setVisible(true);
		GridLayout lay = new GridLayout(2, false);
		compp.setLayout(lay);

		Label idFilterLabel = new Label(compp, SWT.NONE);
		idFilterLabel.setText("ID Filter active: ");
		idButton = new Button(compp, SWT.CHECK);
		idButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The checkbox calls renewPage, which rebuilds the whole page asynchronously.
		idButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					renewPage();
				} catch (CASException e1) {
					e1.printStackTrace();
				}
			}
		});

		Label searchLabel = new Label(compp, SWT.NONE);
		searchLabel.setText("Search: ");
		Text searchText = new Text(compp, SWT.BORDER | SWT.SEARCH);
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		viewer = new TableViewer(compp,
				SWT.MULTI | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		createColumns(viewer);

		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());

		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		viewer.getControl().setLayoutData(gridData);
		compp.setLayoutData(gridData);

		// The listener reads filter, which is assigned just below, before any key can be released.
		searchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent ke) {
				filter.setSearchText(searchText.getText());
				viewer.refresh();
			}
		});
		// Both filters apply to the table; a row is shown only when each of them lets it pass.
		filter = new NameFilter();
		viewer.addFilter(filter);
		idFilter = new IDFilter();
		viewer.addFilter(idFilter);
		// Runs after the columns and filters exist; it assigns missing IDs and sets annoList as
		// the table input.
		createTableViewer();
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

	}

	/**
	 * Counts annotations whose correctness string contains the letter "t", as "true" does, and
	 * divides by the number of annotations: 5 of 6 gives 83.333…, and an empty list gives 0/0 =
	 * NaN. A null correctness value throws NullPointerException.
	 */
	private String calculateLinkAccuracy() {

		double correct = 0;
		for (AnnotationFS a : annoList) {
			if (a.getFeatureValueAsString(this.isResolvedCorrectlyFeat).contains("t"))
				correct++;
		}

		double value = (correct / annoList.size());
		value *= 100;
		return (new Double(value)).toString();
	}

	/**
	 * Loads the saved categories into the shared problemSet before handing its contents to the
	 * combo, so each rebuild shows the built-in and all saved categories.
	 */
	private void initComboViewer() {
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		String fromPreferences = ApplicationUtil.getFromPreferences("COREFERENCE_ERROR_CATEGORIES", "null");
		if (!fromPreferences.equals("null"))
			problemSet.addAll(Arrays.asList(fromPreferences.split(";")));

		comboViewer.setInput(problemSet.toArray(new String[0]));
		comboViewer.getCombo().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The category is written only when exactly one visible annotation is selected;
				// the editor is told of the change, then the next unresolved annotation after it
				// is highlighted and selected.
				Feature errorFeature = debugTyp.getFeatureByBaseName("ErrorCategory");

				String sel = (String) ((IStructuredSelection) comboViewer.getSelection()).getFirstElement();
				if (editor.getSelectionOfVisibleAnnotations().size() == 1) {
					AnnotationFS annotationFS = editor.getSelectionOfVisibleAnnotations().get(0);
					annotationFS.setFeatureValueFromString(errorFeature, sel);
					editor.changeAnnotation(annotationFS);
					AnnotationFS toHIghlight = getNextToHighLight(annotationFS);
					if (toHIghlight == null)
						return;
					getEditor().highlightRange(toHIghlight.getBegin(), toHIghlight.getEnd() - toHIghlight.getBegin(),
							true);
					getEditor().setSelection(toHIghlight);
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

	}

	/**
	 * Sorts annoList in place, then returns the first annotation beginning strictly after actual
	 * whose correctness value is not "true", or null; annotations starting at the same offset as
	 * actual are skipped.
	 */
	private AnnotationFS getNextToHighLight(AnnotationFS actual) {
		Collections.sort(annoList, new AnnotationComparator());

		for (int i = 0; i < annoList.size(); i++) {
			if (actual.getBegin() < annoList.get(i).getBegin() && !annoList.get(i).getFeatureValueAsString(isResolvedCorrectlyFeat).equals("true")){
				return annoList.get(i);
			}
		}
		return null;
	}

	/**
	 * Same search, starting from a caret offset: with caret 20, an error beginning at 20 is
	 * skipped and one beginning at 21 is returned.
	 */
	private AnnotationFS getNextToHighLight(int caretOffset) {
		Collections.sort(annoList, new AnnotationComparator());
		for (int i = 0; i < annoList.size(); i++) {
			if (caretOffset < annoList.get(i).getBegin() && !annoList.get(i).getFeatureValueAsString(isResolvedCorrectlyFeat).equals("true"))
				return annoList.get(i);
		}
		return null;
	}

	/**
	 * Refreshes the list and counts, then schedules the full rebuild with asyncExec, so it runs
	 * after the calling listener has returned; the rebuild disposes every child of overlay,
	 * including the widget whose listener called here.
	 */
	public void renewPage() throws CASException {

		annoList = new ArrayList<>();

		for (AnnotationFS a : editor.getCas().getAnnotationIndex(debugTyp)) {
			annoList.add(a);
		}

		freqMap = new HashMap<String, Integer>();
		for (AnnotationFS anno : annoList) {
			if (freqMap.containsKey(anno.getFeatureValueAsString(idFeat))) {
				int freq = freqMap.get(anno.getFeatureValueAsString(idFeat));
				freq++;
				freqMap.put(anno.getFeatureValueAsString(idFeat), freq);
			} else {
				freqMap.put(anno.getFeatureValueAsString(idFeat), 1);
			}
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				onEditorInputChanged(editor);

			}
		};
		overlay.getDisplay().asyncExec(r);
	}

	private void createTableViewer() {

		// assign fresh IDs above the current maximum to annotations without one
		Integer maxId = 0;
		// Example: IDs "3", "", null and "7" give a maximum of 7; the empty one becomes 8 and the
		// null one 9, in list order. A non-numeric ID makes parseInt throw NumberFormatException.
		for (AnnotationFS annot : annoList) {
			if (annot.getFeatureValueAsString(idFeat) != null && !annot.getFeatureValueAsString(idFeat).isEmpty()) {
				Integer ids = Integer.parseInt(annot.getFeatureValueAsString(idFeat));
				if (ids > maxId)
					maxId = ids;
			}
		}
		// New IDs are written into the CAS; freqMap was counted before, so these rows show "1" in
		// the Freq. column.
		for (AnnotationFS anno : annoList) {
			String id = anno.getFeatureValueAsString(idFeat);
			if (id == null || id.isEmpty()) {
				maxId = maxId + 1;
				anno.setFeatureValueFromString(idFeat, maxId.toString());
			}
		}

		viewer.setInput(annoList);
		viewer.refresh();
	}

	private void createColumns(TableViewer viewer) {
		// The column numbers 0 to 8 are only passed on to the header click listener.
		TableViewerColumn colName = createTableViewerColumn("Text", 100, 0);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				return p.getCoveredText();
			}
		});

		TableViewerColumn colFreq = createTableViewerColumn("Freq.", 30, 1);
		colFreq.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				String id = p.getFeatureValueAsString(idFeat);
				// An ID missing from freqMap shows "1".
				if (freqMap.containsKey(id)) {
					return freqMap.get(id).toString();
				}
				return "1";

			}
		});

		TableViewerColumn colID = createTableViewerColumn("ID", 30, 2);

		colID.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				return p.getFeatureValueAsString(idFeat);
			}
		});

		TableViewerColumn numerus = createTableViewerColumn("Numerus", 30, 3);
		numerus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Numerus and gender show icons only; getText returns null so no text appears
				// beside them.
				return null;
			}

			@Override
			public Image getImage(Object element) {
				AnnotationFS p = (AnnotationFS) element;

				Image numerus = loadImage(p.getFeatureValueAsString(numerusFeat));
				return numerus;
			}
		});

		TableViewerColumn colGender = createTableViewerColumn("Gender", 30, 4);

		colGender.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return null;
			}

			@Override
			public Image getImage(Object element) {
				AnnotationFS p = (AnnotationFS) element;

				return loadImage(p.getFeatureValueAsString(genderFeat));
			}
		});

		TableViewerColumn colPerson = createTableViewerColumn("Person", 30, 5);

		colPerson.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				String featureValue = p.getFeatureValueAsString(personFeat);
				return featureValue;
			}
		});

		TableViewerColumn colIsNE = createTableViewerColumn("IsNe", 30, 6);

		colIsNE.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				return p.getFeatureValueAsString(isNEFeat);
				}
		});

		TableViewerColumn colCorrect = createTableViewerColumn("Correct", 30, 7);

		colCorrect.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				return p.getFeatureValueAsString(isResolvedCorrectlyFeat);
				}
		});

		TableViewerColumn colResolvedTo = createTableViewerColumn("ResolvedTo", 30, 8);
		colResolvedTo.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AnnotationFS p = (AnnotationFS) element;
				// Shows the covered text of the annotation held in the ResolvedTo feature, or
				// "NULL" when the feature, its value or the text is missing.
				if(p == null || resolvedTo == null)
					return "NULL";
				AnnotationFS resolved = (AnnotationFS) p.getFeatureValue(resolvedTo);
				if(resolved == null)
					return "NULL";
				String coveredText = resolved.getCoveredText();
				if(coveredText == null)
					return "NULL";
				return coveredText;
				}
		});

	}

	/**
	 * Cached per exact feature value, so "Male" and "male" get two images loaded from the same
	 * file; null is mapped to "empty", which matches no known value and becomes a red square.
	 */
	public Image loadImage(String featureValue) {

		if (featureValue == null)
			featureValue = "empty";

		if (this.imageMapping.containsKey(featureValue)) {
			return this.imageMapping.get(featureValue);
		}

		// Matching ignores case; every image made here goes into imageMapping and is disposed in
		// preDestroy.
		if (featureValue.toLowerCase().equals("singular")) {
			Image createImage = ApplicationUtil.createImage("icons/catHuman.jpg");
			this.imageMapping.put(featureValue, createImage);
			return createImage;
		} else if (featureValue.toLowerCase().equals("plural")) {
			Image createImage = ApplicationUtil.createImage("icons/catCrowd.png");
			this.imageMapping.put(featureValue, createImage);
			return createImage;
		} else if (featureValue.toLowerCase().equals("male")) {
			Image createImage = ApplicationUtil.createImage("icons/male.png");
			this.imageMapping.put(featureValue, createImage);
			return createImage;
		} else if (featureValue.toLowerCase().equals("female")) {
			Image createImage = ApplicationUtil.createImage("icons/female.png");
			this.imageMapping.put(featureValue, createImage);
			return createImage;
		} else if (featureValue.toLowerCase().equals("unknown")) {
			Image createImage = ApplicationUtil.createImage("icons/unknownGender.png");
			this.imageMapping.put(featureValue, createImage);
			return createImage;
		} else {
			// unknown values are shown as a red square
			Image im = new Image(editor.getParent().getDisplay(), 16, 16);
			GC gc = new GC(im);
			gc.setBackground(red);
			gc.fillRectangle(0, 0, 16, 16);
			gc.dispose();
			this.imageMapping.put(featureValue, im);
			return im;
		}
	}

	/**
	 * Creates a resizable, movable column with the given title and width; clicking its header
	 * marks it as the table's sort column and refreshes the viewer.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int bound, int colNumber) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		column.addSelectionListener(getSelectionAdapter(column, colNumber));
		return viewerColumn;
	}

	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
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
	 * Converts the end offset to the length that highlightRange takes: 10..14 becomes length 4.
	 */
	private void changeHighlighting(int beg, int end, boolean b) {
		editor.highlightRange(beg, end - beg, true);
	}

	public List<AnnotationFS> getAnnoList() {
		return annoList;
	}

	public void setAnnoList(List<AnnotationFS> annoList) {
		this.annoList = annoList;
	}

	public AnnotationEditorWidget getEditor() {
		return editor;
	}

	public TableViewer getViewer() {
		return viewer;
	}

	public void setViewer(TableViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Allows for cleanup operations. This method is annotated with @PreDestroy
	 * and executed right before the instance is removed from the model and
	 * destroyed.
	 */
	@PreDestroy
	public void preDestroy() {
		// Every cached image and every colour this view created is disposed here; black stands for
		// the seven colours created together, while orange exists only when a named-entity type
		// was styled.
		for (Image image : imageMapping.values()) {
			image.dispose();
		}
		if (black != null) {
			black.dispose();
			red.dispose();
			green.dispose();
			white.dispose();
			blue.dispose();
			dsOne.dispose();
			dsTwo.dispose();
		}
		if (orange != null)
			orange.dispose();
	}

	/**
	 * broker.send delivers synchronously, so the view-stack handlers run before the subscription
	 * check below. The page is rebuilt if an editor is still known; without one, the active editor
	 * is asked for.
	 */
	@Focus
	public void onFocus() {
		broker.send("VIEW_STACK_FOCUS_CHANGED", "");
		if(!subscribed && editor != null)
			onEditorInputChanged(editor);
		if (editor == null) {
			// a view opened after the editor asks for it; subscribed first, so the answer arrives
			MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_INPUT_CHANGED",
					onEditorInputChangedHandler);
			// Passes this view as the request data.
			broker.send("REQUEST_ACTIVE_EDITOR", this);
		}
	}

	/**
	 * The colours stay in use by the editor styles and the tooltip; they are disposed in preDestroy.
	 */
	@Persist
	public void save() {
	}

	@Override
	public void coupleToPerspective() {
		System.out.println("Couple CorefCorrectionView");
		// Brings the part to the top, then subscribes the view-level handlers before the editor
		// handlers.
		partService.bringToTop(part);

		MasterPart.subscribeForEvent(CorefExplanationView.class, "VIEW_STACK_FOCUS_CHANGED", onViewStackChangedHandler);
		MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_CLOSED_EVENT",
				onEditorClosedHandler);
		MasterPart.subscribeForEvent(CorefExplanationView.class, "EDITOR_INPUT_CHANGED",
				onEditorInputChangedHandler);
		// a second couple (bringToTop shows the part again) keeps the handlers already subscribed,
		// so unsubscribeFromEvents still reaches them
		if (!subscribed)
			subscribeToEvents();
	}

	@Override
	public void decoupleFromPerspective() {
		System.out.println("Decouple CorefCorrectionView");
		// Reverse of coupleToPerspective: the editor handlers go first, then the three view-level
		// handlers.
		unsubscribeFromEvents();
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "VIEW_STACK_FOCUS_CHANGED", onViewStackChangedHandler);
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "EDITOR_CLOSED_EVENT",
				onEditorClosedHandler);
		MasterPart.unsubscribeFromEvent(CorefExplanationView.class, "EDITOR_INPUT_CHANGED",
				onEditorInputChangedHandler);
	}

}
