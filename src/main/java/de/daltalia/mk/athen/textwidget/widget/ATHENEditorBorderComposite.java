package de.daltalia.mk.athen.textwidget.widget;

import de.daltalia.mk.athen.textwidget.drawingstrategies.IAnnotationDrawingStrategy;
import de.daltalia.mk.athen.textwidget.struct.AnnotationToDSPair;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A helper class for {@link ATHENEditorWidget}
 * 
 *         This composite draws a border bar for each of a list of
 *         {@link AnnotationToDSPair} altogether with the ATHENEditorWidget it
 *         is linked to.
 * 
 * 
 */
public class ATHENEditorBorderComposite extends Composite {
	/** The default width */
	public final static int DEFAULT_WIDTH = 15;

	/** The list of annotation to DS pairs */
	private List<AnnotationToDSPair> annoToDSPairs;
	/** The widget */
	private ATHENEditorWidget widget;
	/** The widgets that control the rendering and behavior of the border */
	private Map<AnnotationToDSPair, Composite> controlledWidgets;
	
	/**
	 * Constructs a standard {@link Composite}
	 * 
	 * @param parent
	 * @param style
	 */
	public ATHENEditorBorderComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Sets the input and initializes the layout
	 * 
	 * @param borderAnnotations
	 * @param widget
	 */
	public void setInput(List<AnnotationToDSPair> borderAnnotations,
			ATHENEditorWidget widget) {
		// The caller's list is kept by reference and sorted in place by initLayout, so its order
		// changes.
		annoToDSPairs = borderAnnotations;
		this.widget = widget;
		initLayout();
	}

	/**
	 * Initializes the layout
	 */
	private void initLayout() {
		// Clear controls
		for (Control cont : getChildren()) {
			// Old bars are disposed first so repeated setInput calls replace the bars instead of
			// adding more.
			cont.dispose();
		}
		// Init a background color
		this.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		this.setLayout(null);

		// Map for all widgets that control the border
		controlledWidgets = new HashMap<AnnotationToDSPair, Composite>();

		// Sort collection of annotations to have the smaller annotations first
		Collections.sort(annoToDSPairs, new Comparator<AnnotationToDSPair>() {

			@Override
			public int compare(AnnotationToDSPair o1, AnnotationToDSPair o2) {
				AnnotationFS a1 = o1.getAnno();
				AnnotationFS a2 = o2.getAnno();
				// Shorter annotations sort first, so an annotation inside another sorts before
				// it. Equal lengths are ordered by begin, then by end.
				int cmp = Integer.compare(a1.getEnd() - a1.getBegin(), a2.getEnd() - a2.getBegin());
				if (cmp != 0)
					return cmp;
				cmp = Integer.compare(a1.getBegin(), a2.getBegin());
				if (cmp != 0)
					return cmp;
				return Integer.compare(a1.getEnd(), a2.getEnd());
			}

		});

		// For each annotation pair
		for (final AnnotationToDSPair pair : annoToDSPairs) {

			// Construct composite
			final Composite composite = new Composite(this, SWT.BORDER);

			// Add clicking behavior
			composite.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					// Clicking a bar selects the annotation's span from begin to end and scrolls
					// it into view.
					widget.setSelection(new Point(pair.getAnno().getBegin(), pair.getAnno().getEnd()));
					widget.showSelection();
				}
			});

			// Apply coloring and styling
			applyStyling(composite, pair.getDrawingstrategy());
			controlledWidgets.put(pair, composite);
		}

		// Update the bounds
		changeBounds();
	}

	private void applyStyling(Composite composite, IAnnotationDrawingStrategy drawingstrategy) {
		// TODO: Make more sophisticated
		composite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));

	}

	/**
	 * Updates the bounds
	 */
	public void updateBounds() {
		// Bar positions depend on the widget's line count and this composite's height, so call
		// this after either changes.
		changeBounds();
	}

	/**
	 * Changes the bounds of the custom drawn areas
	 */
	private void changeBounds() {
		controlledWidgets.forEach((pair, composite) -> {
			// Maps a text line to a pixel row. The +0.0 forces floating-point division. For
			// example, line 10 of 40 in a 200-pixel bar gives 10/40*200 = 50.
			double topOffset = ((widget.getLineAtOffset(pair.getAnno().getBegin()) ) / ((widget.getLineCount()+0.0)) *  getBounds().height);
			double bottomOffset = ((widget.getLineAtOffset(pair.getAnno().getEnd()) + 1) / ((widget.getLineCount()+0.0)) *  getBounds().height);
			// The bar reaches to the bottom of the end line, so it covers at least one line.
			composite.setBounds(0, (int) topOffset, getBounds().width - 2, (int) (bottomOffset - topOffset));
			DefaultToolTip toolTip = (DefaultToolTip) composite.getData("toolTip");
			if (toolTip == null) {
				toolTip = new DefaultToolTip(composite);
				composite.setData("toolTip", toolTip);
			}
			toolTip.setShift(new Point(5, 5));
			// Types whose name contains "Scene" show their "Type" feature value as the tooltip.
			// All other types show the annotation's toString.
			if (pair.getAnno().getType().getName().contains("Scene")) {
				toolTip.setText(pair.getAnno().getFeatureValueAsString(
						pair.getAnno().getType().getFeatureByBaseName("Type")));
			} else {
				toolTip.setText(pair.getAnno().toString());
			}

		});

	}
	

}
