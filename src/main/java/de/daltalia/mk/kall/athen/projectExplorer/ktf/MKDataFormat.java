/*
 * Reads and writes UIMA CAS data stored as XMI and exposes it as ADataFormat's per-token lists.
 * Most getters walk the POS-type annotation index; depRel, head, morphology and coarse POS walk
 * their own indexes, so entries line up with words only if those indexes hold one entry per token
 * in the same order. Writing goes the other way: a new CAS gets text rebuilt from the sentence
 * list, then sentence and word annotations located in that text, then tags and lemmas from the
 * copied lists, and is serialised to XMI.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.xml.sax.SAXException;

public class MKDataFormat extends ADataFormat {
	
	/**
	 * Null after the no-argument constructor, so on such an instance the getters fail and only
	 * serialize, which reads the copied lists, works.
	 */
	private CAS cas;
	private Util_impl util;
	
    public MKDataFormat(File inFile)
    {
        // super runs deserialize, which stores the CAS in dataModel, so cas and util can only be
        // set once it returns.
        super(inFile);
        cas= (CAS) dataModel;
        util= new Util_impl(cas);
    }
    
    public MKDataFormat() 
    {
    	super();
    }
    
    public MKDataFormat(CAS inCas)
    {
        dataModel= inCas;
        cas= inCas;
        util= new Util_impl(inCas);
    }
    
    @Override
    public Object deserialize(File in)
    {
        CAS cas = de.daltalia.mkrug.kall.typesystemutil.Util_impl.createCas();
        dataModel= cas;
        // On a parse or I/O error the trace is printed and the CAS is still returned, so callers
        // get no error signal.
        try
        {
            try (FileInputStream inStream = new FileInputStream(in))
            {
                XmiCasDeserializer.deserialize(inStream, cas);
            }
        }
        catch (SAXException | IOException e)
        {
            e.printStackTrace();
        }
        return cas;
    }

    @Override
    public List<String> getSentences()
    {
        return indexToList(cas.getAnnotationIndex(util.getSentenceType()));
    }

    @Override
    public List<WordStruct> getWords()
    {
        List<WordStruct> ws = new ArrayList<WordStruct>();
        // Paragraph and chapter numbers are the covering annotation's index among annotations of
        // its type, or the text "null" when nothing covers the token.
        for(AnnotationFS tok : cas.getAnnotationIndex(util.getPOSType())){
        	String parNr= "null";
        	AnnotationFS coveringParagraph = util.getCoveringParagraph(tok);
        	if(coveringParagraph != null){
        		parNr= String.valueOf(util.getIndexOfTypeInDocument(coveringParagraph));
        	}
        	 AnnotationFS coveringAnnotation= util.getCoveringAnnotation(tok, util.getChapterType());
        	 String chapNr= "null";
        	if(coveringAnnotation != null){
        		chapNr= String.valueOf(util.getIndexOfTypeInDocument(coveringAnnotation));
        		// A footnote chapter gets a suffix, so for example 3 becomes "3_FOOTNOTE".
        		if(util.isFootNote(coveringAnnotation)){
        			chapNr+= "_FOOTNOTE";
        		}
        	}
        	WordStruct wst= new WordStruct(tok.getCoveredText() ,
					String.valueOf(util.getIndexOfTypeInDocument(util.getCoveringSentence(tok))),
					String.valueOf(tok.getBegin()), 
					String.valueOf(tok.getEnd()),
					parNr,
					chapNr);
        	ws.add(wst);
        }
        return ws;
    }

    @Override
    public List<String> getLemma()
    {
        List<String> lemmas = new ArrayList<String>();
        for(AnnotationFS token : cas.getAnnotationIndex(util.getPOSType()))
        {
            // Walks the same index as getWords, so lemma i belongs to word i.
            lemmas.add(token.getFeatureValueAsString(util.getLemmaFeature()));
        }
        return lemmas;
    }

    @Override
    public List<String> getDepRel()
    {
        List<String> depRels = new ArrayList<String>();
        // Dependency annotations are iterated apart from tokens; getHeadNr walks the same index,
        // so relations and heads pair up by position.
        for(AnnotationFS token : cas.getAnnotationIndex(util.getDependencyType()))
        {
            depRels.add(token.getFeatureValueAsString(util.depRelFeature()));
        }
        return depRels;
    }
    
    @Override
    public List<String> getHeadNr()
    {
        List<String> headNrs = new ArrayList<String>();
        for(AnnotationFS token : cas.getAnnotationIndex(util.getDependencyType()))
        {
            headNrs.add(token.getFeatureValueAsString(util.getHeadWordFeature()));
        }
        return headNrs;
    }
    
    @Override
    public List<String> getMorphString()
    {
        List<String> morphStrings = new ArrayList<String>();
        for(AnnotationFS token : cas.getAnnotationIndex(util.getMorphType()))
        {
            String gender= token.getFeatureValueAsString(util.getMorphGender());
            String numerus= token.getFeatureValueAsString(util.getMorphNumerus());
            String person= token.getFeatureValueAsString(util.getMorphPerson());
            // Values g, n and p give "g|n|p"; a missing value appears as "null" through string
            // concatenation.
            morphStrings.add(gender+"|"+numerus+"|"+person);
        }
        return morphStrings;
    }
    
    @Override
    public List<String> getFineGrainedPOS()
    {
        List<String> pos = new ArrayList<String>();
        for(AnnotationFS token : cas.getAnnotationIndex(util.getPOSType()))
        {
            pos.add(token.getFeatureValueAsString(util.getPOSTagFeature()));
        }
        return pos;
    }
    
    @Override
    public List<String> getCoarseGrainedPOS()
    {
        List<String> pos = new ArrayList<String>();
        for(AnnotationFS token : cas.getAnnotationIndex(util.getRFType()))
        {
        	// Keeps the part of the RF tag before the first dot, so "A.B.C" yields "A", and a tag
        	// without a dot is kept whole.
        	pos.add(token.getFeatureValueAsString(util.getRFTagFeature()).split("\\.")[0]);
        }
        return pos;
    }

    @Override
    public List<String> getPDEPREL()
    {
    	 List<String> pos = new ArrayList<String>();
    	 for(AnnotationFS fs: cas.getAnnotationIndex(util.getPOSType()))
         {
    		 // A "-" placeholder for each token keeps this list as long as the word list.
    		 pos.add("-");
         }
    	 return pos;
    }
    
    @Override
    public List<String> getNETag()
    {
        List<String> neTags = new ArrayList<String>();
        
        for( AnnotationFS token : cas.getAnnotationIndex(util.getPOSType()))
        {
            neTags.add(getNeTagFromToken(token));
        }
        return neTags;
    }

    private String getNeTagFromToken(AnnotationFS token)
    {
        boolean isNamedEntity= false;
        boolean isNEBegin= false;
        String neType= "";
        // The first named entity in index order that spans the whole token wins, and later
        // overlapping entities are ignored.
        for( AnnotationFS name :  cas.getAnnotationIndex(util.getNamedEntityType()))
        {
            if((name.getBegin() <= token.getBegin()) && ( name.getEnd() >= token.getEnd()))
            {
                isNamedEntity= true;
                if(name.getBegin() == token.getBegin())
                {
                    isNEBegin= true;
                }
                neType= name.getFeatureValueAsString(util.getNeFeatureType());
                break;
            }
        }

        if(isNamedEntity)
        {
            if(isNEBegin)
            {
                // A token at the entity's start gets "B-PER_" plus the entity type, later tokens
                // get "I-PER_", and tokens outside every entity get "O".
                return "B-PER_" + neType;
            }
            else
            {
                return "I-PER_" + neType;
            }

        }
        else
        {
            return "O";
        }
    }

    @Override
    public List<String> getCorefIds()
    {
        List<String> neIDs = new ArrayList<String>();
        for( AnnotationFS token : cas.getAnnotationIndex(util.getPOSType()))
        {
            neIDs.add(getNeIDFromToken(token));
        }
        return neIDs;
    }

    private String getNeIDFromToken(AnnotationFS token)
    {
        boolean isNamedEntity= false;
        AnnotationFS coveredNe= null;
        // Uses the same first-covering-entity search as getNeTagFromToken; the entity's id is
        // returned, or "-" when no entity covers the token.
        for( AnnotationFS name : cas.getAnnotationIndex(util.getNamedEntityType()))
        {
            if((name.getBegin() <= token.getBegin()) && ( name.getEnd() >= token.getEnd()))
            {
                isNamedEntity= true;
                coveredNe= name;
                if(name.getBegin() == token.getBegin())
                {

                }
                break;
            }
        }
        if(isNamedEntity)
        {
            return coveredNe.getFeatureValueAsString(util.getNEId());
        }
        return "-";
    }

    @Override
    public void serialize(File out)
    {
        // Builds the output only from the lists copied in by convertValues and never reads cas, so
        // it works on an instance made with the empty constructor.
        CAS casNew= Util_impl.createCas();
        casNew.setDocumentText(getDocumentTextFromSentences());
        addAnnotationsToCas(casNew);
        try
        {
            try (FileOutputStream outStream = new FileOutputStream(out))
            {
                XmiCasSerializer.serialize(casNew, outStream);
            }
        }
        catch (IOException | SAXException e)
        {
            e.printStackTrace();
        }

    }
    
    private void addAnnotationsToCas(CAS casNew)
    {
        // The order is required: addWords searches the text set just before, and
        // addRestOfAnnotations fills the POS annotations that addWords creates.
        addSentences(casNew);
        addWords(casNew);
        addRestOfAnnotations(casNew);
    }

    private void addRestOfAnnotations(CAS casNew)
    {
        Util_impl util= new Util_impl(casNew);
        int index= 0;
        // The new CAS iterates tokens by begin offset, which is taken to match list order, so the
        // i-th token gets the i-th tag and lemma, or "-" when a list is shorter.
        for(AnnotationFS token : casNew.getAnnotationIndex(util.getPOSType()))
        {
            String posTag= "-";
            String lemma= "-";
            if(this.lemma.size() > index)
            {
                lemma= this.lemma.get(index);
            }
            if(finegrainedPOS.size() > index)
            {
                posTag= finegrainedPOS.get(index);
            }
            token.setFeatureValueFromString(util.getPOSTagFeature(), posTag);
            token.setFeatureValueFromString(util.getLemmaFeature(), lemma);
            index++;
        }

    }

    private void addWords(CAS casNew)
    {
        Util_impl util= new Util_impl(casNew);
        String tempDocText= casNew.getDocumentText();
        // Walk backwards so each word is searched only in the text before the previously placed one
        for(int i= words.size()-1; i>=0; i--)
        {
            String word= words.get(i).getWord();
            // Text "a b a\n" with words a, b, a places the last a at 4, b at 2 and the first a at
            // 0. A word that is not found gets no annotation, so every later token is paired with
            // tag and lemma entries one index too early.
            int index= tempDocText.lastIndexOf(word);
            if(index < 0)
            {
                continue;
            }
            AnnotationFS fs= casNew.createAnnotation(util.getPOSType(), index, (index+word.length()));
            casNew.addFsToIndexes(fs);
            // Cuts the search text at the placed word's start, so no earlier word can land on or
            // after it.
            tempDocText= tempDocText.substring(0, index);
        }
    }

    private void addSentences(CAS casNew)
    {
        int beg=0;
        Util_impl util= new Util_impl(casNew);
        for(String sent : sentences)
        {
            // Offsets count one separator after each sentence, matching the "\n" appended when the
            // text is built; sentences of lengths 5 and 3 span 0–5 and 6–9.
            AnnotationFS fs= casNew.createAnnotation(util.getSentenceType(), beg, (beg+sent.length()));
            beg= beg+sent.length()+1;
            casNew.addFsToIndexes(fs);
        }
    }

    private String getDocumentTextFromSentences()
    {
        StringBuilder docText= new StringBuilder();
        for(String sent : sentences)
        {
            // Every sentence, the last one included, ends with a newline, and an empty list gives
            // empty text.
            docText.append(sent).append("\n");
        }
        return docText.toString();
    }
    
    private List<String> indexToList( AnnotationIndex<AnnotationFS> annotationIndex )
    {
        List<String> list = new ArrayList<>();
        for( AnnotationFS a : annotationIndex )
        {
            list.add( a.getCoveredText() );
        }
        return list;
    }
}
