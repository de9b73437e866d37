/*
 * Base for annotation formats that hold a document as parallel per-token lists of sentences,
 * words, lemmas, tags, dependencies, named entities and coreference ids. A subclass either builds
 * its model from a file through deserialize or starts empty. An empty instance is then filled from
 * another format with convertValues and written out with serialize.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

import java.io.File;
import java.util.List;

public abstract class ADataFormat
{
	protected Object dataModel;
	
	protected List<String> sentences;
	protected List<WordStruct> words;
	protected List<String> lemma;
	protected List<String> finegrainedPOS;
	protected List<String> coarseGrainedPOS;
	protected List<String> depRels;
	protected List<String> headNrs;
	protected List<String> morph;
	protected List<String> pdeprel;
	protected List<String> nes;
	protected List<String> corefs;

	
    /**
     * deserialize is overridable and runs inside this constructor, before the subclass's own
     * fields are assigned; its result becomes dataModel.
     */
    public ADataFormat(File inFile)
    {
        dataModel = deserialize(inFile);
    }
    
    public ADataFormat() {
    	super();
    }
    
    public abstract Object deserialize(File in);
    
    public abstract List<String> getSentences();
    
    public abstract List<WordStruct> getWords(); 
    
    public abstract List<String> getLemma();
    
    public abstract List<String> getDepRel();
    
    public abstract List<String> getHeadNr();
    
    public abstract List<String> getMorphString();
    
    public abstract List<String> getFineGrainedPOS();
    public abstract List<String> getCoarseGrainedPOS();
    public abstract List<String> getPDEPREL();
    
    public abstract List<String> getNETag();
    
    public abstract List<String> getCorefIds();
    
    public abstract void serialize(File out);

	/**
	 * Stores the lists returned by the source's getters as they are, so a null from the source
	 * stays null here and fails later when serialize reads it.
	 */
	public void convertValues(ADataFormat df) {
        coarseGrainedPOS= df.getCoarseGrainedPOS();
        corefs= df.getCorefIds();
        depRels= df.getDepRel();
        finegrainedPOS= df.getFineGrainedPOS();
        headNrs= df.getHeadNr();
        nes= df.getNETag();
        lemma= df.getLemma();
        morph= df.getMorphString();
        pdeprel= df.getPDEPREL();
        sentences= df.getSentences();
        words= df.getWords();
     	
	}

    
    
}
