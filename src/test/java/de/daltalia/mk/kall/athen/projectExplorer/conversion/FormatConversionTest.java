/*
 * Runs the document format converters end to end on small files in a temporary folder. Conversions
 * into XMI go through toXmiAndBack, which determines the source format, converts, serializes to
 * the source path with ".xmi" appended and deserializes the result into a fresh CAS for
 * assertions. Conversions out of XMI start from taggedXmi, a tagged three-token sentence, and read
 * the file that serialize writes beside a.xmi under the target's extension.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.appDelegation.util.CASImageUtil;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import eu.clarin.weblicht.wlfxb.io.WLDObjector;
import eu.clarin.weblicht.wlfxb.tc.api.TextCorpus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.cas.impl.XmiCasSerializer;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each converter of DocumentFormatUtil on a tiny file, as the explorer runs it: determineFormat,
 * convertDocument, serialize beside the source.
 */
public class FormatConversionTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so names like a.xml can repeat
	 * across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		// Encoded as UTF-8; txtToXmi compares the umlauts of the deserialized text against this
		// encoding.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Converts to XMI as OpenRemainingAction does and reads the XMI back. */
	private CAS toXmiAndBack(File f) throws Exception {
		EFormat source = DocumentFormatUtil.determineFormat(f);
		ADocument doc = DocumentFormatUtil.convertDocument(f, source, EFormat.APPLICATION_XMI);
		// Fails early if the converter returns a document of another format than the one
		// requested.
		assertEquals(EFormat.APPLICATION_XMI, doc.getFormat());
		// The XMI goes next to the source with ".xmi" appended, so a.txt is read back from
		// a.txt.xmi.
		File xmi = new File(f.getAbsolutePath() + ".xmi");
		doc.serialize(xmi);
		CAS cas = ApplicationUtil.createCAS();
		try (InputStream in = new FileInputStream(xmi)) {
			// Fills the fresh CAS; every type the XMI uses must exist in that CAS's type system.
			XmiCasDeserializer.deserialize(in, cas);
		}
		return cas;
	}

	private static String feature(AnnotationFS fs, String name) {
		// Looks the feature up on the annotation's own type, so one helper serves every type;
		// values come back as strings, e.g. "40" for ImageWidth.
		return fs.getFeatureValueAsString(fs.getType().getFeatureByBaseName(name));
	}

	private static AnnotationFS first(CAS cas, String typeName) {
		Type type = cas.getTypeSystem().getType(typeName);
		// First annotation of the type in annotation index order, which sorts by begin; with none,
		// next() throws and the test fails.
		return (AnnotationFS) cas.getAnnotationIndex(type).iterator().next();
	}

	/** "Er lacht ." with lemmas, POS tags and one sentence, written as a.xmi. */
	private File taggedXmi() throws Exception {
		CAS cas = ApplicationUtil.createCAS();
		cas.setDocumentText("Er lacht .");
		Util_impl util = new Util_impl(cas);
		// Each row is begin, end, lemma, POS tag, with offsets into "Er lacht .", e.g. 3 to 8
		// covers "lacht".
		String[][] tokens = { { "0", "2", "er", "PPER" }, { "3", "8", "lachen", "VVFIN" }, { "9", "10", ".", "$." } };
		for (String[] t : tokens) {
			// Tokens are annotations of the POS type, with lemma and tag set as features of the
			// same annotation.
			AnnotationFS tok = cas.createAnnotation(util.getPOSType(), Integer.parseInt(t[0]), Integer.parseInt(t[1]));
			tok.setFeatureValueFromString(util.getLemmaFeature(), t[2]);
			tok.setFeatureValueFromString(util.getPOSTagFeature(), t[3]);
			cas.addFsToIndexes(tok);
		}
		// One sentence from 0 to 10 over the whole text, which xmiToTcf expects to hold all three
		// tokens.
		cas.addFsToIndexes(cas.createAnnotation(util.getSentenceType(), 0, 10));
		File xmi = tmp.newFile("a.xmi");
		try (OutputStream out = new FileOutputStream(xmi)) {
			XmiCasSerializer.serialize(cas, out);
		}
		return xmi;
	}

	@Test
	public void txtToXmi() throws Exception {
		CAS cas = toXmiAndBack(write("a.txt", "Grüße aus Würzburg\n"));
		assertEquals("Grüße aus Würzburg\n", cas.getDocumentText());
	}

	@Test
	public void medTxtToXmi() throws Exception {
		// A line starting with #m becomes a segment of region type Marginalie; the marker is not
		// covered, but the space after it is.
		CAS cas = toXmiAndBack(write("amed.txt", "#m Randnotiz\nText\n"));
		AnnotationFS seg = first(cas, "de.daltalia.kallimachos.ocr.narragonien.type.Segmentation");
		assertEquals(" Randnotiz", seg.getCoveredText());
		assertEquals("Marginalie", feature(seg, "RegionType"));
	}

	@Test
	public void medTxtMarkerOnLastLineWithoutNewline() throws Exception {
		// The same marker with no newline after it, so the segment has to end at the end of the
		// text.
		CAS cas = toXmiAndBack(write("bmed.txt", "Text\n#m Randnotiz"));
		assertEquals(" Randnotiz", first(cas, "de.daltalia.kallimachos.ocr.narragonien.type.Segmentation").getCoveredText());
	}

	@Test
	public void xmiToTxt() throws Exception {
		File xmi = taggedXmi();
		// TXT must be listed as a target of XMI before converting to it.
		assertTrue(DocumentFormatUtil.getPossibleTargetFormats(EFormat.APPLICATION_XMI).contains(EFormat.TXT));
		// serialize is given a.xmi, yet the output is read from a.txt: the target's extension
		// replaces .xmi.
		DocumentFormatUtil.convertDocument(xmi, EFormat.APPLICATION_XMI, EFormat.TXT).serialize(xmi);
		assertEquals("Er lacht .", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.txt").toPath())));
	}

	@Test
	public void xmiToTcf() throws Exception {
		File xmi = taggedXmi();
		DocumentFormatUtil.convertDocument(xmi, EFormat.APPLICATION_XMI, EFormat.TCF).serialize(xmi);
		TextCorpus corpus;
		try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "a.tcf"))) {
			corpus = WLDObjector.read(in).getTextCorpus();
		}
		assertEquals("Er lacht .", corpus.getTextLayer().getText());
		// Three tokens; index 1 is "lacht", whose lemma and tag are then checked.
		assertEquals(3, corpus.getTokensLayer().size());
		assertEquals("lachen", corpus.getLemmasLayer().getLemma(1).getString());
		assertEquals("VVFIN", corpus.getPosTagsLayer().getTag(1).getString());
		assertEquals(3, corpus.getSentencesLayer().getTokens(corpus.getSentencesLayer().getSentence(0)).length);
	}

	@Test
	public void xmiToKtf() throws Exception {
		File xmi = taggedXmi();
		DocumentFormatUtil.convertDocument(xmi, EFormat.APPLICATION_XMI, EFormat.KTF).serialize(xmi);
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "a.ktf").toPath());
		// The header plus one row per token: 1 + 3 = 4 lines.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("SectionId\tParagraphId\tSentenceId\tTokenId"));
		// The second token's row holds id 1, offsets 3 and 8, the word, then the lemma.
		assertTrue(lines.get(2), lines.get(2).contains("\t1\t3\t8\tlacht\tlachen\t"));
		// no coarse POS tags here: every row keeps the header's columns
		for (String row : lines.subList(1, lines.size()))
			assertEquals(row, lines.get(0).split("\t").length, row.split("\t").length);
	}

	@Test
	public void teiToXmi() throws Exception {
		// The header's "Kopf" must not appear: only body text is kept with tags stripped, giving
		// "Es war " + "einmal" + "." + "x".
		CAS cas = toXmiAndBack(write("a.xml", "<TEI xmlns=\"http://www.tei-c.org/ns/1.0\"><teiHeader><title>Kopf</title></teiHeader>"
				+ "<text><body><p n=\"1\">Es war <hi rend=\"i\">einmal</hi>.</p><foo>x</foo></body></text></TEI>"));
		assertEquals("Es war einmal.x", cas.getDocumentText());
		AnnotationFS p = first(cas, "de.daltalia.mk.kallimachos.tei.type.p");
		assertEquals("Es war einmal.", p.getCoveredText());
		// The p element's attributes are stored as their source text in one string feature.
		assertEquals("n=\"1\"", feature(p, "Attributes"));
		assertEquals("einmal", first(cas, "de.daltalia.mk.kallimachos.tei.type.hi").getCoveredText());
		// a tag without a type of its own becomes the generic TeiType
		boolean foundFoo = false;
		for (AnnotationFS fs : cas.getAnnotationIndex(cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.TeiType"))) {
			foundFoo |= "foo".equals(feature(fs, "TagName")) && fs.getCoveredText().equals("x");
		}
		assertTrue(foundFoo);
	}

	@Test
	public void malformedXmlToEmptyXmi() throws Exception {
		// The unclosed p makes the XML ill-formed; conversion still yields an XMI, with empty
		// text.
		assertEquals("", toXmiAndBack(write("bad.xml", "<TEI><p>offen</TEI>")).getDocumentText());
	}

	@Test
	public void pageXmlToXmi() throws Exception {
		// A 40 by 30 image whose one red pixel at (12,6) lies inside ImageRegion r2, which spans x
		// 10 to 20 and y 5 to 15.
		BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		png.setRGB(12, 6, 0xff0000);
		ImageIO.write(png, "png", tmp.newFile("scan.png"));
		String ns = "http://schema.primaresearch.org/PAGE/gts/pagecontent/2013-07-15";
		CAS cas = toXmiAndBack(write("page.xml", "<PcGts xmlns=\"" + ns + "\"><Page imageFilename=\"scan.png\" imageWidth=\"40\" imageHeight=\"30\">"
				+ "<TextRegion id=\"r1\"><Coords points=\"0,0 20,0 20,5 0,5\"/><TextEquiv><Unicode>Erste Zeile</Unicode></TextEquiv></TextRegion>"
				+ "<ImageRegion id=\"r2\"><Coords points=\"10,5 20,5 20,15 10,15\"/></ImageRegion>"
				+ "<TextRegion id=\"r3\"><Coords points=\"0,20 20,20 20,25 0,25\"/><TextLine><TextEquiv><Unicode>a</Unicode></TextEquiv></TextLine>"
				+ "<TextLine><TextEquiv><Unicode>b</Unicode></TextEquiv></TextLine></TextRegion></Page></PcGts>"));
		// The text of each TextRegion or TextLine becomes one line, joined by newlines; the image
		// region adds no text.
		assertEquals("Erste Zeile\na\nb", cas.getDocumentText());
		AnnotationFS page = first(cas, "de.daltalia.mk.kall.narragonien.Page");
		assertEquals("scan.png", feature(page, "ImageFileName"));
		assertEquals("40", feature(page, "ImageWidth"));
		AnnotationFS region = first(cas, "de.daltalia.mk.kall.narragonien.TextRegion");
		assertEquals("Erste Zeile", region.getCoveredText());
		assertEquals("0,0 20,0 20,5 0,5", feature(region, "Coordinates"));
		AnnotationFS image = first(cas, "de.daltalia.mk.kall.narragonien.ImageRegion");
		// The region's image is stored as Base64; decoded, the cut is 20 - 10 = 10 pixels wide and
		// the red pixel moves to (12 - 10, 6 - 5) = (2,1).
		BufferedImage cut = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(feature(image, "ImageData"))));
		assertEquals(10, cut.getWidth());
		assertEquals(0xff0000, cut.getRGB(2, 1) & 0xffffff);
	}

	@Test
	public void imageToXmiAndBack() throws Exception {
		BufferedImage png = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		png.setRGB(3, 2, 0x00ff00);
		File f = tmp.newFile("x.png");
		ImageIO.write(png, "png", f);
		CAS cas = toXmiAndBack(f);
		// The image document's first view is rendered as an SWT Image, which holds native
		// resources and is disposed in finally.
		Image image = CASImageUtil.casViewToImage(cas.getViewIterator().next());
		assertNotNull(image);
		try {
			assertEquals(7, image.getBounds().width);
			// Pixel (3,2) was set to green; its value is mapped through the palette to compare RGB
			// values.
			assertEquals(new RGB(0, 255, 0), image.getImageData().palette.getRGB(image.getImageData().getPixel(3, 2)));
		} finally {
			image.dispose();
		}
		// a text document holds no image
		assertEquals(null, CASImageUtil.casViewToImage(toXmiAndBack(write("b.txt", "kein Bild"))));
	}
}
