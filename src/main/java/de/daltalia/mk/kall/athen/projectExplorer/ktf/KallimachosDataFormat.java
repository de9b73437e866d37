package de.daltalia.mk.kall.athen.projectExplorer.ktf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Write-only tab-separated format: deserialize and every getter return null, so it only works as a
 * conversion target filled through convertValues.
 */
public class KallimachosDataFormat extends ADataFormat {
	

	  @Override
	    public Object deserialize(File in)
	    {
	        return null;
	    }

	    @Override
	    public List<String> getSentences()
	    {
	        return null;
	    }

	    @Override
	    public List<WordStruct> getWords()
	    {
	        return null;
	    }

	    @Override
	    public List<String> getLemma()
	    {
	        return null;
	    }

	    @Override
	    public List<String> getDepRel()
	    {
	        return null;
	    }

	    @Override
	    public List<String> getHeadNr()
	    {
	    	return null;
	        
	    }

	    @Override
	    public List<String> getMorphString()
	    {
	        return null;
	    }

	    @Override
	    public List<String> getFineGrainedPOS()
	    {
	        return null;
	    }
	    
	    @Override
	    public List<String> getCoarseGrainedPOS()
	    {
	        return null;
	    }

	    @Override
	    public List<String> getPDEPREL()
	    {
	    	return null;
	    }
	    
	    @Override
	    public List<String> getNETag()
	    {
	    	return null;
	    }

	    @Override
	    public List<String> getCorefIds()
	    {
	    	return null;
	    }

	    @Override
	    public void serialize(File outFile)
	    {
	    	 Writer fw = null;
		        try
		        {
		            fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
		        }
		        catch (IOException e1)
		        {
		            e1.printStackTrace();
		            return;
		        }

		        try
		        {
		            appendDocumentLinePerLine(fw);
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }

		        try
		        {
		            fw.flush();
		            fw.close();
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
	    }
	    
	    /**
	     * Writes one header line, then one line per word. TokenId is the running word index over
	     * the whole document, not within the sentence. A column gets "--" when its list is shorter
	     * than the word list.
	     * Every row ends with a tab before the newline.
	     */
	    private void appendDocumentLinePerLine(Writer fw) throws IOException
	    {
	    	fw.append("SectionId\tParagraphId\tSentenceId\tTokenId\tBegin\tEnd\tToken\tLemma\tCPOS\tPOS\tMorphology\tDependencyHead\tDependencyRelation\tNamedEntity\tCorefId\n");
	        // Rows follow the word list, and every other list is read at the same position i. For
	        // example, with 3 words and 2 NE tags, the third row's NamedEntity column is "--".
	        int lineCnt= words.size();
	        for(int i= 0; i<lineCnt; i++){
	        	WordStruct wordStruct= words.get(i);
	        	fw.append(wordStruct.getChapterId()+"\t");
	        	fw.append(wordStruct.getParagraphId()+"\t");
	        	fw.append(wordStruct.getSentId()+"\t");
	        	fw.append(i+"\t");
	        	fw.append(wordStruct.getBeg()+"\t");
	        	fw.append(wordStruct.getEnd()+"\t");
	        	fw.append(wordStruct.getWord()+"\t");
	        	
	        	if(i<lemma.size())// If the token has a value for the lemma
	            {
	                fw.append(lemma.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }
	        	if(i<coarseGrainedPOS.size())// If the token has a value for the coarseGrainedPOS
	            {
	                fw.append(coarseGrainedPOS.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }
	            if(i<finegrainedPOS.size())// If the token has a value for the fineGrainedPOS
	            {
	                fw.append(finegrainedPOS.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }

	            if(i<morph.size())// If the token has a value for the morph
	            {
	                fw.append(morph.get(i) + "\t");
	            }
	             else
	            {
	                fw.append("--\t");
	            }
	            
	            if(i<headNrs.size())// If the token has a value for the headNr
	            {
	                fw.append(headNrs.get(i) + "\t");
	            }
	             else
	            {
	                fw.append("--\t");
	            }
	            
	            if(i<depRels.size())// If the token has a value for the depRel
	            {
	                fw.append(depRels.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }

	            if(i<nes.size())// If the token has a value for the neTag
	            {
	                fw.append(nes.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }
	           
	            if(i<corefs.size())// If the token has a value for the coreferenceId
	            {
	                fw.append(corefs.get(i) + "\t");
	            }
	            else
	            {
	                fw.append("--\t");
	            }
	            fw.append("\n");
	        }
	    }

}
