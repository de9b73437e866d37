/*
 * Bundles a relation annotation with the entity and token annotations it covers and its CAS. From
 * these it derives the relation's type, its agens and the 1-based token positions where its
 * attribute begins and ends. Feature lookups go through a Util_impl built from the CAS at
 * construction. Equality and hashing use the CAS, both lists and the relation annotation, but not
 * the util.
 */
package de.daltalia.mk.athen.medie.owl.view.widget;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;

public class AttributeStruct {
		
		private AnnotationFS relationAnno;
		private List<AnnotationFS> coveredEntities;
		private List<AnnotationFS> coveredTokens;
		private CAS cas;
		private Util_impl util;
		
		public AttributeStruct(AnnotationFS relationAnno, List<AnnotationFS> coveredNEs, List<AnnotationFS> coveredTokens, CAS cas){
			this.relationAnno = relationAnno;
			coveredEntities = coveredNEs;
			this.coveredTokens= coveredTokens;
			this.cas = cas;
			// util is created once from the constructor's CAS; setCas leaves it unchanged, and
			// only setUtil replaces it.
			util = new Util_impl(cas);
			
		}
		
		public Util_impl getUtil() {
			return util;
		}

		public void setUtil(Util_impl util) {
			this.util = util;
		}


		public AnnotationFS getRelationAnno() {
			return relationAnno;
		}

		public void setRelationAnno(AnnotationFS relationAnno) {
			this.relationAnno = relationAnno;
		}

		public List<AnnotationFS> getCoveredEntities() {
			return coveredEntities;
		}

		public void setCoveredEntities(List<AnnotationFS> coveredNEs) {
			this.coveredEntities = coveredNEs;
		}

		public List<AnnotationFS> getCoveredTokens() {
			return coveredTokens;
		}

		public void setCoveredTokens(List<AnnotationFS> coveredTokens) {
			this.coveredTokens = coveredTokens;
		}

		public CAS getCas() {
			return cas;
		}

		public void setCas(CAS cas) {
			this.cas = cas;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((cas == null) ? 0 : cas.hashCode());
			result = prime
					* result
					+ ((coveredEntities == null) ? 0 : coveredEntities.hashCode());
			result = prime * result
					+ ((coveredTokens == null) ? 0 : coveredTokens.hashCode());
			result = prime * result
					+ ((relationAnno == null) ? 0 : relationAnno.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AttributeStruct other = (AttributeStruct) obj;
			if (cas == null) {
				if (other.cas != null)
					return false;
			} else if (!cas.equals(other.cas))
				return false;
			if (coveredEntities == null) {
				if (other.coveredEntities != null)
					return false;
			} else if (!coveredEntities.equals(other.coveredEntities))
				return false;
			if (coveredTokens == null) {
				if (other.coveredTokens != null)
					return false;
			} else if (!coveredTokens.equals(other.coveredTokens))
				return false;
			if (relationAnno == null) {
				if (other.relationAnno != null)
					return false;
			} else if (!relationAnno.equals(other.relationAnno))
				return false;
			return true;
		}
		
		/**
		 * Returns the 1-based position of the covered token whose end offset equals the end of the
		 * relation's attribute annotation. It returns null if no token ends there, and the token
		 * count when no attribute is set. For tokens ending at 5, 11 and 17 and an attribute
		 * ending at 11, the result is "2"; with no attribute it is "3".
		 */
		public String getToWordIndex(){
				FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAttributeFeature());
				if(featureValue!= null){
					int end = ((AnnotationFS)featureValue).getEnd();
					int index = 0;
					for(AnnotationFS pos: coveredTokens){
						if(end == pos.getEnd()){
							return String.valueOf(index+1);
						}
		
						index++;
					}
			
					return null;
				}
				return String.valueOf(coveredTokens.size());
		}
		
		/**
		 * Mirrors getToWordIndex on begin offsets. For tokens starting at 0, 6 and 12 and an
		 * attribute beginning at 6, the result is "2". No match gives null, and no attribute gives
		 * "1", the first token.
		 */
		public String getFromWordIndex(){
			FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAttributeFeature());
			if(featureValue!= null){
				int beg = ((AnnotationFS)featureValue).getBegin();
					int index = 0;
					for(AnnotationFS pos: coveredTokens){
						if(beg == pos.getBegin()){
							return String.valueOf(index+1);
						}
					index++;
					}
			
				return null;
			}
			return "1";
		}
		public String getType(){
			// A missing type feature value yields the empty string, never null.
			String type = relationAnno.getFeatureValueAsString(util.getRelationTypeFeature());
			if(type == null){
				return "";
			}
			return type;	
		}
		public AnnotationFS getSelectedEntity(){  // returns the agens of the relation annotation
				
				FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAgensFeature());
				
				if(featureValue == null)
					return null;
				else
					return (AnnotationFS)featureValue;
		
		}
		// check if entity is attribute 
		public boolean isAttribute(){
			// True only when both agens features are set and begin at the same offset; end offsets
			// are not compared.
			AnnotationFS agens = (AnnotationFS)relationAnno.getFeatureValue(util.getRelationAgensFeature());
			AnnotationFS agens2 = (AnnotationFS)relationAnno.getFeatureValue(util.getRelationAgens2Feature());

			if(agens== null || agens2==null){
				return false;
			}
			
			if(agens.getBegin() == agens2.getBegin()){
 				return true;
			}
			return false;
		}
		

}
