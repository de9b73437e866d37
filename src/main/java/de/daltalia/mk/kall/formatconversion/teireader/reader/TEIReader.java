package de.daltalia.mk.kall.formatconversion.teireader.reader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.math3.util.Pair;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.CasCreationUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a TEI or a PAGE XML file into a CAS.
 * <ul>
 * <li>TEI: the document text is the text content of the &lt;text&gt; element (of the whole file if
 * there is none); every element in it becomes an annotation over its text, of the type
 * {@link TEIReaderConstants#TEI_TYPES_PREFIX} + tag name if the type system has it, else of the
 * generic TeiType, with the tag name and the attributes.</li>
 * <li>PAGE (root element PcGts): the document text is the text of the text regions, one region a
 * line. Each text region and image region becomes an annotation with its coordinates, the page an
 * annotation over the whole text with its image file and size. An image region holds its part of
 * the page image (base64 PNG) if the image lies beside the XML file.</li>
 * </ul>
 */
public class TEIReader implements TEIReaderConstants, PageXMLConstants {

	private static final String PAGE_ROOT = "PcGts";

	private boolean useStandardTypesystem;

	/**
	 * @param useStandardTypesystem
	 *            true: each document is read into a new CAS of the standard type system
	 *            ({@link TEIReaderUtil#createStandardTypesystem()}); false: into the CAS given to
	 *            {@link #readDocument(File, CAS)}.
	 */
	public TEIReader(boolean useStandardTypesystem) {
		this.useStandardTypesystem = useStandardTypesystem;
	}

	/**
	 * @return the filled CAS and the name of the document's root element (null if the file could
	 *         not be read)
	 */
	public Pair<CAS, String> readDocument(File xmlFile, CAS cas) throws ResourceInitializationException {
		if (useStandardTypesystem) {
			cas = CasCreationUtils.createCas(TEIReaderUtil.createStandardTypesystem(), null, null);
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			document = factory.newDocumentBuilder().parse(xmlFile);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			// an empty document the editor can open
			cas.setDocumentText("");
			return new Pair<CAS, String>(cas, null);
		}
		Element root = document.getDocumentElement();
		String rootName = nameOf(root);
		if (PAGE_ROOT.equals(rootName)) {
			readPage(root, xmlFile, cas);
		} else {
			readTei(root, cas);
		}
		return new Pair<CAS, String>(cas, rootName);
	}

	private static String nameOf(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	// ---------------------------------------------------------------- TEI

	private static class ElementSpan {
		Element element;
		int begin;
		int end;
	}

	private void readTei(Element root, CAS cas) {
		Element start = root;
		NodeList texts = root.getElementsByTagNameNS("*", "text");
		if (texts.getLength() > 0) {
			start = (Element) texts.item(0);
		}
		StringBuilder text = new StringBuilder();
		List<ElementSpan> spans = new ArrayList<ElementSpan>();
		collect(start, text, spans);
		cas.setDocumentText(text.toString());

		Type generic = cas.getTypeSystem().getType(DEFAULT_TYPESYSTEM_XML_TYPE);
		for (ElementSpan span : spans) {
			String tagName = nameOf(span.element);
			Type type = cas.getTypeSystem().getType(TEI_TYPES_PREFIX + tagName);
			if (type == null) {
				type = generic;
			}
			if (type == null) {
				continue;
			}
			AnnotationFS fs = cas.createAnnotation(type, span.begin, span.end);
			setString(fs, DEFAULT_TYPESYSTEM_XML_TAGNAME_FEATURE, tagName);
			setString(fs, DEFAULT_TYPESYSTEM_XML_ATTRIBUTES_FEATURE, attributesOf(span.element));
			cas.addFsToIndexes(fs);
		}
	}

	private void collect(Element element, StringBuilder text, List<ElementSpan> spans) {
		ElementSpan span = new ElementSpan();
		span.element = element;
		span.begin = text.length();
		spans.add(span);
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				collect((Element) child, text, spans);
			}
		}
		span.end = text.length();
	}

	private static String attributesOf(Element element) {
		StringBuilder sb = new StringBuilder();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- PAGE

	private void readPage(Element root, File xmlFile, CAS cas) {
		NodeList pages = root.getElementsByTagNameNS("*", "Page");
		if (pages.getLength() == 0) {
			cas.setDocumentText("");
			return;
		}
		Element page = (Element) pages.item(0);
		String imageFileName = page.getAttribute("imageFilename");
		BufferedImage pageImage = null;
		File imageFile = new File(xmlFile.getAbsoluteFile().getParentFile(), imageFileName);
		if (!imageFileName.isEmpty() && imageFile.isFile()) {
			try {
				pageImage = ImageIO.read(imageFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		StringBuilder text = new StringBuilder();
		List<AnnotationFS> regions = new ArrayList<AnnotationFS>();
		collectRegions(page, cas, text, regions, pageImage);
		cas.setDocumentText(text.toString());

		Type pageType = cas.getTypeSystem().getType(PAGE_XML_PAGE_TYPE);
		if (pageType != null) {
			AnnotationFS fs = cas.createAnnotation(pageType, 0, text.length());
			setString(fs, PAGE_XML_FEAT_PAGE_IMAGE_FILENAME, imageFileName);
			setString(fs, PAGE_XML_FEAT_PAGE_IMAGE_HEIGHT, page.getAttribute("imageHeight"));
			setString(fs, PAGE_XML_FEAT_PAGE_IMAGE_WIDTH, page.getAttribute("imageWidth"));
			cas.addFsToIndexes(fs);
		}
		for (AnnotationFS fs : regions) {
			cas.addFsToIndexes(fs);
		}
	}

	private void collectRegions(Element parent, CAS cas, StringBuilder text, List<AnnotationFS> regions,
			BufferedImage pageImage) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) child;
			String name = nameOf(element);
			if (name.equals("TextRegion")) {
				Type type = cas.getTypeSystem().getType(PAGE_XML_TEXT_REGION_TYPE);
				String regionText = regionText(element);
				if (text.length() > 0) {
					text.append('\n');
				}
				int begin = text.length();
				text.append(regionText);
				if (type != null) {
					AnnotationFS fs = cas.createAnnotation(type, begin, text.length());
					setString(fs, PAGE_XML_FEAT_TEXT_CONTENT, regionText);
					setString(fs, PAGE_XML_FEAT_REGION_COORDINATES, coordinatesOf(element));
					regions.add(fs);
				}
			} else if (name.equals("ImageRegion")) {
				Type type = cas.getTypeSystem().getType(PAGE_XML_IMAGE_REGION_TYPE);
				if (type != null) {
					String coordinates = coordinatesOf(element);
					AnnotationFS fs = cas.createAnnotation(type, text.length(), text.length());
					setString(fs, PAGE_XML_FEAT_REGION_COORDINATES, coordinates);
					String imageData = cutOut(pageImage, coordinates);
					if (imageData != null) {
						setString(fs, PAGE_XML_FEAT_IMAGE_DATA, imageData);
						setString(fs, PAGE_XML_FEAT_IMAGE_FORMAT, "png");
					}
					regions.add(fs);
				}
			} else {
				collectRegions(element, cas, text, regions, pageImage);
			}
		}
	}

	/**
	 * The region's own TextEquiv, else the TextEquivs of its lines, one a line.
	 */
	private static String regionText(Element region) {
		StringBuilder sb = new StringBuilder();
		for (Node child = region.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && nameOf(child).equals("TextEquiv")) {
				return unicodeOf((Element) child);
			}
		}
		for (Node child = region.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && nameOf(child).equals("TextLine")) {
				for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeType() == Node.ELEMENT_NODE && nameOf(c).equals("TextEquiv")) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(unicodeOf((Element) c));
						break;
					}
				}
			}
		}
		return sb.toString();
	}

	private static String unicodeOf(Element textEquiv) {
		NodeList unicode = textEquiv.getElementsByTagNameNS("*", "Unicode");
		return unicode.getLength() > 0 ? unicode.item(0).getTextContent() : "";
	}

	/**
	 * The region's outline as "x,y x,y ...", from Coords/@points or from Coords/Point elements.
	 */
	private static String coordinatesOf(Element region) {
		for (Node child = region.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && nameOf(child).equals("Coords")) {
				Element coords = (Element) child;
				if (coords.hasAttribute("points")) {
					return coords.getAttribute("points").trim();
				}
				StringBuilder sb = new StringBuilder();
				NodeList points = coords.getElementsByTagNameNS("*", "Point");
				for (int i = 0; i < points.getLength(); i++) {
					Element point = (Element) points.item(i);
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(point.getAttribute("x")).append(',').append(point.getAttribute("y"));
				}
				return sb.toString();
			}
		}
		return "";
	}

	/**
	 * The bounding box of the coordinates cut out of the page image, as base64 PNG; null without
	 * an image or coordinates.
	 */
	private static String cutOut(BufferedImage pageImage, String coordinates) {
		if (pageImage == null || coordinates.isEmpty()) {
			return null;
		}
		Rectangle box = null;
		try {
			for (String point : coordinates.split("\\s+")) {
				String[] xy = point.split(",");
				java.awt.Point p = new java.awt.Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				if (box == null) {
					box = new Rectangle(p);
				} else {
					box.add(p);
				}
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		}
		box = box.intersection(new Rectangle(0, 0, pageImage.getWidth(), pageImage.getHeight()));
		if (box.isEmpty()) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(pageImage.getSubimage(box.x, box.y, box.width, box.height), "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void setString(AnnotationFS fs, String featureName, String value) {
		Feature feature = fs.getType().getFeatureByBaseName(featureName);
		if (feature != null) {
			fs.setFeatureValueFromString(feature, value);
		}
	}
}
