/*
 * Central registry and helper for document conversion: a fixed list of converters is built once
 * when the class loads, and convertDocument uses the first whose source and target match.
 * determineFormat maps a file name ending to a format, getPossibleTargetFormats lists targets
 * reachable from a source, and formatFileEnding gives output names the ending of the document that
 * serialize writes.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentFormatUtil {

	/**
	 * Order matters only if two converters share a source and target, since the first match wins.
	 */
	private static List<AFormatConverter> converter = new ArrayList<AFormatConverter>();

	// instantiate all format converters
	static {
		converter.add(new TxtToApplicationXMIFormatConverter());
		converter.add(new ImageToApplicationXMIFormatConverter());
		converter.add(new MedTxtToApplicationXMIFormatConverter());
		converter.add(new XMLToApplicationXMIFormatConverter());
		converter.add(new ApplicationXMIToTxtFormatConverter());
		converter.add(new ApplicationXMIToTCFFormatConverter());
		converter.add(new ApplicationXMIToKTFFormatConverter());
	}

	/**
	 * Returns null when either format is null, and an UnsupportedDocument with null content when
	 * no converter matches, so callers test for both cases.
	 */
	public static ADocument convertDocument(File f, EFormat source, EFormat target) {

		if (source == null || target == null)
			return null;

		for (AFormatConverter conv : converter) {
			if (conv.canConvert(source, target))
				return conv.convertFormat(f);
		}

		return new UnsupportedDocument(null);

	}

	public static EFormat determineFormat(File toDetermine) {

		// The med.txt test must run before the .txt test, since a name like page1med.txt also ends
		// in .txt and would otherwise be read as TXT.
		if (toDetermine.getAbsolutePath().endsWith("med.txt")) {
			return EFormat.MEDTXT;
		} else if (toDetermine.getAbsolutePath().endsWith(".txt"))
			return EFormat.TXT;
		
		if (toDetermine.getAbsolutePath().endsWith(".png") || toDetermine.getAbsolutePath().endsWith(".jpg")) {
			return EFormat.IMG;
		} else if (toDetermine.getAbsolutePath().endsWith(".xml") || toDetermine.getAbsolutePath().endsWith(".html")) {
			return EFormat.XML;
		} else if(toDetermine.getAbsolutePath().endsWith(".xmi")) {
			return EFormat.APPLICATION_XMI;
		} else if (toDetermine.getAbsolutePath().endsWith(".tcf")) {
			return EFormat.TCF;
		} else if (toDetermine.getAbsolutePath().endsWith(".ktf")) {
			return EFormat.KTF;
		}

		// Any other ending, including upper-case ones such as .TXT, yields null because endsWith
		// is case-sensitive.
		return null;

	}

	/**
	 * A set keeps a target reachable by several converters to one entry; an unknown or null source
	 * gives an empty set.
	 */
	public static Collection<EFormat> getPossibleTargetFormats(EFormat source) {

		Set<EFormat> set = new HashSet<EFormat>();

		for (AFormatConverter conv : converter) {
			if (conv.getSource().equals(source)) {
				set.add(conv.getTarget());
			}
		}

		return set;

	}

	/**
	 * Keeps the file if its name already ends with the document's ending; otherwise everything
	 * from the first dot is cut and the ending added, so a.b.txt with .xmi becomes a.xmi and
	 * README becomes README.xmi.
	 */
	public static File formatFileEnding(File file, ADocument document) {
		if(file.getName().endsWith(document.getFileEnding())) {
			return file;
		}
		
		File parent = file.getParentFile();
		int dotIndex = file.getName().indexOf('.');
		String baseName = dotIndex < 0 ? file.getName() : file.getName().substring(0, dotIndex);
		String fileName = (baseName + document.getFileEnding());
		return new File(parent, fileName);
	}

}
