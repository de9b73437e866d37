/*
 * Collects as string constants the fully qualified names of an image-region type, a text-region
 * type and a page type, each with its feature names, so code reading or writing Page XML content
 * uses one shared spelling.
 */
package de.daltalia.mk.kall.formatconversion.teireader.reader;

/**
 * 
 * Type and feature names used for Page XML content
 *
 */
public interface PageXMLConstants {
	
	public final static String PAGE_XML_IMAGE_REGION_TYPE = "de.daltalia.mk.kall.narragonien.ImageRegion";
	public final static String PAGE_XML_FEAT_IMAGE_DATA = "ImageData";
	public final static String PAGE_XML_FEAT_IMAGE_FORMAT = "ImageFormat";
	
	public final static String PAGE_XML_TEXT_REGION_TYPE = "de.daltalia.mk.kall.narragonien.TextRegion";
	public final static String PAGE_XML_FEAT_TEXT_CONTENT = "Text";
	
	public final static String PAGE_XML_PAGE_TYPE = "de.daltalia.mk.kall.narragonien.Page";
	public final static String PAGE_XML_FEAT_PAGE_IMAGE_FILENAME = "ImageFileName";
	public final static String PAGE_XML_FEAT_PAGE_IMAGE_HEIGHT = "ImageHeight";
	public final static String PAGE_XML_FEAT_PAGE_IMAGE_WIDTH = "ImageWidth";
	
	/**
	 * This feature name sits outside the image and text groups and is named for regions in general
	 * rather than for either one.
	 */
	public final static String PAGE_XML_FEAT_REGION_COORDINATES = "Coordinates";
	
}
