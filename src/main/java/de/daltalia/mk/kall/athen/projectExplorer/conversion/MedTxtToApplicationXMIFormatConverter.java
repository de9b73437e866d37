/*
 * Turns a marked-up text transcription into a CAS: the file is read as UTF-8 and set unchanged as
 * document text. Each line that starts with a known # marker gets a Segmentation annotation whose
 * RegionType feature holds the region name mapped from that marker. The CAS is returned as an
 * XMIDocument.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.util.FileUtils;

public class MedTxtToApplicationXMIFormatConverter extends AFormatConverter {

	private static final String OCR_TYPE = "de.daltalia.kallimachos.ocr.narragonien.type.Segmentation";
	private Map<String, String> ocrTypeMap = new HashMap<String, String>();

	public MedTxtToApplicationXMIFormatConverter() {
		super(EFormat.MEDTXT, EFormat.APPLICATION_XMI);

		ocrTypeMap.put("#d", "Motto");
		ocrTypeMap.put("#i", "Holzschnitt");
		ocrTypeMap.put("#s", "HolzschnittBeischriften");
		ocrTypeMap.put("#h", "Kapitel\ufffdberschrift");
		ocrTypeMap.put("#m", "Marginalie");
		ocrTypeMap.put("#e", "Kolumnentitel");
		ocrTypeMap.put("#k", "Bogensignatur");
		ocrTypeMap.put("#*", "Initiale");
		ocrTypeMap.put("#u", "Umbruch");
		ocrTypeMap.put("#l", "<unknown>");
		ocrTypeMap.put("#r", "<unknown>");
	}

	public ADocument convertFormat(File input) {

		CAS cas = ApplicationUtil.createCAS();

		try {

			String file2String =  FileUtils.file2String(input, "UTF-8");

			String docTextNew = createOCRAnnotations(cas, file2String);
			cas.setDocumentText(docTextNew);

		} catch (IOException e) {
			// Unlike the other converters, a read error here is rethrown unchecked instead of
			// printed.
			throw new RuntimeException("Could not read " + input, e);
		}

		return new XMIDocument(cas, EFormat.APPLICATION_XMI);

	}

	/**
	 * Walks the text line by line with begIndex at each line's start; the text comes back
	 * unchanged, so offsets point into the document text. Lines "ab" and "#m Note" start at 0 and
	 * 3, as each line adds its length plus one for the newline.
	 */
	private String createOCRAnnotations(CAS cas, String docText) {
		Type ocrType = cas.getTypeSystem().getType(OCR_TYPE);
		Feature ocrFeat = ocrType.getFeatureByBaseName("RegionType");

		String[] splittedText = docText.split("\n");

		int begIndex = 0;

		for (String line : splittedText) {

			if (line.startsWith("#")) {
				for (String key : ocrTypeMap.keySet()) {
					if (line.startsWith(key)) {
						String replacement = key.replaceAll(".", " ");
						line.replaceFirst(key, replacement);
						
						//if type is "Initiale", treat different
						if (key.equals("#*")) {
							// The "#*" marker annotates only the single character after the
							// marker: line "#*Der" at offset 10 gives span 12 to 13.
							AnnotationFS fs = cas
									.createAnnotation(ocrType, begIndex + key.length(), begIndex + 1 + key.length());
							fs.setFeatureValueFromString(ocrFeat, ocrTypeMap.get(key));
							cas.addFsToIndexes(fs);
							continue;
						}
						
						// trim trailing white spaces
						int endIndex = begIndex + line.length();
						for (int i = endIndex - 1; i > begIndex + key.length(); i--) {
							if (!Character.isWhitespace(docText.charAt(i))) {
								endIndex = i + 1;
								break;
							}
						}

						// some annotations consist of only white spaces, we are not interested in
						if (begIndex + key.length() >= endIndex || docText.substring(begIndex + key.length(), endIndex).trim().isEmpty()) {
							continue;
						}

						AnnotationFS fs = cas.createAnnotation(ocrType, begIndex + key.length(), endIndex);
						fs.setFeatureValueFromString(ocrFeat, ocrTypeMap.get(key));
						cas.addFsToIndexes(fs);
					}
				}
			}

			begIndex += line.length() + 1;

		}

		return docText;
	}

}
