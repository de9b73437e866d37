/*
 * Base type for a one-way converter between two formats fixed at construction; DocumentFormatUtil
 * scans converters with canConvert or getSource/getTarget and then calls convertFormat on the
 * input file.
 */
package de.daltalia.mk.kall.athen.projectExplorer.conversion;

import java.io.File;

public abstract class AFormatConverter {

	private EFormat sourceFormat;
	private EFormat targetFormat;

	public AFormatConverter(EFormat sourceFormat, EFormat targetFormat) {
		this.sourceFormat = sourceFormat;
		this.targetFormat = targetFormat;
	}

	public abstract ADocument convertFormat(File f);
	
	/**
	 * Both formats must match exactly, so a converter never matches the reverse direction.
	 */
	public boolean canConvert(EFormat source, EFormat target) {
		if (source == sourceFormat && target == targetFormat)
			return true;
		
		return false;
	}

	public EFormat getSource() {
		return sourceFormat;
	}

	public EFormat getTarget() {
		return targetFormat;
	}

}
