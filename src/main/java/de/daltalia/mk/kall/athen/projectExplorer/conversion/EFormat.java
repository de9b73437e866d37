/*
 * Format tags used to pick converters and label documents; UNSUPPORTED_FORMAT marks an
 * UnsupportedDocument.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

public enum EFormat {
	APPLICATION_XMI, KTF, TXT, UNSUPPORTED_FORMAT, IMG, MEDTXT, XML, TCF;
}
