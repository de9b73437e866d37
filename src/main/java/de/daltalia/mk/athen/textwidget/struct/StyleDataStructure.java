package de.daltalia.mk.athen.textwidget.struct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.uima.cas.Type;

/**
 * Class that manages a map from {@link Type}s to their {@link AnnoStyle}s and their rendered visibility
 * 
 * Is used e.g. to map annotation types to {@link AnnoStyle}s, to quickly determine which annotation types are
 * rendered/visible and which are not, to return visible {@link Type}s, etc.
 * This class is NOT thread-safe. (Java has special functions to provide thread-safe
 * collection views, as seen in Collections.synchronizedMap(...)) and similar.)
 *
 */

public class StyleDataStructure {

	/**
	 * The value is the visibility flag of each type style.
	 */
	private HashMap<TypeStyleDataStructure, Boolean> styleMap;
	
	public HashMap<TypeStyleDataStructure, Boolean> getStyleMap() {
		return styleMap;
	}

	
	/** change the visibility rendering of the given type
	 * 
	 * @param t
	 */
	public void changeVisibilityOfType(Type t){
		
		TypeStyleDataStructure tsds = getDSFromType(t);
		if(tsds != null){
			
			// Unboxing throws NullPointerException if this style was added with a null flag.
			Boolean actual = styleMap.get(tsds);
			styleMap.put(tsds, !actual);
		}
	}
	
	/** sets the visibility rendering of the given type to the given value
	 * 
	 * 
	 * @param t
	 * @param isVisible
	 */
	public void changeVisibilityOfType(Type t, boolean isVisible){

		TypeStyleDataStructure tsds = getDSFromType(t);
		if(tsds != null){

			styleMap.put(tsds, isVisible);
		}
	}
	
	/** toggles the visibility rendering of the given {@link TypeStyleDataStructure}
	 * 
	 * @param ds
	 * @throws IllegalArgumentException if the structure is not contained
	 */
	public void changeVisibilityOfType(TypeStyleDataStructure ds){
		
		// Unlike the Type overloads, a structure that is not contained throws here instead of
		// being ignored.
		if(!styleMap.containsKey(ds)){
			throw new IllegalArgumentException("TypeStyleDataStructure not contained");
		}
			Boolean actual = styleMap.get(ds);
			styleMap.put(ds, !actual);
	}

	
	/** changes the visibility of multiple {@link TypeStyleDataStructure}s
	 * 
	 * May be e.g. called on a (sorted) return collection from {@link StyleDataStructure#getStylesFromLowestLayerToHighest()}
	 * 
	 * @param structs
	 */
	public void changeVisibility(Collection<TypeStyleDataStructure> structs) {
		// Each element is toggled, not set, so a duplicate toggles twice and ends unchanged. The
		// loop stops at the first structure not contained, and earlier ones stay toggled.
		for(TypeStyleDataStructure tsds : structs){
			changeVisibilityOfType(tsds);
		}
		
	}
	
	/** changes the visibility render of multiple {@link Type}s
	 * 
	 * @param types
	 */
	public void changeVisibilityofTypes(Collection<Type> types){
		
		// Types not contained are skipped without notice.
		for(Type t : types){
			changeVisibilityOfType(t);
		}	
	}
	
	/**
	 * Adds a {@link TypeStyleDataStructure} to the {@link StyleDataStructure}
	 * 
	 * @param tsds
	 * @param bool if rendered or not
	 */
	public void addTypeSytle(TypeStyleDataStructure tsds, Boolean bool){
		
		// A null flag is stored as given. Toggling it or calling getVisibleTypes would then fail
		// on unboxing.
		styleMap.put(tsds, bool);
	}
	
	/**
	 * Gets all {@link TypeStyleDataStructure}s ordered by increasing layer
	 * 
	 * @return ordered {@link TypeStyleDataStructure}s
	 */
	public List<TypeStyleDataStructure> getStylesFromLowestLayerToHighest(){
		
		ArrayList<TypeStyleDataStructure> structs = new ArrayList<>(this.styleMap.keySet());
	    // Ties in layer keep the HashMap iteration order, which is unspecified.
	    Collections.sort(structs, new LayerComparator());
		
		return structs;
	}
	
	
	public void setStyleMap(HashMap<TypeStyleDataStructure, Boolean> styleMap) {
		this.styleMap = styleMap;
	}

	/**
	 * The given map is stored by reference, so changes made through either reference are shared.
	 */
	public StyleDataStructure(HashMap<TypeStyleDataStructure, Boolean> styleMap) {
		this.styleMap = styleMap;
	}
	
	/** returns the {@link TypeStyleDataStructure} for a given annotation type; returns {@code null} if the type is not contained
	 * 
	 * @param type
	 * @return
	 */
	public TypeStyleDataStructure getDSFromType(Type type){
		
		// Matches by type name, so any Type with the same name matches. This is a linear scan over
		// all styles.
		for(TypeStyleDataStructure ds : styleMap.keySet()){
					
			if(ds.getAnnotationType().getName().equals(type.getName())){
				return ds;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns {@link Type}s that are currently marked for rendering
	 * 
	 * @return visible {@link Type}s
	 */
	public HashSet<Type> getVisibleTypes() {

		HashSet<Type> visible = new HashSet<>();
		
		for(TypeStyleDataStructure tsds : this.styleMap.keySet()){
			
			if(this.styleMap.get(tsds)){
				
				visible.add(tsds.getAnnotationType());
			}
		}
		
		return visible;
	}
	/** Returns the layer number of a certain annotation type
	 * 
	 * @param t
	 * @return the layer number, or 0 if the type is not contained
	 */
	public int getLayerNumber(Type t){
		
		for(TypeStyleDataStructure tsds : this.styleMap.keySet()){
			
			// Unlike getDSFromType, this compares Type objects with equals, not by name. A
			// returned 0 does not tell an absent type from one on layer 0.
			if(tsds.getAnnotationType().equals(t)){
				return tsds.getLayer();
			}
		}
		
		return 0;
	}

}
