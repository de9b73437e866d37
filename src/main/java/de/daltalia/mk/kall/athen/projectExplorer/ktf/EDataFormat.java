/*
 * Formats that DataFormatFactory and FormatConverter select by.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

public enum EDataFormat
{
    MKFORMAT, CONNL, JANNIDIS_FORMAT, DKPRO
}
