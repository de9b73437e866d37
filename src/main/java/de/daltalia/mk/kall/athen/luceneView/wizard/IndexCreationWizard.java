/*
 * Two-page wizard that collects the annotation types and features to index, the token and
 * document-part types and the folders, then creates a Lucene index from them. The constructor
 * creates one map that both pages share, so the second page sees the first page's selections. On
 * finish the chosen values go into an IndexTypeConfiguration and AthenLuceneIndex.createIndex;
 * callers read the resulting index and documents folder afterwards.
 */
package de.daltalia.mk.kall.athen.luceneView.wizard;

import de.daltalia.mk.kall.lucene.AthenLuceneIndex;
import de.daltalia.mk.kall.lucene.IndexTypeConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.wizard.Wizard;

public class IndexCreationWizard extends Wizard
{
	private IndexCreationPageOne pageOne;
	private IndexCreationPageTwo pageTwo;
	private AthenLuceneIndex index;
	private File documentsFolder;

	public IndexCreationWizard(TypeSystem typeSystem)
	{	
		this.setWindowTitle("Index Creation Wizard");
		
		Map<Type, List<Feature>> types = new HashMap<Type, List<Feature>>();	
		pageOne = new IndexCreationPageOne(typeSystem, types);
		pageTwo = new IndexCreationPageTwo(types);
	}

	@Override
	public void addPages()
	{
		this.addPage(pageOne);
		this.addPage(pageTwo);
	}

	@Override
	public boolean performFinish()
	{
		Map<Type, List<Feature>> typesAndFeatures = pageOne.getSelectedTypesAndFeatures();
		String indexFolder = pageTwo.getIndexFolder();
		// Stored before the index is created, so getDocumentsFolder returns it even when creation
		// fails.
		documentsFolder = new File(pageTwo.getDocumentsFolder());
		Type tokenType = pageTwo.getTokenType();
		Type docpartType = pageTwo.getDocumentPartType();
		
		IndexTypeConfiguration config = new IndexTypeConfiguration(typesAndFeatures, tokenType, docpartType);
		
		try {
			index = AthenLuceneIndex.createIndex(new File(indexFolder), config);
		} catch (IOException e) {
			e.printStackTrace();
			// Returning false keeps the wizard open so the user can change the inputs.
			return false;
		}

		System.out.println("wizard success");
		return true;
	}
	
	public AthenLuceneIndex getIndex()
	{
		// Null until performFinish has succeeded.
		return index;
	}
	
	public File getDocumentsFolder()
	{
		return documentsFolder;
	}
	
}
