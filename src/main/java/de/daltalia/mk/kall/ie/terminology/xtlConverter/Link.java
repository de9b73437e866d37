package de.daltalia.mk.kall.ie.terminology.xtlConverter;

/**
 * rerepsents XTL link components
 * 
 * TODO: Provide functionality/extract information
 */
public class Link
{

}
