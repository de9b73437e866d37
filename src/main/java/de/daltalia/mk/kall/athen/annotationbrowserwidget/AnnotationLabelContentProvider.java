/*
 * Renders each node of the annotation browser tree as a text label and, for style entries and
 * annotations, a small type icon. update picks a label by the element's class: index name, type
 * short name with annotation count, covered text, feature name and value, or structure type name.
 * Icons are 16-pixel images cached per annotation type and redrawn on each update with the style's
 * background and two letters taken from its drawing strategy class. dispose releases the cached
 * images and the drawing resources created in the constructor.
 */
package de.daltalia.mk.kall.athen.annotationbrowserwidget;

import de.daltalia.mk.athen.textwidget.struct.TypeStyleDataStructure;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.util.HashMap;

import javax.annotation.PreDestroy;

import org.apache.uima.cas.CommonArrayFS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class AnnotationLabelContentProvider extends StyledCellLabelProvider {
	HashMap<String, String> featureMap = new HashMap<>();
	/**
	 * One image per annotation type, created on first use and kept until dispose.
	 */
	HashMap<Type, Image> typesHash = new HashMap<>();
	private AnnotationBrowserWidget view;
	private AnnotationEditorWidget editor;
	private GC gc;
	private Color colorIsMode;

	public AnnotationLabelContentProvider(AnnotationEditorWidget editor, AnnotationBrowserWidget view) {
		super();
		this.editor = editor;
		this.view = view;
		// Both the GC and the color are owned by this provider and released in dispose.
		gc = new GC(view.getDisplay());
		colorIsMode = new Color(Display.getCurrent(), new RGB(0, 0, 0));
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();

		StyledString text = new StyledString();

		if (element instanceof FSIndex) {
			FSIndex<?> index = (FSIndex<?>) element;

			text.append(index.getType().getShortName() + "-Index");
		}

		// Style entries show the short name plus the annotation count in the editor's CAS, e.g.
		// "Token [42]", drawn blue when the type is the editor's active mode.
		if (element instanceof TypeStyleDataStructure) {
			TypeStyleDataStructure tsds = (TypeStyleDataStructure) element;

			text.append(tsds.getAnnotationType().getShortName() + " [" + editor.getCas()
					.getAnnotationIndex(tsds.getAnnotationType()).size() + "]");

			// Mark active mode
			if (editor.getActiveMode() != null && editor.getActiveMode().equals(tsds.getAnnotationType())) {
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
			} else {
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			}

			setImage(cell, tsds);
		}

		else if (element instanceof AnnotationFS) {
			// This branch comes before the final FeatureStructure one because every annotation is
			// also a feature structure.
			AnnotationFS anno = (AnnotationFS) element;

			text.append(anno.getCoveredText());

			setImage(cell, getTsdsFromAnno(anno));
		} else if(element instanceof Feature) {
			Feature f = (Feature) element;
			
			// A bare Feature element is labelled from the current tree selection, whose first
			// element is cast to an annotation unless it is a style entry.
			IStructuredSelection selection = (IStructuredSelection) view.getViewer().getSelection();			
			AnnotationFS selectedAnno = null;
			
			if(selection.getFirstElement() instanceof TypeStyleDataStructure) {
				text.append("Retry clicking !!");
			}
			else {
				selectedAnno = (AnnotationFS)selection.getFirstElement();
				
				if(f.getRange().isPrimitive()) {
					text.append(f.getShortName() + ":" + selectedAnno.getFeatureValueAsString(f)); 
				}
				else {
					text.append("Unsupported");
				}
			}
		}
		else if(element instanceof FeatureValueWrapper) {
			FeatureValueWrapper wrapper = (FeatureValueWrapper) element;
			
			if(wrapper.feature.getRange().isPrimitive()) {
				// Primitive wrappers hold the string built by the content provider, shown as
				// "name:value".
				String value = (String)wrapper.value;

				text.append(wrapper.feature.getShortName() + ":" + value);
			}
			else if(wrapper.feature.getRange().isArray()) {
				CommonArrayFS array = (CommonArrayFS) wrapper.value;
				
				if(array != null) {
					// Array elements are joined with spaces and cut to 500 characters plus "...",
					// so a 600-character join shows as 503 characters after the name.
					String[] stringArray = array.toStringArray();
					
					String join = String.join(" ", stringArray);
					
					if(join.length() > 500) {
						join = join.substring(0, 500) + "...";
					}
					
					text.append(wrapper.feature.getShortName() + ":" + join);
				}
				else {
					text.append("<null> " + wrapper.feature.getShortName());
				}
			}			
			else if(wrapper.value != null) {
				// Non-array references show only the feature name; when the value is null the
				// label stays empty.
				text.append(wrapper.feature.getShortName());
			}
		}
		else if(element instanceof FeatureStructure) {
			FeatureStructure fs = (FeatureStructure) element;
			
			text.append(fs.getType().getShortName());
		}

		cell.setText(text.toString());
		cell.setStyleRanges(text.getStyleRanges());

		super.update(cell);
	}

	/**
	 * Get {@link TypeStyleDataStructure} of an annotation
	 * 
	 * @param anno The annotation
	 * @return The {@link TypeStyleDataStructure}
	 */
	private TypeStyleDataStructure getTsdsFromAnno(AnnotationFS anno) {
		TypeStyleDataStructure dsFromType = this.editor.getDSFromType(anno.getType());
		return dsFromType;
	}

	/**
	 * Sets the image for a cell based on the annotation type
	 * 
	 * @param cell The cell to be formatted
	 * @param tsds The {@link TypeStyleDataStructure} object for the cell's
	 *             annotation type
	 */
	private void setImage(ViewerCell cell, TypeStyleDataStructure tsds) {
		// Create new image...
		Image im = null;
		// ...or get buffered one
		if (this.typesHash.containsKey(tsds.getAnnotationType())) {
			im = this.typesHash.get(tsds.getAnnotationType());
		} else {
			im = new Image(editor.getParent().getDisplay(), 16, 16);
			this.typesHash.put(tsds.getAnnotationType(), im);
		}
		// Draw a rectangle in the annotation background color, labelled with the drawing strategy
		GC gc = new GC(im);
		// a style without background colour (e.g. italics) keeps the image's default
		if (tsds.getStyle().getStyle().background != null)
			gc.setBackground(tsds.getStyle().getStyle().background);

		// The label is the first two letters, upper-cased, of the strategy class's simple name:
		// for "class a.b.UnderlineStrategy" the last dot part is "UnderlineStrategy", giving "UN".
		String className = tsds.getStyle().getDrawingStrategy().getClass().toString();
		String[] split = className.split("\\.");
		String name = split[split.length - 1];

		if (name.length() > 2) 
		{
			name = name.substring(0, 2);
		}

		name = name.toUpperCase();
		
		// The whole 16x16 area is filled first, covering the previous drawing before the letters
		// go on top.
		gc.fillRectangle(0, 0, 16, 16);
		gc.drawString(name, 0, 0);
		cell.setImage(im);
		// The temporary GC is disposed after drawing; the image itself stays cached.
		gc.dispose();
	}

	/**
	 * Dispose all stored resources.
	 */
	@PreDestroy
	public void dispose() {
		for (Image i : this.typesHash.values()) {
			i.dispose();
		}
		this.gc.dispose();
		this.colorIsMode.dispose();
	}
}
