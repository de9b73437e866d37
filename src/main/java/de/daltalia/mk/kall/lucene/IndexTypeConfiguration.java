package de.daltalia.mk.kall.lucene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;

/**
 * Saves which types (and features) are indexed in the index and which type is
 * the one type to split the document (typically this is the one that is also
 * document part)
 * 
 *
 */
public class IndexTypeConfiguration {

	/**
	 * default name of the configuration file
	 */
	public static final String DEFAULTFILENAME = "types.cfg";
	// the separator between different types
	private static final String typeSeparator = "\n";
	// the separator between type and any feature
	private static final String featureSeparator = "\t";
	// the map that saves the configuration
	private Map<Type, List<Feature>> types;
	private Type tokenType;
	private Type documentPartType;

	/**
	 * initializes the configuration based on the given paramters
	 * 
	 * @param typesAndFeatures
	 *            the map of types and features
	 * @param tokenType
	 *            the lowest annotation level that is required in a document
	 * @param documentPartType
	 *            the documentPartType, mostly equal to {@link #tokenType}
	 * @throws IllegalArgumentException
	 *             if either argument is null
	 */
	public IndexTypeConfiguration(Map<Type, List<Feature>> typesAndFeatures, Type tokenType, Type documentPartType) {
		if (typesAndFeatures == null || tokenType == null || documentPartType == null) {
			throw new IllegalArgumentException("types, documentparttype and tokentype may not be null!");
		} else {
			// The caller's map is kept, not copied, and gets the token type added with no
			// features, so the tokenizer always has a step for it.
			if (!typesAndFeatures.keySet().contains(tokenType)) {
				typesAndFeatures.put(tokenType, new ArrayList<Feature>());
			}
			this.types = typesAndFeatures;
			this.tokenType = tokenType;
			this.documentPartType = documentPartType;
		}

	}

	/**
	 * returns the map of types and features currently arranged
	 * 
	 * @return the map of types and features currently arranged
	 */
	public Map<Type, List<Feature>> getTypesAndFeatures() {
		return types;
	}

	/**
	 * returns the token Type, normally the lowest annotation level in a
	 * document
	 * 
	 * @return the token Type, normally the lowest annotation level in a
	 *         document
	 */
	public Type getTokenType() {
		return tokenType;
	}

	/**
	 * returns the document Part type, mostly equal to {@link #getTokenType()}
	 * @return the document Part type, mostly equal to {@link #getTokenType()}
	 */
	public Type getDocumentPartType() {
		return documentPartType;
	}

	/**
	 * Write a configuration file into the given directory. If a file exists,
	 * the file is overwritten
	 * 
	 * @param directory
	 *            the directory into which the configuration file is written
	 * @throws IOException
	 *             IO issues
	 */
	public void storeInDirectory(File directory) throws IOException {
		File configFile = new File(directory, DEFAULTFILENAME);
		storeInFile(configFile);
	}

	/**
	 * Writes the configuration into a file
	 * 
	 * @param file
	 *            the file, which gets overwritten
	 * @throws IOException
	 *             IO issues
	 */
	public void storeInFile(File file) throws IOException {
		// The file format is: the token type name, then the document part type name, then one line
		// per map entry with the type name followed by tab-separated full feature names. The token
		// type appears again as an entry line.
		FileWriter writer = new FileWriter(file);

		// write lowest type
		writer.write(tokenType.getName() + typeSeparator);
		writer.write(documentPartType.getName() + typeSeparator);

		for (Type type : types.keySet()) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(type.getName());
			// getName gives the full feature name, which loadFromFile resolves with
			// getFeatureByFullName.
			types.get(type).forEach(feature -> list.add(feature.getName()));
			writer.write(String.join(featureSeparator, list) + typeSeparator);
		}

		writer.flush();
		writer.close();
	}

	/**
	 * load a configuration from a directory, based on the type system. If the
	 * type system changed, this method tries to read a changed system, using
	 * only types and features that are present inside the type system
	 * 
	 * @param directory
	 *            the directory where the file {@link #DEFAULTFILENAME} is
	 *            located
	 * @param typeSystem
	 *            the typesystem that is provided
	 * @return a instance of an {@link IndexTypeConfiguration} read from the
	 *         given directory
	 * @throws IOException
	 *             if the file cannot be found, or if parts of the directory
	 *             change while reading
	 */
	public static IndexTypeConfiguration loadFromDirectory(File directory, TypeSystem typeSystem) throws IOException {
		File configFile = new File(directory, DEFAULTFILENAME);
		return loadFromFile(configFile, typeSystem);
	}

	/**
	 * load a configuration from a file, based on the type system. If the type
	 * system changed, this method tries to read a changed system, using only
	 * types and features that are present inside the type system
	 * 
	 * @param file
	 *            the file that is used
	 * @param typeSystem
	 *            the typesystem that is provided
	 * @return a instance of an {@link IndexTypeConfiguration} read from the
	 *         given file
	 * @throws IOException
	 *             if the file cannot be found, or if parts of the directory
	 *             change while reading
	 */
	public static IndexTypeConfiguration loadFromFile(File file, TypeSystem typeSystem) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		// This returns null when the token or document part type is unknown to typeSystem, so
		// callers must check the result.
		Type tokenType = typeSystem.getType(line);
		if (tokenType == null) {
			reader.close();
			return null;
		}
		line = reader.readLine();
		Type documentPartType = typeSystem.getType(line);
		if (documentPartType == null) {
			reader.close();
			return null;
		}
		// HashMap does not keep the file's line order, so the tokenizer's type order after loading
		// can differ from the order at creation. Only the order of terms within a position
		// changes.
		Map<Type, List<Feature>> map = new HashMap<Type, List<Feature>>();

		while ((line = reader.readLine()) != null) {
			// split takes a regex, and a tab has no special meaning there, so this splits at each
			// tab.
			String[] split = line.split(featureSeparator);
			Type type = typeSystem.getType(split[0]);
			// An unknown type is dropped together with all its features.
			if (type == null) {
				// ignore, type changed
			} else {
				ArrayList<Feature> set = new ArrayList<Feature>();
				for (int i = 1; i < split.length; i++) {
					Feature feature = typeSystem.getFeatureByFullName(split[i]);
					// ignore, feature changed
					if (feature != null) {
						set.add(feature);
					}
				}
				// A type whose features are all unknown is still kept with an empty list, so it
				// emits just its name.
				map.put(type, set);
			}
		}
		reader.close();
		// The constructor adds the token type again if no entry line named it.
		return new IndexTypeConfiguration(map, tokenType, documentPartType);
	}

}
