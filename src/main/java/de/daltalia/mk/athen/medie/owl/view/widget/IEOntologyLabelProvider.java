/*
 * Renders tree cells for ontology classes and properties. update picks each element's label text
 * and an icon, reading the class's category and node type annotations from the current ontology.
 * Category and type literals are mapped to image keys. getImage loads the icon for each key once
 * and keeps it in imageHash, so repeated cells reuse the same Image. Icons taken from the JDT
 * shared images are never stored there, and dispose frees only the cached, self-loaded ones.
 * setOntology swaps the ontology that later update calls use.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.ie.terminology.struct.IEOntology;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyClassWrapper;
import de.daltalia.mk.kall.ie.terminology.struct.OWLOntologyPropertyWrapper;
import de.daltalia.mk.kall.ie.terminology.util.OWLUtil;

import java.util.HashMap;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLLiteral;

public class IEOntologyLabelProvider extends StyledCellLabelProvider{

	private IEOntology ontology;
	
	private static final String IMG_ROOT = "IMAGE_ROOT";
	private static final String IMG_ATTRIBUTE = "IMAGE_ATTRIBUTE";
	private static final String IMG_VALUE = "IMAGE_VALUE";
	private static final String IMG_TEMPLATE = "IMAGE_TEMPLATE";
	private static final String IMG_MODALITY = "IMAGE_MODALITY";
	private static final String IMG_POSTPROCESSING = "IMAGE_POSTPROCESSING";
	private static final String IMG_DICTIONARY = "IMAGE_DICTIONARY";
	private static final String IMG_BOOL = "IMAGE_BOOL";
	private static final String IMG_DATE = "IMAGE_DATE";
	private static final String IMG_VAR = "IMAGE_VAR";
	private static final String IMG_CHOICE = "IMAGE_CHOICE";	
	private static final String IMG_NUMBER= "IMAGE_NUMBER";	
	private static final String IMG_PROPERTY= "IMAGE_PROPERTY";	
	  
	/**
	 * Cache of loaded icons, keyed by the upper-cased image key; it owns these images until
	 * dispose. Unknown keys are cached as well, each with its own copy of the fallback icon.
	 */
	HashMap<String, Image> imageHash = new HashMap<String, Image>();
	
	public IEOntologyLabelProvider(IEOntology ontology) {
		this.ontology = ontology;
		
	}
	
	
	public void update(ViewerCell cell){
		
		Object element = cell.getElement();
		StyledString text = new StyledString();
		
		
		// Elements of any other type get empty text, and this method sets no image for them before
		// the superclass update.
		if(element instanceof OWLOntologyClassWrapper) {
			OWLOntologyClassWrapper owlClassWrapper = (OWLOntologyClassWrapper) element;
			
			// A class wrapper without a wrapped class is labelled Thing.
			if(owlClassWrapper.getWrappedClass() == null) {
				text.append("Thing");
			}
			else {
				text.append(OWLUtil.getDisplayName(owlClassWrapper.getWrappedClass(), ontology.getOntology()));
			}
			
			OWLAnnotation medieNodeCategoryAnnotation = OWLUtil.getMEDIENodeCategoryAnnotation(owlClassWrapper.getWrappedClass(), ontology.getOntology());
			
			
			// Classes without a category annotation get the shared JDT public inner class icon,
			// which is neither cached nor disposed here.
			if(medieNodeCategoryAnnotation == null) {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.innerclass_public_obj.gif");
				cell.setImage(image);
			}
			else {
				
				// The category is compared upper-cased, so a literal such as attribute selects the
				// ATTRIBUTE branch. Any literal that matches none of the listed categories falls
				// back to the attribute icon. A non-literal value leaves the image unset.
				if(medieNodeCategoryAnnotation.getValue() instanceof OWLLiteral) {
					String literal = ((OWLLiteral)medieNodeCategoryAnnotation.getValue()).getLiteral();
					literal = literal.toUpperCase();
					if(literal.equals("ATTRIBUTE")){
						// Attribute classes are refined by their node type annotation. When that
						// annotation is missing, an empty type is passed to the mapping.
						OWLAnnotation medieNodeTypeAnnotation = OWLUtil.getMEDIENodeTypeAnnotation(owlClassWrapper.getWrappedClass(), ontology.getOntology());
						String literalType="";
						if (medieNodeTypeAnnotation != null)
							literalType =  ((OWLLiteral)medieNodeTypeAnnotation.getValue()).getLiteral();
						cell.setImage(getImage(convertNodeTypeToImageType(literalType)));
					}
					else if(literal.equals("STRUCTURE")) {
						cell.setImage(getImage(IMG_ROOT));
					}
					else if(literal.equals("PROPERTY")) {
						cell.setImage(getImage(IMG_PROPERTY));
					}
					else if(literal.equals("DICTIONARY")) {
						cell.setImage(getImage(IMG_DICTIONARY));
					}
					else if(literal.equals("VALUE")) {
						cell.setImage(getImage(IMG_VALUE));
					}
					else if(literal.equals("TEMPLATE")) {
						cell.setImage(getImage(IMG_TEMPLATE));
					}
					else if(literal.equals("MODALITY")) {
						cell.setImage(getImage(IMG_MODALITY));
					}
					else if(literal.equals("POSTPROCESSING")) {
						cell.setImage(getImage(IMG_POSTPROCESSING));
					}
					else {
						cell.setImage(getImage(IMG_ATTRIBUTE));
					}
				}
					
			}
			
		}		
		else if(element instanceof OWLOntologyPropertyWrapper) {
			// A wrapper without a wrapped property is labelled ROOT; otherwise the IRI fragment is
			// shown rather than a display name.
			OWLOntologyPropertyWrapper owlPropetyWrapper = (OWLOntologyPropertyWrapper) element;
			
			if(owlPropetyWrapper.getWrappedProperty() == null) {
				text.append("ROOT");
			}
			else {
				text.append(owlPropetyWrapper.getWrappedProperty().getIRI().getFragment());
			}
			
			// Construction and definite construction properties get one shared JDT icon, and all
			// other properties get another; neither icon is cached here.
			if(OWLUtil.isConstructionProperty(owlPropetyWrapper.getWrappedProperty(), ontology.getOntology())
					|| OWLUtil.isDefiniteConstructionProperty(owlPropetyWrapper.getWrappedProperty(), ontology.getOntology())) {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.impc_obj.gif");
				cell.setImage(image);
			}
			else {
				ISharedImages images = JavaUI.getSharedImages();
				Image image = images.getImage("org.eclipse.jdt.ui.envvar_obj.gif");
				cell.setImage(image);
			}
		}
	
		
		// Nothing appends styled segments to text, so the style ranges set here are empty.
		cell.setText(text.toString());
		cell.setStyleRanges(text.getStyleRanges());
		
		super.update(cell);
	}

	/**
	 * Matches the node type case-insensitively against the string forms of five
	 * ESupportedNodeTypes constants. For example, Boolean becomes BOOLEAN and yields IMG_BOOL; an
	 * unmatched type yields IMG_ATTRIBUTE.
	 */
	private String convertNodeTypeToImageType(String literalType) {
		if (literalType.toUpperCase().equals(ESupportedNodeTypes.BOOLEAN.toString().toUpperCase()))
			return IMG_BOOL;
		if (literalType.toUpperCase().equals(ESupportedNodeTypes.date.toString().toUpperCase()))
			return IMG_DATE;
		if (literalType.toUpperCase().equals(ESupportedNodeTypes.variable.toString().toUpperCase()))
			return IMG_VAR;
		if (literalType.toUpperCase().equals(ESupportedNodeTypes.choice.toString().toUpperCase()))
			return IMG_CHOICE;
		if  (literalType.toUpperCase().equals(ESupportedNodeTypes.number.toString().toUpperCase()))
			return IMG_NUMBER;
		return IMG_ATTRIBUTE;
	}

	/**
	 * Only affects cells rendered afterwards; labels already shown stay until the viewer updates
	 * them.
	 */
	public void setOntology(IEOntology ontology) {
		this.ontology = ontology;
	}
	
	/**
	 * Upper-cases the key and returns the cached image if there is one; otherwise it loads the
	 * matching icon file via ApplicationUtil and caches it. Modality and bool load the same file,
	 * as do value and choice, but each key gets its own Image object.
	 */
	private Image getImage(String imageType) {
		imageType = imageType.toUpperCase();
		
		if(this.imageHash.containsKey(imageType)) {
			return this.imageHash.get(imageType);
		}
		
		Image im = null;
		if(imageType.equals(IMG_ROOT)) {
			im = ApplicationUtil.createImage("icons/root.png");
			this.imageHash.put(imageType, im);
		}		
		else if(imageType.equals(IMG_ATTRIBUTE)){
			im = ApplicationUtil.createImage("icons/catAttribute.jpg");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_PROPERTY)){
			im = ApplicationUtil.createImage("icons/property-icon.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_POSTPROCESSING)){
			im = ApplicationUtil.createImage("icons/process-icon.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_DICTIONARY)){
			im = ApplicationUtil.createImage("icons/dictionary.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_VALUE)){
			im = ApplicationUtil.createImage("icons/value.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_MODALITY)){
			im = ApplicationUtil.createImage("icons/bool.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_BOOL)){
			im = ApplicationUtil.createImage("icons/bool.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_DATE)){
			im = ApplicationUtil.createImage("icons/date.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_VAR)){
			im = ApplicationUtil.createImage("icons/variable.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_CHOICE)){
			im = ApplicationUtil.createImage("icons/value.png");
			this.imageHash.put(imageType, im);
		}
		else if(imageType.equals(IMG_NUMBER)){
			im = ApplicationUtil.createImage("icons/numeric.png");
			this.imageHash.put(imageType, im);
		}
		else {
			im =ApplicationUtil.createImage("icons/catUnknown.png");
			this.imageHash.put(imageType, im);
		}
		
		return im;
	}
	
	/**
	 * Disposes the images created by this provider.
	 */
	@Override
	public void dispose() {
		// Null and already disposed entries are skipped. The map is cleared so that a later lookup
		// reloads an icon instead of returning a disposed image.
		for (Image im : this.imageHash.values()) {
			if (im != null && !im.isDisposed()) {
				im.dispose();
			}
		}
		this.imageHash.clear();
		super.dispose();
	}
	
}
