/*
 * Bundles a relation annotation with the named entities and POS tokens it covers and its CAS, and
 * reads from the relation's features the values the attribute view displays. These values are the
 * 1-based token positions of the attribute span, the relation type text, the Agens entity and
 * whether Agens and Agens2 start together. The Util_impl built in the constructor supplies every
 * feature handle. setCas replaces only the CAS, and util changes only through setUtil.
 */
package de.daltalia.mk.kall.relationAnalyzer.ui;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * Data Structure to store all information needed to represent the attributes
 */
public class AttributeStruct {

    /** WidgetSelection information **/
    // Involved relation annotation
    private AnnotationFS relationAnno;
    // The list of NEs covered by the relation
    private List<AnnotationFS> coveredNEs;
    // The list of POS tokens covered by the relation
    private List<AnnotationFS> coveredTokens;
    // Typesystem
    private CAS cas;
    /**
     * Built from the constructor's CAS; its feature handles back every derived getter below.
     */
    private Util_impl util;

    
    public AttributeStruct(AnnotationFS relationAnno, List<AnnotationFS> coveredNEs, List<AnnotationFS> coveredTokens,
            CAS cas) {
        super();
        this.relationAnno = relationAnno;
        this.coveredNEs = coveredNEs;
        this.coveredTokens = coveredTokens;
        this.cas = cas;
        this.util = new Util_impl(cas);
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
    
    public List<AnnotationFS> getCoveredNEs() {
      return coveredNEs;
    }
    
    public void setCoveredNEs(List<AnnotationFS> coveredNEs) {
      this.coveredNEs = coveredNEs;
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
    
    //eclipse hash code
    @Override
    public int hashCode() {
        // Combines the CAS, both lists and the relation with the usual factor-31 scheme; util is
        // left out, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cas == null) ? 0 : cas.hashCode());
        result = prime * result + ((coveredNEs == null) ? 0 : coveredNEs.hashCode());
        result = prime * result + ((coveredTokens == null) ? 0 : coveredTokens.hashCode());
        result = prime * result + ((relationAnno == null) ? 0 : relationAnno.hashCode());
        return result;
    }
    
    //eclipse equals
    @Override
    public boolean equals(Object obj) {
        // Two structs are equal when the CAS, both lists and the relation are equal, with null
        // equal only to null; util is not compared.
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
        if (coveredNEs == null) {
            if (other.coveredNEs != null)
                return false;
        } else if (!coveredNEs.equals(other.coveredNEs))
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
    
    // Get the end index of the selected attribute term
    public String getToWordIndex() {
        // Returns the 1-based position of the token whose end equals the attribute's end. With
        // token ends 3, 8 and 12 and an attribute ending at 8, the result is "2". With no
        // attribute it returns the token count, and when no token end matches it returns null.
        FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAttributeFeature());
        if (featureValue != null) {
            int end = ((AnnotationFS) featureValue).getEnd();
            int index = 0;
            for (AnnotationFS pos : coveredTokens) {
                if (end == pos.getEnd())
                    return String.valueOf(index + 1);
                index++;
            }
            return null;
        } else
            return String.valueOf(coveredTokens.size());
    }

    // Get the start index of the selected attribute term
    public String getFromWordIndex() {
        // Mirrors getToWordIndex on begin offsets, so a token beginning at the attribute's begin
        // gives its position. The default without an attribute is "1", so together the two methods
        // default to the whole covered range.
        FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAttributeFeature());
        if (featureValue != null) {
            int beg = ((AnnotationFS) featureValue).getBegin();
            int index = 0;
            for (AnnotationFS pos : coveredTokens) {
                if (beg == pos.getBegin())
                    return String.valueOf(index + 1);
                index++;
            }
            return null;
        } else
            return "1";
    }

    // Get the type of the current attribute
    public String getType() {
        // Returns an unset type as "" so callers can test it with isEmpty.
        String type = relationAnno.getFeatureValueAsString(util.getRelationTypeFeature());
        if (type == null) return "";
        else return type;
    }

    // Get the currently selected named entity
    public AnnotationFS getSelectedNE(){
        // Returns the Agens entity, or null when the feature is unset.
        FeatureStructure featureValue = relationAnno.getFeatureValue(util.getRelationAgensFeature());
        if(featureValue==null) return null;
        return (AnnotationFS) featureValue;
    }

    public boolean isAttribute(){
        // Compares begin offsets only, so two distinct annotations starting at the same offset
        // also count. With both agens on an entity at offset 17 the result is true; if either is
        // unset it is false.
        AnnotationFS agens = (AnnotationFS) this.relationAnno.getFeatureValue(util.getRelationAgensFeature());
        AnnotationFS agens2 = (AnnotationFS) this.relationAnno.getFeatureValue(util.getRelationAgens2Feature());
        if(agens==null || agens2==null) return false;
        if(agens.getBegin()==agens2.getBegin()) return true;
        return false;
    }
    
}
