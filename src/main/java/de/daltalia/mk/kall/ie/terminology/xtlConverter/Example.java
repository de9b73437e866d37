package de.daltalia.mk.kall.ie.terminology.xtlConverter;

/**
 * Rerpesents XTL example list
 * 
 * TODO: Provide functionality.
 */
public class Example
{

}
