package de.daltalia.mk.athen.textwidget.struct;

import org.apache.uima.cas.Type;

/**
 * There is no equals or hashCode override, so StyleDataStructure map lookups go by instance
 * identity.
 */
public class TypeStyleDataStructure {

	private Type annotationType;
	private AnnoStyle style;
	/**
	 * Package-private, so classes in this package can read it directly as well as through
	 * getLayer.
	 */
	int layer;
	
	public Type getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(Type annotationType) {
		this.annotationType = annotationType;
	}

	public AnnoStyle getStyle() {
		return style;
	}

	public void setStyles(AnnoStyle styles) {
		this.style = styles;
	}
	
	public int getLayer(){
		
		return layer;
	}
	
	public void setLayer(int layer){
		this.layer = layer;
	}
	
	/**
	 * a Wrapper for the 2 classes here
	 * 
	 * @param annotationType type of which annotations are actually wrapped
	 * @param styles Style in which this type can be rendered
	 * @param layer 
	 */
	public TypeStyleDataStructure(Type annotationType, AnnoStyle styles, int layer){
		this.annotationType = annotationType;
		this.style = styles;
		this.layer = layer;
	}
}
